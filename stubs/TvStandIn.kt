// Stand-in for the TV, which can't be had here: an ADB device over TCP as the installer sees it
// (header with magic, checksum 0 from protocol 0x01000001 on as a current adbd, RSA auth,
// shell: and sync: streams, a few shell commands).
// Pushed files land in its own folder. Start it with `main PORT [FOLDER]`; see the README.
package com.beldalix.stubs

import java.io.DataInputStream
import java.io.File
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.interfaces.RSAPublicKey
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipFile
import kotlin.concurrent.thread

class TvStandIn(port: Int, val dir: File) : AutoCloseable {
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort
    /** Keys the user allowed on the TV. */
    val acceptedKeys = CopyOnWriteArrayList<PublicKey>()
    val openConnections = AtomicInteger()
    @Volatile var installed = false

    init {
        dir.mkdirs()
        thread(isDaemon = true, name = "tv-accept") {
            while (!server.isClosed) {
                val s = try { server.accept() } catch (_: Exception) { break }
                thread(isDaemon = true, name = "tv-conn") { Connection(s).run() }
            }
        }
    }

    override fun close() = server.close()

    private inner class Connection(private val sock: Socket) {
        private val inp = DataInputStream(sock.getInputStream())
        private val out: OutputStream = sock.getOutputStream()
        private var token = ByteArray(0)
        private var nextId = 1
        /** As a current adbd: from protocol 0x01000001 on, what it sends carries checksum 0. */
        private var skipChecksum = false
        private val sync = HashMap<Int, Sync>()

        fun run() {
            openConnections.incrementAndGet()
            try {
                while (true) handle(read() ?: break)
            } catch (_: Exception) {
            } finally {
                sock.close()
                openConnections.decrementAndGet()
            }
        }

        private fun handle(m: Msg) {
            when (m.cmd) {
                A_CNXN -> { skipChecksum = m.arg0 >= VERSION; sendToken() }
                A_AUTH -> when (m.arg0) {
                    AUTH_SIGNATURE -> if (acceptedKeys.any { verifies(it, m.data) }) {
                        println("TV stand-in: signed in with an allowed key"); online()
                    } else sendToken()
                    AUTH_RSAPUB -> {
                        acceptedKeys += parseAdbKey(m.data)
                        println("TV stand-in: new key allowed, as if the user tapped Allow"); online()
                    }
                }
                A_OPEN -> open(m.arg0, String(m.data).trimEnd('\u0000'))
                A_WRTE -> {
                    write(A_OKAY, m.arg1, m.arg0)
                    sync[m.arg1]?.feed(m.data)
                }
                A_CLSE -> sync.remove(m.arg1)
            }
        }

        private fun sendToken() {
            token = ByteArray(20).also { SecureRandom().nextBytes(it) }
            write(A_AUTH, AUTH_TOKEN, 0, token)
        }

        private fun online() = write(A_CNXN, VERSION, MAX_DATA, "device::ro.product.name=tv;".toByteArray())

        /** As adbd checks it: the token itself stands as the SHA-1 digest in PKCS#1 v1.5 padding. */
        private fun verifies(key: PublicKey, sig: ByteArray): Boolean {
            val k = key as RSAPublicKey
            val size = (k.modulus.bitLength() + 7) / 8
            val padded = byteArrayOf(0, 1) + ByteArray(size - 3 - SHA1_DIGEST_INFO.size - token.size) { -1 } +
                byteArrayOf(0) + SHA1_DIGEST_INFO + token
            return BigInteger(1, sig).modPow(k.publicExponent, k.modulus) == BigInteger(1, padded)
        }

        private fun open(remote: Int, service: String) {
            val id = nextId++
            when {
                service == "sync:" -> { sync[id] = Sync(id, remote); write(A_OKAY, id, remote) }
                service.startsWith("shell:") -> {
                    write(A_OKAY, id, remote)
                    val output = shell(service.removePrefix("shell:")).toByteArray()
                    for (off in output.indices step MAX_DATA) {
                        write(A_WRTE, id, remote, output.copyOfRange(off, minOf(output.size, off + MAX_DATA)))
                    }
                    write(A_CLSE, id, remote)
                }
                else -> write(A_CLSE, 0, remote)
            }
        }

        /** One sync: stream; requests may span WRTE messages, so bytes are buffered until whole. */
        private inner class Sync(val id: Int, val remote: Int) {
            private var buf = ByteArray(0)
            private var file: File? = null

            fun feed(data: ByteArray) {
                buf += data
                while (buf.size >= 8) {
                    val req = String(buf, 0, 4, Charsets.US_ASCII)
                    val len = ByteBuffer.wrap(buf, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
                    if (req == "DONE") { buf = buf.copyOfRange(8, buf.size); done(); continue }
                    if (buf.size < 8 + len) return
                    val body = buf.copyOfRange(8, 8 + len)
                    buf = buf.copyOfRange(8 + len, buf.size)
                    // Only SEND, DATA and DONE are served; STAT, LIST or RECV get FAIL here, while
                    // adbd answers them.
                    when (req) {
                        "SEND" -> file = local(String(body).substringBeforeLast(',')).also { it.writeBytes(ByteArray(0)) }
                        "DATA" -> file?.appendBytes(body)
                        else -> reply("FAIL", "unknown sync request $req")
                    }
                }
            }

            private fun done() = if (file != null) reply("OKAY", "") else reply("FAIL", "DONE before SEND")

            private fun reply(status: String, msg: String) {
                val b = msg.toByteArray()
                write(A_WRTE, id, remote, ByteBuffer.allocate(8 + b.size).order(ByteOrder.LITTLE_ENDIAN)
                    .put(status.toByteArray(Charsets.US_ASCII)).putInt(b.size).put(b).array())
            }
        }

        private fun read(): Msg? {
            val h = ByteArray(24)
            try { inp.readFully(h) } catch (_: java.io.EOFException) { return null }
            val b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN)
            val cmd = b.int; val arg0 = b.int; val arg1 = b.int; val len = b.int; val sum = b.int
            // A bad magic or a payload above the advertised maxdata ends the connection.
            if (b.int != cmd.inv() || len !in 0..MAX_DATA) return null
            val data = ByteArray(len).also { inp.readFully(it) }
            // Incoming checksums are always checked here, and a mismatch ends the connection, even
            // after a CNXN at 0x01000001 or later, from which adbd stops checking them.
            return if (sum == checksum(data)) Msg(cmd, arg0, arg1, data) else null
        }

        @Synchronized
        private fun write(cmd: Int, arg0: Int, arg1: Int, data: ByteArray = ByteArray(0)) {
            out.write(ByteBuffer.allocate(24 + data.size).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(cmd).putInt(arg0).putInt(arg1).putInt(data.size).putInt(if (skipChecksum) 0 else checksum(data))
                .putInt(cmd.inv()).put(data).array())
            out.flush()
        }
    }

