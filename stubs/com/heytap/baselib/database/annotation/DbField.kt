// Stand-in for the baselib database column annotation: column name (blank = field name) and UNIQUE.
package com.heytap.baselib.database.annotation

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class DbField(val name: String = "", val unique: Boolean = false)
