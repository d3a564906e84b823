package com.beldalix.app.installer

import org.json.JSONArray
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start: runs the app under Robolectric and takes ParentBridge calls from standard input, one
 * a line, as the page's buttons make them: the method's name, then its arguments as a JSON array,
 * e.g. `tvInstall ["127.0.0.1:5555","connect"]`. Prints what each call returns, every parentEvent
 * and every URL the WebView is sent to. A call after exitApp launches the activity again; at the
 * end of input the activity is destroyed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPageWebView::class])
class AppConsole {
    private var urlsShown = 0
    private var eventsShown = 0

    @Test
    fun run() {
        var host: PageHost? = launch()
        for (line in generateSequence(::readLine)) {
            if (line.isBlank()) continue
            val page = host ?: launch().also { host = it }
            val name = line.trim().substringBefore(' ')
            val args = JSONArray(line.trim().substringAfter(' ', "[]"))
            val method = MainActivity.Bridge::class.java.methods.find { it.name == name && it.parameterCount == args.length() }
            if (method == null) {
                println("no such call: $name with ${args.length()} arguments")
                continue
            }
            val result = page.call { method.invoke(it, *Array(args.length()) { i -> args.getString(i) }) }
            if (result != null) println("$name returned: $result")
            show(page)
            if (page.activity.isFinishing) {
                page.controller.pause().stop().destroy()
                println("activity finished; the next call launches it again")
                host = null
            }
        }
        host?.controller?.pause()?.stop()?.destroy()
        println("activity destroyed")
    }

    /** Starts MainActivity as the launcher does; the app and its prefs stay. */
    private fun launch(): PageHost {
        urlsShown = 0
        eventsShown = 0
        return PageHost().also(::show)
    }

    private fun show(host: PageHost) {
        host.page.urls.drop(urlsShown).forEach { println("WebView loads $it") }
        host.page.events.drop(eventsShown).forEach { (type, detail) -> println("parentEvent $type: $detail") }
        urlsShown = host.page.urls.size
        eventsShown = host.page.events.size
    }
}

fun main() {
    val result = JUnitCore().run(AppConsole::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    // Robolectric's threads would keep the JVM alive.
    System.out.flush()
    Runtime.getRuntime().halt(if (result.wasSuccessful()) 0 else 1)
}