    /**
     * Each remote path keeps only its last segment inside dir, so files from different device
     * folders land on one file here; adbd writes to the full path.
     */
    private fun local(remotePath: String) = File(dir, remotePath.substringAfterLast('/'))

    /**
     * Only echo, rm, pm and monkey get fixed answers here, while adbd runs the command in a real
     * shell.
     */
    private fun shell(cmd: String): String {
        val words = cmd.trim().split(Regex("\\s+"))
        return when (words[0]) {
            "echo" -> words.drop(1).joinToString(" ") + "\n"
            "rm" -> { words.drop(1).filter { !it.startsWith("-") }.forEach { local(it).delete() }; "" }
            "pm" -> {
                val apk = local(words.last())
                // Here pm install succeeds for any zip that holds AndroidManifest.xml, without the
                // parsing, signature check and installation a device's pm performs.
                if (words.getOrNull(1) == "install" && isApk(apk)) { installed = true; "Success\n" }
                else "Failure [INSTALL_PARSE_FAILED_NOT_APK: ${words.last()}]\n"
            }
            "monkey" -> if (installed) "Events injected: 1\n" else "** No activities found to run, monkey aborted.\n"
            else -> "/system/bin/sh: ${words[0]}: not found\n"
        }
    }

    private fun isApk(f: File) = try {
        ZipFile(f).use { it.getEntry("AndroidManifest.xml") != null }
    } catch (_: Exception) { false }

    private class Msg(val cmd: Int, val arg0: Int, val arg1: Int, val data: ByteArray)

    companion object {
        const val MAX_DATA = 4096
        private const val A_CNXN = 0x4e584e43
        private const val A_AUTH = 0x48545541
        private const val A_OPEN = 0x4e45504f
        private const val A_OKAY = 0x59414b4f
        private const val A_CLSE = 0x45534c43
        private const val A_WRTE = 0x45545257
        private const val VERSION = 0x01000001
        private const val AUTH_TOKEN = 1
        private const val AUTH_SIGNATURE = 2
        private const val AUTH_RSAPUB = 3
        private val SHA1_DIGEST_INFO =
            byteArrayOf(0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14)

        private fun checksum(data: ByteArray) = data.sumOf { it.toInt() and 0xFF }

        /** ADB's key format: base64 of words, n0inv, n and rr (little-endian), e; then a name. */
        private fun parseAdbKey(payload: ByteArray): PublicKey {
            val raw = Base64.getDecoder().decode(String(payload).substringBefore(' ').trim('\u0000'))
            val b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
            val len = b.int * 4
            b.int
            val n = ByteArray(len).also { b.get(it) }.reversedArray()
            b.position(b.position() + len)
            val spec = RSAPublicKeySpec(BigInteger(1, n), BigInteger.valueOf(b.int.toLong()))
            return KeyFactory.getInstance("RSA").generatePublic(spec)
        }
    }
}

fun main(args: Array<String>) {
    val dir = args.getOrNull(1)?.let(::File) ?: Files.createTempDirectory("tv-stand-in").toFile()
    val tv = TvStandIn(args.getOrElse(0) { "5555" }.toInt(), dir)
    println("TV stand-in listening on 127.0.0.1:${tv.port}, files in $dir")
    Thread.currentThread().join()
}
