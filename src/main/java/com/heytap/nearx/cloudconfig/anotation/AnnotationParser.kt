package com.heytap.nearx.cloudconfig.anotation

import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.proxy.ParamHandler
import java.lang.reflect.Method
import java.lang.reflect.Type

/** Turns one parameter annotation of a service method into a ParamHandler. */
interface AnnotationParser {
    /**
     * Checked before parseParamHandler, which should only get annotations this parser supports.
     */
    fun supports(annotation: Annotation): Boolean

    /**
     * index is the parameter's position. May return null when no handler is needed.
     */
    fun <H> parseParamHandler(
        cloudConfig: CloudConfig, method: Method, index: Int, type: Type,
        annotations: Array<Annotation>, annotation: Annotation
    ): ParamHandler<H>?
}
