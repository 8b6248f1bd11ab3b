/*
 * Decodes serialized bytes into a ConfigSnapshot through the type's ADAPTER.
 */
package com.heytap.nearx.cloudconfig.converter

import com.heytap.nearx.cloudconfig.bean.ConfigSnapshot

internal fun ConfigSnapshot.Companion.decode(bytes: ByteArray): ConfigSnapshot = ConfigSnapshot.ADAPTER.decode(bytes)
