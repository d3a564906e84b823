/*
 * Hosts a WebView that loads a bundled local HTML page and gives its scripts a native object named
 * ParentBridge. Bridge calls do their work on background threads and report back through evt,
 * which posts a call to window.parentEvent on the main thread. The shared client carries state
 * between calls: "connect" creates and checks it, and "install" and "open" need it, so connect
 * must run first. busy allows one tvInstall operation at a time, and onLocalPage, set as each page
 * starts loading, limits tvInstall to the local asset page.
 */
package com.beldalix.app.installer

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject
import java.io.File
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 安装器主界面：WebView 加载本地 home.html，通过 ParentBridge 提供
 * 连接电视、安装/打开电视 App、跳转局域网面板和云端 API 代理。
 */
class MainActivity : Activity() {
    private lateinit var web: WebView
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Set only by a tvInstall "connect" whose connect() call returns, and cleared in onDestroy.
     */
    private var client: AdbClient? = null
    /**
     * Taken with compareAndSet when tvInstall starts and released in its finally block.
     */
    private val busy = AtomicBoolean(false)
    /**
     * Volatile because onPageStarted writes it on the main thread while bridge methods read it on
     * another thread.
     */
    @Volatile private var onLocalPage = false

    companion object {
        const val CLOUD_API = "http://cloud.example/api.php"
        const val TV_PKG = "com.beldalix.app.tv"
        const val HOME_URL = "file:///android_asset/web/home.html"
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        web = findViewById(R.id.web)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Any http page, including the LAN panel, sets this false.
                onLocalPage = url?.startsWith("file:///android_asset/web/") == true
                super.onPageStarted(view, url, favicon)
            }

