package com.beldalix.app.installer

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/**
 * Plays the part of the WebView that Robolectric lacks: each load and each step back enters the
 * history and reports a page start to the WebViewClient, as a real WebView does; every URL and
 * every window.parentEvent call is recorded in order.
 */
@Implements(WebView::class)
class ShadowPageWebView : ShadowWebView() {
    val urls = mutableListOf<String>()
    val events = mutableListOf<Pair<String, String>>()

    @Implementation
    override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>?) {
        super.loadUrl(url, additionalHttpHeaders)
        pushEntryToHistory(url)
        started(url)
    }

    @Implementation
    override fun goBack() {
        if (!canGoBack()) return
        super.goBack()
        started(getUrl())
    }

    @Implementation
    override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
        super.evaluateJavascript(script, resultCallback)
        val m = Regex("""parentEvent\('([^']*)', (".*")\);$""").find(script) ?: return
        events += m.groupValues[1] to JSONTokener(m.groupValues[2]).nextValue() as String
    }

    private fun started(url: String) {
        urls += url
        Handler(Looper.getMainLooper()).post { webViewClient?.onPageStarted(realView as WebView, url, null) }
    }
}

/** MainActivity started as the launcher starts it, with its page, its bridge and the work it sets off. */
class PageHost {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val web: WebView = activity.findViewById(R.id.web)
    val page: ShadowPageWebView = Shadow.extract(web)
    val bridge = page.getJavascriptInterface("ParentBridge") as MainActivity.Bridge
    private val running = mutableListOf<Thread>()

    init { settle() }

    /** Makes a bridge call as the page does; the work threads it starts are awaited by [settle]. */
    fun <T> start(call: (MainActivity.Bridge) -> T): T {
        val before = Thread.getAllStackTraces().keys
        val result = call(bridge)
        running += Thread.getAllStackTraces().keys.filter { it !in before && !it.isDaemon && it !is HandlerThread }
        return result
    }

    fun <T> call(call: (MainActivity.Bridge) -> T): T = start(call).also { settle() }

    /** Runs the UI work posted until every started work thread has ended. */
    fun settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle()
            val alive = running.any { it.isAlive }
            if (alive) Thread.sleep(10)
        } while (alive)
        running.clear()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun events(type: String) = page.events.filter { it.first == type }.map { it.second }
}
