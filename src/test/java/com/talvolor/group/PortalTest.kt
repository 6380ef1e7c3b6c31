/*
 * Checks how MainActivity guards and hosts the portal. The release gate locks the app unless the
 * portal reports the build as current, on start and again on return from the background. The
 * device gate blocks the portal while debugging is on. The tests also cover HTTP and SSL errors,
 * back through history, other hosts opened outside the WebView, and page requests for the camera
 * and location. Portal data is changed only for the length of App.serving, so each test sees the
 * data it set plus the unchanged rest.
 */
package com.talvolor.group

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import host.Host
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PortalTest {
    @Test fun releaseIsCheckedAgainOnReturnFromBackground() {
        val app = App.home()
        app.pause().stop()
        // Served only while the activity comes back, so the check must run again on restart to see
        // code 42.
        App.serving({ it.getJSONObject("release").put("version", "1.10.29").put("version_code", 42) }) {
            app.restart().start().resume()
            Host.runUntil("the update lock") { App.shows(app, "Versi aplikasi ini sudah tidak berlaku") }
        }
        // The page stays hidden behind the update lock.
        assertFalse(App.web(app).isShown)
        App.button(app, "UPDATE SEKARANG").performClick()
        val opened = shadowOf(app.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The update button opens the download page outside the app.
        assertEquals("https://portal.example/nd/download.php", opened.dataString)
    }

    @Test fun releaseGateStaysShutUnlessThePortalSaysCurrent() {
        val unchecked = "Versi aplikasi belum dapat diperiksa"
        // An older build, a code that is no number, a body that is no object, the portal gone.
        val cases = listOf<Pair<((JSONObject) -> Any?)?, String>>(
            { d: JSONObject -> d.getJSONObject("release").put("version_code", 40) } to "Versi aplikasi ini sudah tidak berlaku",
            { d: JSONObject -> d.getJSONObject("release").put("version_code", "41") } to unchecked,
            { d: JSONObject -> d.put("release", "1.10.28") } to unchecked,
            null to unchecked,
        )
        // Code 40 counts as outdated, while a string code, a release that is no object and a
        // missing data file leave the version unchecked.
        for ((change, message) in cases) {
            val app = App.serving(change) {
                App.start().also { app -> Host.runUntil(message) { App.shows(app, message) } }
            }
            // While the gate is shut, no page is loaded at all.
            assertNull(shadowOf(App.web(app)).lastLoadedUrl)
            if (message == unchecked) {
                // The data is restored by now, so a retry passes the gate and loads the home page.
                App.button(app, "COBA LAGI").performClick()
                Host.runUntil("the portal home after COBA LAGI") { shadowOf(App.web(app)).lastLoadedUrl == "https://portal.example/" }
            }
        }
    }

    @Test fun developerOptionsBlockThePortal() {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        // ADB enabled alone is enough to raise the device gate.
        Settings.Global.putInt(resolver, Settings.Global.ADB_ENABLED, 1)
        val app = App.start()
        Host.runUntil("the device gate") { App.shows(app, "Untuk keamanan absensi") }
        assertNull(shadowOf(App.web(app)).lastLoadedUrl)
        // A long click opens the developer settings, while a plain click checks the device again.
        App.button(app, "PERIKSA LAGI").performLongClick()
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(app.get()).nextStartedActivity.action)
        Settings.Global.putInt(resolver, Settings.Global.ADB_ENABLED, 0)
        App.button(app, "PERIKSA LAGI").performClick()
        Host.runUntil("the portal home") { shadowOf(App.web(app)).lastLoadedUrl == "https://portal.example/" }
    }

    /**
     * A main-frame GET with a user gesture, unless another method is given.
     */
    private fun request(url: String, method: String = "GET") = object : WebResourceRequest {
        override fun getUrl() = android.net.Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = method
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test fun pageErrorsHideThePageAndServerErrorsAreRetriedOnce() {
        val app = App.home()
        val web = App.web(app)
        val client = shadowOf(web).webViewClient
        shadowOf(web).pushEntryToHistory("https://portal.example/rekap.php")
        val failing = request("https://portal.example/rekap.php")
        // A 503 on the current page hides it and loads the same URL again.
        client.onReceivedHttpError(web, failing, WebResourceResponse("text/html", "utf-8", 503, "Unavailable", emptyMap(), null))
        assertFalse(web.isShown)
        Host.runUntil("the retry") { shadowOf(web).lastLoadedUrl == "https://portal.example/rekap.php" }
        client.onReceivedHttpError(web, failing, WebResourceResponse("text/html", "utf-8", 503, "Unavailable", emptyMap(), null))
        // A second 503 on that page is not retried, and the code is shown.
        assertTrue(App.shows(app, "Layanan sementara tidak tersedia (kode 503)"))
        // Null handler and error still show the connecting message.
        client.onReceivedSslError(web, null, null)
        assertTrue(App.shows(app, "Menghubungkan Sinar Raya"))
        App.button(app, "COBA LAGI").performClick()
        // COBA LAGI reloads the page once rather than loading a URL.
        assertEquals(1, shadowOf(web).reloadInvocations)
        Host.finishLoad(web)
        Host.runUntil("the page to show") { web.isShown }
    }

    @Test fun backGoesThroughHistory() {
        val app = App.home()
        val web = App.web(app)
        shadowOf(web).pushEntryToHistory("https://portal.example/")
        shadowOf(web).pushEntryToHistory("https://portal.example/absen.php")
        app.get().onBackPressed()
        // With history behind it, back goes back in the WebView.
        assertEquals(1, shadowOf(web).goBackInvocations)
        app.get().onBackPressed()
        // The second back finishes the activity.
        assertTrue(app.get().isFinishing)
    }

    @Test fun otherHostsOpenInTheBrowserFromLinksAndPopups() {
        val app = App.home()
        val web = App.web(app)
        // true means the app handled the link, which it opens as an activity with that URL.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request("https://maps.example/place")))
        assertEquals("https://maps.example/place", shadowOf(app.get()).nextStartedActivity.dataString)
        // A portal link stays in the WebView.
        assertFalse(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request("https://portal.example/rekap.php")))
        val transport = web.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
        // Asked for a user-gesture popup, the client hands back a WebView through the transport
        // and returns true.
        assertTrue(shadowOf(web).webChromeClient.onCreateWindow(web, false, true, message))
        val popup = transport.webView
        // The popup's links to other hosts also go outside the app.
        assertTrue(shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request("https://wa.example/chat")))
        assertEquals("https://wa.example/chat", shadowOf(app.get()).nextStartedActivity.dataString)
    }

    @Test fun pageGetsTheCameraAfterPermissionAndGeolocation() {
        val app = App.home()
        val chrome = shadowOf(App.web(app)).webChromeClient
        var granted: List<String>? = null
        chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = android.net.Uri.parse("https://portal.example/")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources.toList() }
            override fun deny() { granted = emptyList() }
        })
        // The page's video request makes the activity ask for the CAMERA permission.
        Host.runUntil("the permission request") { shadowOf(app.get()).lastRequestedPermission != null }
        val asked = shadowOf(app.get()).lastRequestedPermission
        assertEquals(listOf(android.Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        shadowOf(app.get()).grantPermissions(android.Manifest.permission.CAMERA)
        // 0 is PERMISSION_GRANTED, and the request is then granted exactly the video resource.
        app.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted)
        var allowed = false
        chrome.onGeolocationPermissionsShowPrompt("https://portal.example/", GeolocationPermissions.Callback { _, allow, _ -> allowed = allow })
        // Geolocation is allowed for the portal origin.
        assertTrue(allowed)
    }
}
