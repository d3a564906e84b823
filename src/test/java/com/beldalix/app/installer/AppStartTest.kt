/*
 * Launches MainActivity through PageHost and checks what the app needs at start: InstallerApp with
 * its prefs set, one load of HOME_URL, a home page that calls ParentBridge.tvInstall, and the
 * bundled TV apk.
 */
package com.beldalix.app.installer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.zip.ZipInputStream

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPageWebView::class])
class AppStartTest {
    @Test
    fun launcherStartsTheAppWithItsPageAndBridge() {
        val host = PageHost()
        assertTrue(host.activity.application is InstallerApp)
        assertNotNull(InstallerApp.prefs)
        assertEquals(listOf(MainActivity.HOME_URL), host.page.urls)
        assertTrue(host.activity.assets.open("web/home.html").reader().readText().contains("ParentBridge.tvInstall"))
        val entries = ZipInputStream(host.activity.assets.open("beldalix-tv-0.1.0.apk")).use { z ->
            generateSequence { z.nextEntry?.name }.toList()
        }
        assertTrue(entries.contains("AndroidManifest.xml"))
    }
}
