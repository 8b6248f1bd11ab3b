/*
 * Okio helpers under the package's own names, plus gzip compress and decompress of whole byte
 * arrays held in memory.
 */
package com.heytap.nearx.cloudconfig.bean

import okio.Buffer
import okio.BufferedSink
import okio.BufferedSource
import okio.GzipSink
import okio.GzipSource
import okio.Sink
import okio.Source
import java.io.File
import java.io.InputStream
import okio.buffer as okioBuffer
import okio.sink as okioSink
import okio.source as okioSource

fun File.source(): Source = okioSource()

fun InputStream.source(): Source = okioSource()

fun File.sink(): Sink = okioSink()

fun Source.buffer(): BufferedSource = okioBuffer()

fun Sink.buffer(): BufferedSink = okioBuffer()

fun Source.gzip(): GzipSource = GzipSource(this)

/** gzip, the check-update request and response encoding (the server matches it). */
fun compress(data: ByteArray): ByteArray {
    val out = Buffer()
    // Closing the buffered gzip sink through use flushes it and writes the gzip trailer into out
    // before it is read.
    GzipSink(out).buffer().use { it.write(data) }
    return out.readByteArray()
}

/**
 * Wraps the bytes in a gzip source and reads all of it. Input that is not gzip makes GzipSource
 * throw.
 */
fun decompress(data: ByteArray): ByteArray = Buffer().write(data).gzip().buffer().use { it.readByteArray() }
