package com.heytap.nearx.cloudconfig.anotation

import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.proxy.ParamHandler
import java.lang.reflect.Method
import java.lang.reflect.Type

/**
 * Rows whose field [value] (a FieldIndex field of the entity, or a column for String and primitive
 * returns) equals the argument. The argument is also put in the query map under [value].
 */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class Query(val value: String)

/** Like [Query], for rows whose field [value] contains the argument; used only without equality conditions. */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class QueryLike(val value: String)

/** The argument is returned when no row matches. */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class Default

/** Parses one of the annotations above into a handler that writes its argument; a null argument writes nothing. */
internal class QueryAnnotationParser<A : Annotation> private constructor(
    private val annotationType: Class<A>,
    private val write: (QueryParams, A, Any) -> Unit
) : AnnotationParser {

    /**
     * Each parser handles exactly one of Query, QueryLike and Default.
     */
    override fun supports(annotation: Annotation): Boolean = annotationType.isInstance(annotation)

    override fun <H> parseParamHandler(
        cloudConfig: CloudConfig, method: Method, index: Int, type: Type,
        annotations: Array<Annotation>, annotation: Annotation
    ): ParamHandler<H> = object : ParamHandler<H>() {
        override fun handle(params: QueryParams, value: H?) {
            // A null argument is skipped, so it adds no condition rather than matching null.
            if (value != null) write(params, annotationType.cast(annotation), value)
        }
    }

    /**
     * Query and QueryLike write the argument to the query map and to an equality or contains
     * condition compared as its toString(). Default only records the fallback value.
     */
    companion object {
        /** The parsers every CloudConfig registers. */
        val parsers: List<AnnotationParser> = listOf(
            QueryAnnotationParser(Query::class.java) { qs, a, v -> qs.put(a.value, v); qs.equalParams[a.value] = v.toString() },
            QueryAnnotationParser(QueryLike::class.java) { qs, a, v -> qs.put(a.value, v); qs.likeParams[a.value] = v.toString() },
            QueryAnnotationParser(Default::class.java) { qs, _, v -> qs.setDefaultValue(v) }
        )
    }
}
