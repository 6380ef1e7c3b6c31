/*
 * Drives the native face scan from the portal's scan page to the answer it gives that page.
 * panel() opens the home page, passes the GPS gate with a fix and calls the bridge's
 * startFaceScan. It then answers the app's script with a frame rectangle, creates the preview
 * surface and marks the hidden identity page ready. scanning() waits until the panel's private
 * camera is set, frames() pushes synthetic NV21 frames on the device clock, and identify() answers
 * the identity page's verifyCameraFrame request with a descriptor. Every test reads the last
 * window.onNativeFaceScan answer and relies on device() having granted camera and location, added
 * a front camera and set the user's cookie.
 */
package com.talvolor.group

import android.Manifest
import android.hardware.Camera
import android.os.Looper
import android.util.Base64
import android.view.SurfaceView
import android.webkit.CookieManager
import android.webkit.WebView
import host.Host
import java.io.File
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCamera

@RunWith(RobolectricTestRunner::class)
class FaceScanTest {
    private val application get() = RuntimeEnvironment.getApplication()
    /**
     * The file is read again on each access, so inside App.serving this gives the changed first
     * user.
     */
    private val user get() = JSONObject(File(System.getProperty("portal.data")).readText()).getJSONArray("users").getJSONObject(0)

    @Before fun device() {
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        // A single front camera, index 0, mounted at 270 degrees, is the only camera the panel can
        // open.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT; orientation = 270 })
        // The user's cookie is set before any page loads, so portal requests run as that user.
        CookieManager.getInstance().setCookie("https://portal.example/", user.getString("cookie"))
    }

    /** A 640×480 NV21 frame, dark but for one bright square for each face. */
    private fun frame(faces: Int) = ByteArray(640 * 480 * 3 / 2) { if (it >= 640 * 480) -128 else 30 }.also { frame ->
        for (face in 0 until faces) for (y in 120 until 360) for (x in 0 until 200) frame[y * 640 + 40 + face * 300 + x] = -36
    }

    /** The panel's hidden identity page: the second WebView in the window. */
    private fun identity(app: ActivityController<MainActivity>) = Host.views(app.get()).filterIsInstance<WebView>()[1]

    /**
     * getDeclaredField looks only at the object's own class, so a renamed or inherited field makes
     * this throw NoSuchFieldException.
     */
    private fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    /** Opens the scan page through the GPS gate, starts the scan and brings the panel's camera up. */
    private fun scanning(): Pair<ActivityController<MainActivity>, Camera> {
        val app = panel()
        // A new fix is fed on every check, and the wait ends only once the panel's camera field is
        // non-null.
        Host.runUntil("the session and the camera") { App.fix(); field(field(app.get(), "facePanel")!!, "camera") != null }
        return app to field(field(app.get(), "facePanel")!!, "camera") as Camera
    }

