/*
 * Checks MainActivity's page handling through PageHost: opening the LAN panel from an IP, what a
 * failed load does, back navigation and exit. page.urls records every load and every step back, in
 * order.
 */
package com.beldalix.app.installer

import android.net.Uri
import android.webkit.WebResourceRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPageWebView::class])
class PageTest {
    private val home = MainActivity.HOME_URL

    @Test
    fun opensTheLanPanelForAGoodIpOnly() {
        val host = PageHost()
        // Spaces around the IP are trimmed and the panel opens on port 8099 at /admin/. A host
        // name loads nothing and gives one error event instead.
        host.call { it.openLan(" 127.0.0.1 ") }
        host.call { it.openLan("tv.local") }
        assertEquals(listOf(home, "http://127.0.0.1:8099/admin/"), host.page.urls)
        assertEquals(listOf("IP 格式不对"), host.events("error"))
    }

    @Test
    fun aFailingPanelLoadGoesHomeButAFailingCloudLoadDoesNot() {
        val host = PageHost()
        // A failing cloud URL changes nothing, while a failing panel URL loads home again, so home
        // appears twice.
        failLoad(host, "http://cloud.example/api.php?r=device/add")
        assertEquals(listOf(home), host.page.urls)
        failLoad(host, "http://127.0.0.1:8099/admin/")
        assertEquals(listOf(home, home), host.page.urls)
    }

    @Test
    fun pageHelpersAnswerExitAndGoBack() {
        val host = PageHost()
        assertEquals("1", host.bridge.hasInstaller())
        host.call { it.openLan("127.0.0.1") }
        // Back from the panel returns to home without finishing, and back on home finishes the
        // activity.
        host.activity.onBackPressed()
        host.settle()
        assertEquals(home, host.web.url)
        assertFalse(host.activity.isFinishing)
        host.activity.onBackPressed()
        assertTrue(host.activity.isFinishing)
        // A second host is needed because the first one is already finishing.
        val other = PageHost()
        other.call { it.exitApp() }
        assertTrue(other.activity.isFinishing)
    }

    private fun failLoad(host: PageHost, url: String) {
        // A main-frame GET request for the given URL; the error passed alongside it is null.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        host.page.webViewClient.onReceivedError(host.web, request, null)
        host.settle()
    }
}
