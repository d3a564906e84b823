/*
 * Speaks the ADB wire protocol over a plain TCP socket to push an APK and run shell commands on
 * the device. connect() must run first: it sends CNXN, answers AUTH challenges with a persisted
 * RSA key pair and records the device's maximum payload. shell() and push() each open one stream
 * through openStream() and exchange WRTE/OKAY messages via writeMsg/readMsg. installApk() chains
 * push, pm install and a cleanup rm. The socket, streams and stream ids are shared mutable fields,
 * so only one stream is open at a time.
 */
package com.beldalix.app.installer

import android.util.Base64
import java.io.DataInputStream
import java.io.File
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

/**
 * 轻量 ADB 客户端 —— 只实现「把 APK 装上安卓端」这一小段协议
 * （CONNECT 握手 + RSA 鉴权 + shell / sync 两种 service 复用），
 * 不引外部依赖：连接走无线调试的 TCP 5555 端口。
 */
class AdbClient(private val host: String, private val port: Int = 5555) {

    /**
     * Set by connect() and cleared by disconnect(); writeMsg/readMsg dereference them with !!, so
     * calling shell or push before connect throws.
     */
    private var sock: Socket? = null
    private var out: OutputStream? = null
    private var inp: DataInputStream? = null
    /**
     * remoteId 0 means no stream is open; openStream and closeStream test it for that.
     */
    private var localId = 0
    private var remoteId = 0
    /**
     * Replaced by arg1 of the device's CNXN; sends are capped at the smaller of this and
     * LOCAL_PAYLOAD.
     */
    private var deviceMaxPayload = LOCAL_PAYLOAD
    private var keyPair: KeyPair? = null

    /**
     * One decoded message: command, two arguments and the payload.
     */
    class Msg(val cmd: Int, val arg0: Int, val arg1: Int, val data: ByteArray)

    /** 连接并完成鉴权；失败抛 AdbException（中文原因）。 */
    fun connect(authTimeoutSec: Int = 60) {
        /**
         * Drops any previous socket so reconnecting starts clean.
         */
        disconnect()
        val s = Socket()
        try {
            s.tcpNoDelay = true
            s.connect(InetSocketAddress(host, port), 8000)
        } catch (e: Exception) {
            throw AdbException(
                "连不上电视 $host:$port —— 请确认：①电视已开「网络ADB」②手机和电视连同一个WiFi ③IP 没输错" +
                    "（${e.javaClass.simpleName}）"
            )
        }
        try {
            // During the handshake a single read may block as long as the whole authorisation
            // timeout.
            s.soTimeout = authTimeoutSec * 1000
            sock = s
            out = s.getOutputStream()
            inp = DataInputStream(s.getInputStream())

            keyPair = loadKeyPair()
            val features = "device::ro.product.name=beldalix;ro.product.model=installer;"
            // arg1 advertises LOCAL_PAYLOAD as the largest payload accepted, which readMsg
            // enforces.
            writeMsg(A_CNXN, VERSION, LOCAL_PAYLOAD, features.toByteArray())

            var msg = readMsg()
            // A second AUTH after the signature means the device does not know this key, so the
            // public key is sent to trigger the prompt.
            if (msg.cmd == A_AUTH) {
                // 电视要求鉴权：先签 token，不认识这把钥匙再发公钥（弹授权框）
                writeMsg(A_AUTH, AUTH_SIGNATURE, 0, signToken(keyPair!!, msg.data))
                msg = readMsg()
                if (msg.cmd == A_AUTH) {
                    writeMsg(A_AUTH, AUTH_RSAPUB, 0, publicKeyPayload(keyPair!!))
                    // 用户在电视上点「授权」前这里会一直等
                    val deadline = System.currentTimeMillis() + authTimeoutSec * 1000L
                    // Further AUTH messages are tolerated while waiting; the deadline is checked
                    // only between reads.
                    while (msg.cmd != A_CNXN) {
                        if (System.currentTimeMillis() > deadline) {
                            throw AdbException("等待电视授权超时 —— 请在电视弹窗上点「允许/确定」后重试")
                        }
                        msg = readMsg()
                        if (msg.cmd != A_AUTH && msg.cmd != A_CNXN) {
                            throw AdbException("握手失败（返回码 0x${Integer.toHexString(msg.cmd)}）")
                        }
                    }
                }
            }
            // Also rejects a first reply that is neither AUTH nor CNXN.
            if (msg.cmd != A_CNXN) throw AdbException("握手失败（返回码 0x${Integer.toHexString(msg.cmd)}）")
            deviceMaxPayload = msg.arg1
            // Shorter read timeout for normal stream traffic after the handshake.
            s.soTimeout = 20_000
        } catch (e: AdbException) {
            disconnect(); throw e
        } catch (e: SocketTimeoutException) {
            disconnect(); throw AdbException("电视连接超时 —— 请确认电视已开「网络ADB」，且手机和电视连同一个 WiFi")
        } catch (e: Exception) {
            disconnect(); throw AdbException("连接中断（${e.javaClass.simpleName}）—— 请重试")
        }
    }

