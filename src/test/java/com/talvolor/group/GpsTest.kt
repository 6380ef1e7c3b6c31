/*
 * Checks the GPS gate that stands before the scan page and the bridge's verifyLocation answer. A
 * link to scan.php is taken over, the page is hidden, and the page loads only after a good fix.
 * The gate turns away a denied permission, a mock fix and enabled developer options, and it opens
 * the portal home for another host. verifyLocation answers window.onNativeLocation with either a
 * refusal message or a fix signed by HMAC-SHA256 under BuildConfig.NATIVE_SECRET.
 */
package com.talvolor.group

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import host.Host
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GpsTest {
    private val scan = "https://portal.example/absensi/scan.php"
    private val application get() = RuntimeEnvironment.getApplication()

    /**
     * Runs before each test and is called again by hand in attendanceGateRefusals to undo its
     * denial.
     */
    @Before fun allowLocation() = shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    private fun bridge(app: org.robolectric.android.controller.ActivityController<MainActivity>) =
        shadowOf(App.web(app)).getJavascriptInterface("KanakaNative") as MainActivity.NativeBridge

    @Test fun attendanceLinkOpensTheScanPageAfterAGoodFix() {
        val app = App.home()
        val web = App.web(app)
        // true means the app handles the link itself, so the WebView does not load it yet.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, scan))
        assertFalse(web.isShown)
        App.fix()
        Host.runUntil("the scan page") { shadowOf(web).lastLoadedUrl == scan }
        // Back from the background the gate runs again and reopens the same scan page.
        app.stop().restart().resume()
        // Without this marker the wait below could pass on the scan URL left from before the
        // restart.
        web.loadUrl("about:blank") // marks the last load, so that the next one shows
        App.fix()
        Host.runUntil("the scan page again") { shadowOf(web).lastLoadedUrl != "about:blank" }
        assertEquals(scan, shadowOf(web).lastLoadedUrl)
        // Approved for a while: the next link to it loads without another fix.
        assertFalse(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, scan))
    }

    @Test fun attendanceGateRefusals() {
        // Denied before start, so the link makes the activity request the permission.
        shadowOf(application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        var app = App.home()
        shadowOf(App.web(app)).webViewClient.shouldOverrideUrlLoading(App.web(app), scan)
        val asked = shadowOf(app.get()).lastRequestedPermission
        // -1 is PERMISSION_DENIED, and two results are given on the assumption that the request
        // asked for two permissions.
        app.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(-1, -1))
        Host.runUntil("the permission message") { App.shows(app, "Izin lokasi presisi diperlukan untuk membuka absensi.") }

        allowLocation()
        app = App.home()
        shadowOf(App.web(app)).webViewClient.shouldOverrideUrlLoading(App.web(app), scan)
        // A mock fix is not taken as a precise fix, so the gate keeps waiting and shows the no-fix
        // message.
        App.fix(mock = true)
        Host.runUntil("the no-fix message") { App.shows(app, "GPS belum mendapat lokasi presisi") }
        Settings.Global.putInt(application.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        // The retry runs the gate again, which now finds developer options enabled.
        App.button(app, "COBA LAGI").performClick()
        Host.runUntil("the developer options message") { App.shows(app, "Opsi developer / Debug USB terdeteksi aktif") }
        // The refused gate leaves the portal home loaded.
        assertEquals("https://portal.example/", shadowOf(App.web(app)).lastLoadedUrl)

        // A link to the scan path on another host opens the portal home, not the link.
        Settings.Global.putInt(application.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0)
        // Only the path matches the scan page, and the host differs from the portal.
        app = App.start(Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/absensi/scan.php")))
        // A fix is fed on every check in case the gate waits for one.
        Host.runUntil("a page") { App.fix(); shadowOf(App.web(app)).lastLoadedUrl != null }
        assertEquals("https://portal.example/", shadowOf(App.web(app)).lastLoadedUrl)
    }

    @Test fun pageGetsASignedFix() {
        val app = App.home()
        bridge(app).verifyLocation("n-42")
        App.fix(accuracy = 12.5f)
        Host.runUntil("the page's answer") { shadowOf(App.web(app)).lastEvaluatedJavascript.contains("onNativeLocation") }
        val answer = App.answer(app, "onNativeLocation")
        assertEquals(true, answer.get("ok"))
        assertEquals("12.5", answer.getString("acc"))
        // The signed text is the answer's ts, latitude, longitude, accuracy, a 0 field and the
        // nonce, joined by |.
        val signed = "${answer.getLong("ts")}|-6.2|106.8|12.5|0|n-42"
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(BuildConfig.NATIVE_SECRET.toByteArray(), "HmacSHA256")) }
        // Each byte is written as two lowercase hex digits, so the 32-byte HMAC gives a
        // 64-character string.
        assertEquals(mac.doFinal(signed.toByteArray()).joinToString("") { "%02x".format(it) }, answer.getString("signature"))
    }

    @Test fun pageLocationRefusals() {
        val app = App.home()
        // A blank nonce, a mock fix and an accuracy of 150 m, each with the message it must
        // produce.
        for ((nonce, mock, accuracy, message) in listOf(
            listOf(" ", false, 8f, "Permintaan verifikasi GPS tidak valid."),
            listOf("n-1", true, 8f, "Fake GPS / Mock Location terdeteksi. Absensi diblokir."),
            listOf("n-2", false, 150f, "Akurasi GPS belum cukup baik. Coba di tempat terbuka."),
        )) {
            bridge(app).verifyLocation(nonce as String)
            App.fix(accuracy as Float, mock as Boolean)
            Host.runUntil("the refusal") { shadowOf(App.web(app)).lastEvaluatedJavascript.contains("onNativeLocation") }
            val answer = App.answer(app, "onNativeLocation")
            assertEquals(false, answer.get("ok"))
            assertEquals(message, answer.getString("message"))
            // Clears the last script so the next round waits for its own answer.
            App.web(app).evaluateJavascript("", null)
        }
        // A page of another host gets no answer.
        shadowOf(App.web(app)).pushEntryToHistory("https://other.example/")
        bridge(app).verifyLocation("n-3")
        App.fix()
        shadowOf(Looper.getMainLooper()).idle()
        // Still the empty script left by the last round, so verifyLocation ran nothing for this
        // page.
        assertEquals("", shadowOf(App.web(app)).lastEvaluatedJavascript)
    }
}
