package com.beldalix.app.installer

import com.beldalix.stubs.TvStandIn
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPageWebView::class])
class TvInstallTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var tv: TvStandIn
    /**
     * Read on each use because tv is only set in startTheTv.
     */
    private val address get() = "127.0.0.1:${tv.port}"

    @Before
    fun startTheTv() { tv = TvStandIn(0, folder.newFolder("tv")) }

    @After
    fun stopTheTv() = tv.close()

    private fun connected() = PageHost().also { it.call { b -> b.tvInstall(address, "connect") } }

    @Test
    fun connectsWithANewKeyThenWithTheSavedOne() {
        val first = connected()
        assertEquals(listOf("127.0.0.1"), first.events("connect-ok"))
        first.controller.pause().stop().destroy()
        assertEquals(listOf("127.0.0.1"), connected().events("connect-ok"))
        assertEquals(1, tv.acceptedKeys.size)
    }

    @Test
    fun installsThenOpensTheTvApp() {
        val host = connected()
        host.call { it.tvInstall(address, "install") }
        assertEquals(listOf(""), host.events("install-ok"))
        assertTrue(host.events("log").contains("电视 pm install 输出：Success"))
        assertTrue(tv.installed)
        // The pushed apk is removed from the TV after pm install.
        assertFalse(File(tv.dir, "beldalix_install.apk").exists())

        host.call { it.tvInstall(address, "open") }
        assertTrue(host.events("log").contains("✓ 已让电视打开「先学再看」"))
        assertEquals(emptyList<String>(), host.events("error"))
    }

    @Test
    fun refusesCallsItCannotServe() {
        val host = PageHost()
        // Binding port 0 and then closing the socket yields a port that nothing listens on.
        val closedPort = ServerSocket(0).run { close(); localPort }
        host.call { it.tvInstall("tv.local", "connect") }
        host.call { it.tvInstall("127.0.0.1:$closedPort", "connect") }
        // Without a connection, install and open are each refused with their own message, and the
        // unknown step is named in its error.
        host.call { it.tvInstall(address, "install") }
        host.call { it.tvInstall(address, "open") }
        host.call { it.tvInstall(address, "reboot") }
        val errors = host.events("error")
        assertEquals(5, errors.size)
        assertTrue(errors[0].startsWith("IP 格式不对"))
        assertTrue(errors[1].startsWith("连不上电视 127.0.0.1:$closedPort"))
        assertEquals(listOf("请先点「① 连接电视」", "请先连接电视", "未知操作：reboot"), errors.drop(2))
    }

    @Test
    fun reportsAnInstallTheTvRefuses() {
        val host = PageHost()
        File(host.activity.cacheDir, "beldalix-tv-0.1.0.apk").writeText("not an apk")
        host.call { it.tvInstall(address, "connect") }
        host.call { it.tvInstall(address, "install") }
        assertEquals(listOf("电视未返回成功（见上方输出）"), host.events("error"))
        assertFalse(tv.installed)
    }

    @Test
    fun refusesASecondCallWhileOneRuns() {
        val host = PageHost()
        // A socket with a backlog of 1 that never answers, so the first connect blocks in its work
        // thread. Because start does not settle, the second call arrives while the first is still
        // running.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            host.start { it.tvInstall("127.0.0.1:${silent.localPort}", "connect") }
            host.start { it.tvInstall(address, "connect") }
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(listOf("上一步还在执行，请稍候"), host.events("error"))
            // Accepting and then closing the connection ends the first connect with an error,
            // which is the second error counted below.
            silent.accept().close()
            host.settle()
        }
        assertEquals(2, host.events("error").size)
        assertEquals(emptyList<String>(), host.events("connect-ok"))
    }

    @Test
    fun pushesAFileLargerThanTheTvsMaxdata() {
        // 3 × 4096 + 123 = 12411 bytes is more than one message may carry, so the push must split
        // its data. Seed 7 keeps the bytes the same on every run.
        val data = Random(7).nextBytes(3 * TvStandIn.MAX_DATA + 123)
        val file = folder.newFile("big.bin").apply { writeBytes(data) }
        AdbClient("127.0.0.1", tv.port).run { connect(); push(file, "/data/local/tmp/big.bin"); disconnect() }
        assertArrayEquals(data, File(tv.dir, "big.bin").readBytes())
    }

    @Test
    fun destroyClosesTheTvConnection() {
        val host = connected()
        assertEquals(1, tv.openConnections.get())
        host.controller.pause().stop().destroy()
        val deadline = System.currentTimeMillis() + 5000
        while (tv.openConnections.get() > 0 && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals(0, tv.openConnections.get())
    }
}