            override fun onReceivedError(view: WebView?, req: WebResourceRequest?, err: WebResourceError?) {
                // Only main-frame failures of http pages outside the cloud host fall back. For
                // example, an unreachable LAN panel reloads HOME_URL, while failed sub-resources
                // stay on the page.
                if (req?.isForMainFrame == true && req.url.toString().startsWith("http") && !req.url.toString().contains("cloud.example")) {
                    ui.post { web.loadUrl(HOME_URL) }   // 失败回首页，别卡死
                }
            }
        }
        // Registered before the first loadUrl so the home page can already see the bridge.
        web.addJavascriptInterface(Bridge(), "ParentBridge")
        web.loadUrl(HOME_URL)
    }

    /** 在主线程里调用页面的 window.parentEvent 回传事件。 */
    private fun evt(type: String, detail: String) {
        ui.post {
            web.evaluateJavascript(
                "window.parentEvent && window.parentEvent('$type', ${JSONObject.quote(detail)});", null
            )
        }
    }

    /** 把 APK 内置的电视版安装包释放到缓存目录（已存在且非空则直接复用）。 */
    private fun apkFile(): File {
        val f = File(cacheDir, "beldalix-tv-0.1.0.apk")
        // A zero-length file is treated as missing and copied again from assets.
        if (!f.exists() || f.length() == 0L) {
            assets.open("beldalix-tv-0.1.0.apk").use { inp ->
                f.outputStream().use { inp.copyTo(it) }
            }
        }
        return f
    }

    private fun validIp(ip: String) = ip.matches(Regex("""^\d{1,3}(\.\d{1,3}){3}(:\d{1,5})?$"""))
    private fun parseHostPort(s: String): Pair<String, Int> {
        val c = s.indexOf(':')
        return if (c > 0) Pair(s.substring(0, c).trim(), s.substring(c + 1).trim().toIntOrNull() ?: 5555)
        else Pair(s.trim(), 5555)
    }

    /** H5 ↔ 原生 双向桥。 */
    inner class Bridge {
        @JavascriptInterface
        fun hasInstaller(): String = "1"   // 该 APK 恒在

        /** 关闭本页面。 */
        @JavascriptInterface
        fun exitApp() { ui.post { finish() } }

        @JavascriptInterface
        fun openLan(ip: String) {
            val host = ip.trim()
            if (!validIp(host)) { evt("error", "IP 格式不对"); return }
            // Leaving the asset page clears onLocalPage, so tvInstall ignores calls until home
            // loads again.
            ui.post { web.loadUrl("http://${host}:8099/admin/") }
        }

        /** 云端 API 代理：由原生 HttpURLConnection 发请求，结果以 cloud-resp 事件回传。 */
        @JavascriptInterface
        fun cloudApi(method: String, route: String, body: String, callId: String, token: String) {
            // Each call gets its own thread, so replies can come back out of order and the page
            // matches them by callId.
            Thread {
                var status: Int; var resp: String
                try {
                    val conn = URL("${CLOUD_API}?r=$route").openConnection() as HttpURLConnection
                    // Any method other than GET, in any case, is sent as POST with the body.
                    conn.requestMethod = if (method.equals("GET", true)) "GET" else "POST"
                    conn.connectTimeout = 10000; conn.readTimeout = 15000
                    conn.setRequestProperty("Content-Type", "application/json")
                    if (token.isNotEmpty()) conn.setRequestProperty("Authorization", "Bearer $token")
                    if (conn.requestMethod == "POST") {
                        conn.doOutput = true
                        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body) }
                    }
                    status = conn.responseCode
                    // Non-2xx bodies come from errorStream, which can be null and then gives an
                    // empty string.
                    val stream = if (status in 200..299) conn.inputStream else conn.errorStream
                    resp = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                } catch (e: Exception) {
                    // Status 0 marks that no HTTP response arrived, and the body is a JSON error
                    // object.
                    status = 0
                    resp = JSONObject().put("ok", false).put("error", "网络错误：${e.message ?: "无法连接云端"}").toString()
                }
                // body goes back as a string inside the detail JSON, so the page must parse it
                // again.
                evt("cloud-resp", JSONObject().put("id", callId).put("status", status).put("body", resp).toString())
            }.start()
        }

        /** mode: "install"（装到电视，connect 已建）；connect（连电视，通用）；open（打开 App）。 */
        @JavascriptInterface
        fun tvInstall(ipRaw: String, mode: String) {
            // Calls from pages other than the local one return without any event.
            if (!onLocalPage) return
            // A second call during a running operation gets an error event and starts no thread.
            if (!busy.compareAndSet(false, true)) {
                evt("error", "上一步还在执行，请稍候"); return
            }
            Thread {
                try {
                    val ipClean = ipRaw.trim()
                    if (!validIp(ipClean)) {
                        throw AdbException("IP 格式不对，请输入形如 192.168.1.105 的地址（电视设置→网络 里可查）")
                    }
                    val (ip, port) = parseHostPort(ipRaw)
                    when (mode) {
                        "connect" -> {
                            evt("log", "连接 $ip:$port …（电视屏幕弹授权框请点允许）")
                            // The new client connects first. If connect throws, the old client
                            // stays in place. Otherwise it is disconnected and replaced before the
                            // echo check runs.
                            val c = AdbClient(ip, port); c.connect(); client?.disconnect(); client = c
                            // An echo round trip confirms the shell is usable after authorization.
                            if (c.shell("echo ok") != "ok")
                                throw AdbException("连接校验失败，请重试")
                            evt("log", "✓ 已连接电视 $ip:$port")
                            evt("connect-ok", ip)
                        }
                        "install" -> {
                            val c = client ?: throw AdbException("请先点「① 连接电视」")
                            val apk = apkFile()
                            // Integer division, so 2,500,000 bytes shows as 2441KB.
                            evt("log", "正在推送安装包（${apk.length()/1024}KB，约 10~30 秒）…")
                            val out = c.installApk(apk)
                            evt("log", "电视 pm install 输出：${out.ifEmpty { "(无输出)" }}")
                            // Success means "Success" appears anywhere in the output, in any case.
                            if (!out.contains("Success", true))
                                throw AdbException("电视未返回成功（见上方输出）")
                            evt("log", "✓ 安装成功！电视应用列表里会出现「先学再看TV」")
                            evt("install-ok", "")
                        }
                        "open" -> {
                            val c = client ?: throw AdbException("请先连接电视")
                            c.shell("monkey -p $TV_PKG -c android.intent.category.LAUNCHER 1")
                            evt("log", "✓ 已让电视打开「先学再看」")
                            evt("log", "接下来：电视 App → 家长面板「云端」页 → 开启并复制设备ID/密钥 → 回本页「远程管理」添加设备")
                        }
                        else -> throw AdbException("未知操作：$mode")
                    }
                } catch (e: AdbException) {
                    // AdbException messages are shown as they are, and other exceptions are
                    // prefixed with their class name.
                    evt("error", e.message ?: "操作失败")
                } catch (e: Exception) {
                    evt("error", "异常：${e.javaClass.simpleName} ${e.message ?: ""}")
                } finally {
                    // Runs on every path, including errors, so a failed step never leaves busy
                    // stuck.
                    busy.set(false)
                }
            }.start()
        }
    }

    override fun onBackPressed() {
        // Back first walks WebView history, for example from the LAN panel back to home, before
        // closing the activity.
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }

    override fun onDestroy() { client?.disconnect(); client = null; super.onDestroy() }
}
