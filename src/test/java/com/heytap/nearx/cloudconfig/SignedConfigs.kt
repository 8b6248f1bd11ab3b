package com.heytap.nearx.cloudconfig

import android.database.sqlite.SQLiteDatabase
import com.heytap.nearx.cloudconfig.bean.ConfigSnapshot
import com.heytap.nearx.cloudconfig.bean.compress
import com.heytap.nearx.cloudconfig.cache.filecache.TimeIntervalChecker
import okio.Buffer
import org.robolectric.RuntimeEnvironment
import stubserver.CloudConfigServer
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * A P-256 key, matching the SHA256withECDSA signatures made below.
 */
internal fun newKey() = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.genKeyPair()

/** A test key handed to TestEnv, a config server the code reaches and a fresh check throttle; close after the test. */
internal class SignedConfigs : Closeable {
    private val key = newKey()
    val server = CloudConfigServer()

    init {
        // The public key's encoded bytes as lowercase hex, two digits per byte.
        System.setProperty("cloudconfig.test.key", key.public.encoded.joinToString("") { "%02x".format(it) })
        System.setProperty("cloudconfig.host", server.host)
        // A fresh throttle, so a check made in an earlier test cannot block checks in this one.
        TimeIntervalChecker.intance.set(TimeIntervalChecker())
    }

    /** A config file as the assets and the server carry it: header, id, version, type, signature, body. */
    fun signed(id: String, version: Int, type: Int, body: ByteArray, signer: PrivateKey = key.private): ByteArray {
        val sig = Signature.getInstance("SHA256withECDSA").run { initSign(signer); update(body); sign() }
        // The int counts the rest of the header: 2 for the id length, the id, 4 for the version, 1
        // for the type, then the signature. With id "d" and a 72-byte signature that is 7 + 1 + 72
        // = 80. id.length counts chars, so it matches the written bytes only for ASCII ids.
        return Buffer().writeShort(1).writeShort(0).writeInt(7 + id.length + sig.size).writeShort(id.length)
            .writeUtf8(id).writeInt(version).writeByte(type).write(sig).write(body).readByteArray()
    }

    override fun close() {
        server.close()
        System.clearProperty("cloudconfig.host")
        System.clearProperty("cloudconfig.test.key")
    }
}

/** A gzipped config database: table CoreEntity of columns data1..data[columns] only (the others read as NULL). */
internal fun configDb(columns: Int, vararg rows: List<String?>): ByteArray {
    // One fixed file is reused for every call and deleted once its bytes are compressed.
    val f = File(RuntimeEnvironment.getApplication().cacheDir, "fixture.db")
    SQLiteDatabase.openOrCreateDatabase(f, null).apply {
        execSQL("CREATE TABLE CoreEntity(${(1..columns).joinToString { "data$it TEXT" }})")
        rows.forEach { row -> execSQL("INSERT INTO CoreEntity VALUES(${row.joinToString { "?" }})", row.toTypedArray<Any?>()) }
    }.close()
    return compress(f.readBytes()).also { f.delete() }
}

/** A config bundle: the TapManifest, then one byte under each of [files]. */
internal fun bundle(manifest: ConfigSnapshot, vararg files: String) = ByteArrayOutputStream().also { out ->
    ZipOutputStream(out).use { z ->
        z.putNextEntry(ZipEntry("TapManifest")); z.write(ConfigSnapshot.ADAPTER.encode(manifest))
        // Every bundled file holds the single byte 1.
        files.forEach { z.putNextEntry(ZipEntry(it)); z.write(1) }
    }
}.toByteArray()