    fun disconnect() {
        try { sock?.close() } catch (_: Exception) {}
        // Resetting remoteId keeps the next openStream from sending CLSE on a dead connection.
        sock = null; out = null; inp = null; remoteId = 0
    }

    /** 跑一条 shell 命令，返回输出（截尾空白）。 */
    fun shell(cmd: String): String {
        openStream("shell:$cmd")
        val sb = StringBuilder()
        while (true) {
            val m = readMsg()
            when (m.cmd) {
                // Each WRTE is acknowledged with OKAY, or the device stops sending output.
                A_WRTE -> { sb.append(String(m.data)); writeMsg(A_OKAY, localId, remoteId) }
                // The device's CLSE ends the command; no CLSE is sent back.
                A_CLSE -> { remoteId = 0; return sb.toString().trim() }
                else -> throw AdbException("shell 会话异常（0x${Integer.toHexString(m.cmd)}）")
            }
        }
    }

    /** sync SEND 协议推文件。 */
    fun push(file: File, remotePath: String) {
        openStream("sync:")
        // SEND payload is the remote path and a mode string joined by a comma.
        sendWrte(syncRequest("SEND", "$remotePath,0100644".toByteArray()))
        // Eight bytes are reserved for the DATA header, so header plus chunk fits one WRTE: device
        // 4096, local 65536 gives 4088 data bytes per message.
        val chunk = minOf(deviceMaxPayload, LOCAL_PAYLOAD) - 8
        file.inputStream().use { fis ->
            val buf = ByteArray(chunk)
            while (true) {
                val n = fis.read(buf)
                // An empty file sends no DATA at all, only DONE.
                if (n <= 0) break
                sendWrte(syncRequest("DATA", buf.copyOf(n)))
            }
        }
        // DONE carries the modification time in seconds where a length would go.
        sendWrte(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
            .put("DONE".toByteArray(Charsets.US_ASCII)).putInt((System.currentTimeMillis() / 1000).toInt()).array())
        val (id, body) = readSyncReply()
        if (id == "FAIL") throw AdbException("电视拒绝接收文件：${String(body)}")
        if (id != "OKAY") throw AdbException("推送文件失败（sync 返回 $id）")
        // Reached only on success; after an exception the stream stays open until the next
        // openStream closes it.
        closeStream()
    }

    companion object {
        private const val A_CNXN = 0x4e584e43
        private const val A_AUTH = 0x48545541
        private const val A_OPEN = 0x4e45504f
        private const val A_OKAY = 0x59414b4f
        private const val A_CLSE = 0x45534c43
        private const val A_WRTE = 0x45545257
        private const val VERSION = 0x01000001
        private const val LOCAL_PAYLOAD = 64 * 1024
        /**
         * Values of arg0 in AUTH messages.
         */
        private const val AUTH_TOKEN = 1
        private const val AUTH_SIGNATURE = 2
        private const val AUTH_RSAPUB = 3

        /**
         * Fixed path, so each install overwrites the previous upload.
         */
        private const val REMOTE_APK = "/data/local/tmp/beldalix_install.apk"
    }

    /** 推 APK + pm install -r，返回 pm 的输出（"Success" 或失败原因）。 */
    fun installApk(file: File): String {
        // Returns pm's text even when it reports failure; the rm is skipped if push or pm throws.
        push(file, REMOTE_APK)
        val result = shell("pm install -r $REMOTE_APK")
        shell("rm -f $REMOTE_APK")
        return result
    }

    // ---------- 流 ----------

