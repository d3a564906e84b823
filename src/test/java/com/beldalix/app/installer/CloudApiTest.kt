package com.beldalix.app.installer

import com.beldalix.stubs.CloudStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPageWebView::class])
class CloudApiTest {
    /**
     * Port 0 lets the system pick a free port, which is read back through cloud.port.
     */
    private val cloud = CloudStandIn(0)

    @Before
    fun pointTheProxyAtTheStandIn() {
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", "${cloud.port}")
    }

    @After
    fun stop() {
        cloud.close()
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
    }

    /**
     * Only the latest response is read, so one host can make several calls in a test.
     */
    private fun PageHost.response() = JSONObject(events("cloud-resp").last())

    @Test
    fun proxiesACallToTheCloud() {
        val host = PageHost()
        host.call { it.cloudApi("POST", "device/add", """{"device_id":"tv-1","secret":"k"}""", "c1", "t1") }
        val resp = host.response()
        assertEquals("c1", resp.getString("id"))
        assertEquals(200, resp.getInt("status"))
        val body = JSONObject(resp.getString("body"))
        assertEquals("device/add", body.getString("route"))
        assertEquals("POST", body.getString("method"))
        assertEquals("Bearer t1", body.getString("authorization"))
        assertEquals("tv-1", body.getJSONObject("body").getString("device_id"))
    }

    @Test
    fun passesOnTheCloudsRefusalAndAnUnreachableCloud() {
        val host = PageHost()
        host.call { it.cloudApi("POST", "device/add", "oops", "c2", "") }
        assertEquals(400, host.response().getInt("status"))
        assertFalse(JSONObject(host.response().getString("body")).getBoolean("ok"))

        cloud.close()
        host.call { it.cloudApi("GET", "device/list", "", "c3", "") }
        val resp = host.response()
        assertEquals("c3", resp.getString("id"))
        assertEquals(0, resp.getInt("status"))
        val body = JSONObject(resp.getString("body"))
        assertFalse(body.getBoolean("ok"))
        assertTrue(body.getString("error").startsWith("网络错误"))
    }
}