    /** Opens the scan page through the GPS gate, starts the scan and readies the panel for its session. */
    private fun panel(): ActivityController<MainActivity> {
        val app = App.home()
        val web = App.web(app)
        // Calling the client directly plays a tap on the scan link, and the page loads only after
        // the following fix passes the gate.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "https://portal.example/absensi/scan.php")
        App.fix()
        Host.runUntil("the scan page") { shadowOf(web).lastLoadedUrl.endsWith("/absensi/scan.php") }
        Host.finishLoad(web)
        (shadowOf(web).getJavascriptInterface("KanakaNative") as MainActivity.NativeBridge).startFaceScan("in", user.getString("csrf"))
        // Answers the script the app ran after startFaceScan with the rectangle as fractions of
        // the view: 5% and 10% in, 90% wide and 60% high.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("""{"x":0.05,"y":0.1,"w":0.9,"h":0.6}""")
        val surface = Host.views(app.get()).filterIsInstance<SurfaceView>().first()
        // Every registered callback is told by hand that the surface exists, so the panel can
        // start its preview.
        shadowOf(surface).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(surface.holder) }
        (shadowOf(identity(app)).getJavascriptInterface("Identity") as NativeFacePanel.IdentityBridge).ready()
        return app
    }

    /** Delivers frames every 450 ms of the device's clock until [done]. */
    private fun frames(camera: Camera, faces: Int, done: () -> Boolean) {
        // At most 100 rounds of 450 ms each, so the scan gets 45 s of device clock before the
        // AssertionError.
        repeat(100) {
            if (done()) return
            App.fix()
            shadowOf(camera).invokePreviewCallback(frame(faces))
            // The sleep passes 30 ms of real time, while idleFor advances only the main looper's
            // clock.
            Thread.sleep(30)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450))
        }
        throw AssertionError("The scan did not get there")
    }

    /** Plays the identity page's answer to the frame the panel handed it. */
    private fun identify(app: ActivityController<MainActivity>, descriptor: List<Double>) {
        val identity = identity(app)
        // The token is the text between verifyCameraFrame(" and the next quote.
        val token = shadowOf(identity).lastEvaluatedJavascript.substringAfter("verifyCameraFrame(\"").substringBefore('"')
        (shadowOf(identity).getJavascriptInterface("Identity") as NativeFacePanel.IdentityBridge).result(token, JSONArray(descriptor).toString(), "ok")
        // Running an empty script replaces the last evaluated script, so identityAsked stays false
        // until the panel asks again.
        identity.evaluateJavascript("", null)
    }

    /**
     * Takes the first 128 values, and getDouble throws if the template holds fewer.
     */
    private fun template() = user.getJSONArray("template").let { t -> List(128) { t.getDouble(it) } }

    /**
     * orEmpty covers the case where the identity page has run no script yet.
     */
    private fun identityAsked(app: ActivityController<MainActivity>) =
        shadowOf(identity(app)).lastEvaluatedJavascript.orEmpty().startsWith("window.verifyCameraFrame(")

    private fun answered(app: ActivityController<MainActivity>) = shadowOf(App.web(app)).lastEvaluatedJavascript.startsWith("window.onNativeFaceScan")

    @Test fun faceScanEndsInASignedProof() {
        val (app, camera) = scanning()
        frames(camera, 1) { identityAsked(app) }
        // Adding 0.02 to each of the 128 values gives a distance of sqrt(128 × 0.0004) ≈ 0.226,
        // under the 0.520 limit the refusal message quotes.
        identify(app, template().map { it + 0.02 })
        Host.runUntil("the proof") { App.fix(); answered(app) }
        val proof = App.answer(app, "onNativeFaceScan")
        assertEquals(true, proof.get("ok"))
        val payload = JSONObject(proof.getString("payload"))
        assertEquals("in", payload.getString("type"))
        // Drops the PEM header and footer lines and joins the base64 body into one string.
        val pem = user.getString("device_key").lines().filter { !it.startsWith("-----") }.joinToString("")
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(pem, Base64.DEFAULT)))
        // The signature is checked over the payload string's bytes exactly as the answer carries
        // them.
        assertTrue(Signature.getInstance("SHA256withECDSA").run {
            initVerify(key); update(proof.getString("payload").toByteArray()); verify(Base64.decode(proof.getString("signature"), Base64.DEFAULT))
        })
    }

    @Test fun faceScanRefusals() {
        var (app, camera) = scanning()
        // Each frame that passes liveness is told apart from the template until the scan gives up.
        frames(camera, 1) { answered(app).also { if (!it && identityAsked(app)) identify(app, template().map { it + 0.1 }) } }
        assertTrue(App.answer(app, "onNativeFaceScan").getString("error").startsWith("Wajah belum cocok profil (jarak 1.131; batas 0.520)"))

        scanning().let { app = it.first; camera = it.second }
        // Two bright squares in each frame give the single-face error instead of an identity
        // check.
        frames(camera, 2) { answered(app) }
        assertEquals("Pastikan hanya satu wajah berada di depan kamera.", App.answer(app, "onNativeFaceScan").getString("error"))

        scanning().let { app = it.first; camera = it.second }
        app.get().onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        // The answers are compared as text, so the answer must hold exactly ok and error, in that
        // order.
        assertEquals(JSONObject().put("ok", false).put("error", "Scan dibatalkan.").toString(), App.answer(app, "onNativeFaceScan").toString())

        // A phone bound to another key is refused; where the portal lets the user manage devices, the page is asked to scan again.
        App.serving({ it.getJSONArray("users").getJSONObject(0).put("device_key", "-----BEGIN PUBLIC KEY-----").put("can_manage_device", true) }) {
            // While served, the device_key is only a PEM header line and can_manage_device is
            // true.
            app = panel()
            Host.runUntil("the scan asked again") { App.fix(); shadowOf(App.web(app)).lastEvaluatedJavascript.contains("window.doScan()") }
        }
    }
}