    private fun openStream(service: String) {
        if (remoteId != 0) closeStream()
        // Ids start at 1 because 0 marks "no stream".
        localId = (1..Int.MAX_VALUE).random()
        writeMsg(A_OPEN, localId, 0, service.toByteArray())
        val m = readMsg()
        // The OKAY must echo our localId in arg1; arg0 carries the device's id.
        if (m.cmd == A_OKAY && m.arg1 == localId) {
            remoteId = m.arg0
        } else if (m.cmd == A_CLSE) {
            throw AdbException("电视拒绝了服务「$service」")
        } else {
            throw AdbException("打开会话失败（0x${Integer.toHexString(m.cmd)}）")
        }
    }

    private fun closeStream() {
        if (remoteId == 0) return
        // Closing is best effort; remoteId is cleared even if the write fails.
        try { writeMsg(A_CLSE, localId, remoteId) } catch (_: Exception) {}
        remoteId = 0
    }

    // ---------- 底层报文 ----------

    private fun checksum(data: ByteArray): Int {
        // Unsigned sum of all bytes kept to 32 bits: bytes 0xFF, 0x01 give 256.
        var sum = 0L
        for (b in data) sum += (b.toInt() and 0xFF)
        return (sum and 0xFFFFFFFFL).toInt()
    }

    private fun writeMsg(cmd: Int, arg0: Int, arg1: Int, data: ByteArray = ByteArray(0)) {
        // 24-byte header of six little-endian ints; the last is the bitwise inverse of cmd.
        val h = ByteBuffer.allocate(data.size + 24).order(ByteOrder.LITTLE_ENDIAN)
        h.putInt(cmd); h.putInt(arg0); h.putInt(arg1)
        h.putInt(data.size); h.putInt(checksum(data)); h.putInt(cmd.inv())
        h.put(data)
        // Header and payload go out in one write.
        out!!.write(h.array())
        out!!.flush()
    }

