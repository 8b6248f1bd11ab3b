package com.heytap.nearx.cloudconfig.anotation

/** Maps an entity field to the column data<index> (1..19). */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class FieldIndex(val index: Int)