    private fun readMsg(): Msg {
        val h = ByteArray(24)
        inp!!.readFully(h)
        val b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN)
        val cmd = b.int; val arg0 = b.int; val arg1 = b.int
        val len = b.int; val crc = b.int; val magic = b.int
        if (magic != cmd.inv()) throw AdbException("报文损坏（magic 不匹配）")
        // Checked before allocating, so a bogus length never triggers a huge buffer.
        if (len > LOCAL_PAYLOAD) throw AdbException("报文损坏（长度超出上限）")
        val data = if (len > 0) ByteArray(len).also { inp!!.readFully(it) } else ByteArray(0)
        // A device on protocol 0x01000001 (VERSION) or later skips the checksum and sends 0.
        if (crc != 0 && crc != checksum(data)) {
            throw AdbException("报文损坏（校验和不匹配）")
        }
        return Msg(cmd, arg0, arg1, data)
    }

    /**
     * Sync frame: 4-byte ASCII id, little-endian length, then data; id must be exactly four
     * characters.
     */
    private fun syncRequest(id: String, data: ByteArray): ByteArray =
        ByteBuffer.allocate(8 + data.size).order(ByteOrder.LITTLE_ENDIAN)
            .put(id.toByteArray(Charsets.US_ASCII)).putInt(data.size).put(data).array()

    private fun sendWrte(payload: ByteArray) {
        // Splits a payload into consecutive WRTE messages; the device's OKAY replies are consumed
        // later in readSyncReply.
        val cap = minOf(deviceMaxPayload, LOCAL_PAYLOAD)
        var off = 0
        while (off < payload.size) {
            val n = minOf(cap, payload.size - off)
            writeMsg(A_WRTE, localId, remoteId, payload.copyOfRange(off, off + n))
            off += n
        }
    }

    /** sync 回复可能跨多个 WRTE 包，收到够一条（id+4字节长度体）为止。 */
    private fun readSyncReply(): Pair<String, ByteArray> {
        // Bytes from successive WRTE payloads accumulate until one complete reply is present.
        var buf = ByteArray(0)
        while (true) {
            if (buf.size >= 8) {
                val id = String(buf, 0, 4, Charsets.US_ASCII)
                // Length sits at bytes 4–7: "OKAY" with length 0 returns as soon as 8 bytes have
                // arrived.
                val len = ByteBuffer.wrap(buf, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
                if (buf.size >= 8 + len) return id to buf.copyOfRange(8, 8 + len)
            }
            val m = readMsg()
            when (m.cmd) {
                A_WRTE -> { writeMsg(A_OKAY, localId, remoteId); buf += m.data }
                A_OKAY -> {}   // the device's acknowledgement of a SEND/DATA/DONE write
                A_CLSE -> throw AdbException("电视中断了文件传输")
                else -> throw AdbException("文件传输会话异常（0x${Integer.toHexString(m.cmd)}）")
            }
        }
    }

    // ---------- 密钥 ----------

    /** 复用已生成的 RSA 钥匙（只第一次配对要电视点一次授权），存本机 SP。 */
    private fun loadKeyPair(): KeyPair {
        // Requires InstallerApp.onCreate to have run, since prefs is lateinit.
        val sp = InstallerApp.prefs
        sp.getString("adb_pri", null)?.let { priB64 ->
            try {
                val kf = KeyFactory.getInstance("RSA")
                val pri = kf.generatePrivate(PKCS8EncodedKeySpec(Base64.decode(priB64, Base64.NO_WRAP)))
                val pub = kf.generatePublic(
                    X509EncodedKeySpec(Base64.decode(sp.getString("adb_pub", null), Base64.NO_WRAP))
                )
                return KeyPair(pub, pri)
            } catch (_: Exception) { /* 钥匙坏了，下面重新生成 */ }
        }
        val kpg = KeyPairGenerator.getInstance("RSA")
        kpg.initialize(2048)
        val kp = kpg.generateKeyPair()
        // apply() writes asynchronously; the returned pair is usable immediately.
        sp.edit()
            .putString("adb_pri", Base64.encodeToString(kp.private.encoded, Base64.NO_WRAP))
            .putString("adb_pub", Base64.encodeToString(kp.public.encoded, Base64.NO_WRAP))
            .apply()
        return kp
    }

    private fun signToken(kp: KeyPair, token: ByteArray): ByteArray {
        // adbd takes the token itself as the SHA-1 digest, so it is signed as is behind SHA-1's
        // DigestInfo (PKCS#1 v1.5), not hashed again.
        val s = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        s.init(Cipher.ENCRYPT_MODE, kp.private)
        return s.doFinal(byteArrayOf(0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14) + token)
    }

    /** adb 私有格式：RSAPublicKey[...]（含大数参数）的 Base64 + 主机名，null 结尾。 */
    private fun publicKeyPayload(kp: KeyPair): ByteArray {
        // Layout: word count, n0inv, modulus, R² mod n (both little-endian, keyLenBytes long),
        // then the exponent.
        val pk = kp.public as RSAPublicKey
        val n = pk.modulus
        val e = pk.publicExponent
        val keyLenBytes = (n.bitLength() + 7) / 8
        val words = keyLenBytes / 4
        // n0inv = −n⁻¹ mod 2³²; the inverse exists because an RSA modulus is odd.
        val n0inv = n.mod(BigInteger.ONE.shiftLeft(32)).modInverse(BigInteger.ONE.shiftLeft(32))
            .negate().mod(BigInteger.ONE.shiftLeft(32))
        // For a 2048-bit key: 256 bytes, 64 words, so r = 2^2048.
        val r = BigInteger.ONE.shiftLeft(words * 32)
        val rr = r.multiply(r).mod(n)

        // 12 bytes of ints plus two key-length fields: 524 bytes for 2048 bits.
        val buf = ByteBuffer.allocate(4 * 3 + keyLenBytes * 2).order(ByteOrder.LITTLE_ENDIAN)
        buf.putInt(words); buf.putInt(n0inv.toInt())
        buf.put(leBytes(n, keyLenBytes))
        buf.put(leBytes(rr, keyLenBytes))
        buf.putInt(e.toInt())

        val b64 = Base64.encodeToString(buf.array(), Base64.NO_WRAP)
        // The base64 blob, a space and a name, ending in a NUL byte.
        return "$b64 beldalix@installer\u0000".toByteArray()
    }

    /**
     * Reverses the big-endian bytes, drops any sign byte beyond len and zero-pads the high end:
     * 0x0102 with len 4 gives 02 01 00 00.
     */
    private fun leBytes(v: BigInteger, len: Int): ByteArray {
        val be = v.toByteArray()          // 大端、可能带前导 0
        val le = ByteArray(len)
        var i = be.size - 1
        var j = 0
        while (i >= 0 && j < len) { le[j] = be[i]; i--; j++ }
        return le
    }
}
