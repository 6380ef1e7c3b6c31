/*
 * Runs an inline face-scan check inside a host activity. It builds a camera preview with a hidden
 * WebView that serves only local assets, and loads two native face engines on a single worker
 * thread. Once engines, page script, preview surface, foreground state and permissions are all
 * ready, it checks location and fetches a server session. Frames are throttled, checked for one
 * steady face, scored for liveness, and passed to the page script, which returns a 128-value
 * descriptor that is compared with the session template. A match leads to a fresh location fix and
 * a signed evidence payload for `complete`. Every stop path sets `ended` under `evidenceLock`, so
 * late worker, camera, location and script callbacks do nothing.
 */
package com.talvolor.group

import android.Manifest
import android.annotation.SuppressLint
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.graphics.drawable.GradientDrawable
import android.hardware.Camera
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.view.Gravity
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.webkit.WebViewAssetLoader
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.mv.engine.FaceBox
import com.mv.engine.FaceDetector
import com.mv.engine.Live
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Wraps the host as its own Context for the views it builds, and receives the preview surface
 * callbacks. `complete` receives either the signed evidence JSON with a null message, or a null
 * result with a message and a retry flag.
 */
class NativeFacePanel(
    private val host: MainActivity,
    private val type: String,
    private val cookie: String,
    private val csrf: String,
    private val complete: (String?, String?, Boolean) -> Unit,
) : ContextWrapper(host), SurfaceHolder.Callback {
    /**
     * `handler` runs UI and state changes on the main thread. `worker` serializes engine loading,
     * detection, network and signing, so native engine calls never overlap, including the engine
     * cleanup queued by `destroy`.
     */
    private val handler = Handler(Looper.getMainLooper()); private val worker = Executors.newSingleThreadExecutor()
    private lateinit var preview: SurfaceView; private lateinit var previewFrame: FaceScanPreview; private lateinit var status: TextView; private lateinit var identity: WebView; private lateinit var progressBar: ProgressBar; private var retryButton: Button? = null
    /**
     * `maybePrepare` combines these readiness flags, and it proceeds only when all of them are
     * true.
     */
    private var detector: FaceDetector? = null; private var live: Live? = null; private var engineReady = false; private var identityReady = false; private var surfaceReady = false
    /**
     * `startedAt` is the elapsedRealtime when the session response arrived. `serverStartMs` is the
     * server clock at that moment. `template` holds the 128 reference values, and `scanBudgetMs`
     * is how long scanning may last.
     */
    private var session: JSONObject? = null; private var template = FloatArray(0); private var startedAt = 0L; private var serverStartMs = 0L; private var scanBudgetMs = 0L
    /**
     * `orientation` is the EXIF-style code passed to the engines. The 640x480 defaults are
     * replaced by the chosen preview size in `openCamera`.
     */
    private var camera: Camera? = null; private var orientation = 1; private var width = 640; private var height = 480; private var rotationDegrees = 0
    private var scanning = false; private var disposed = false; private var cancellation: CancellationTokenSource? = null
    /**
     * `busy` keeps it to one frame in analysis at a time. It is set in `onFrame` and cleared on
     * the main thread once that frame's outcome is known. `pendingToken` links an asynchronous
     * script result to the frame that produced it.
     */
    private val policy = LivenessPolicy(); private val recovery = IdentityFrameRecovery(); private val frameGate = ScanFrameGate(); private var lastFrameAt = 0L; @Volatile private var busy = false; private var preparing = false; private var foreground = false; private var pendingToken: String? = null
    private var pendingFrameTime = 0L
    /**
     * `ended` is volatile because worker tasks read it, and it is written under `evidenceLock`, so
     * stopping and signing cannot interleave.
     */
    private var pendingScore = 0f; private var pendingHash = ""; @Volatile private var ended = false; private val evidenceLock = Object(); private var previousFace: FaceBox? = null
    private val windowManager: WindowManager get() = host.windowManager
    /**
     * Posted by `openCamera` with the remaining session budget. Like every other posted timer, it
     * is cleared when `fail` or success runs `removeCallbacksAndMessages`.
     */
    private val deadline = Runnable { fail("Waktu scan habis. Silakan ulangi.") }
    /**
     * Posted when a frame is handed to the script, and removed once its matching result arrives.
     */
    private val identityDeadline = Runnable { fail("Pengenalan wajah terlalu lama. Silakan ulangi.") }

    /**
     * Truncates the result, for example dp(18) at density 2.75 gives 49.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * Builds the views and starts three independent readiness paths: the WebView page, the native
     * engine load and the preview surface. Each path ends in `maybePrepare`, which waits for the
     * last of them.
     */
    fun createView(): View {
        val root = FrameLayout(this).apply {
            background = GradientDrawable().also { it.setColor(Color.rgb(20, 25, 22)); it.cornerRadius = dp(18).toFloat() }
            clipToOutline = true
        }
        // Registering this panel as the holder callback makes `surfaceCreated` and
        // `surfaceDestroyed` drive `surfaceReady`.
        previewFrame = FaceScanPreview(this).also { frame ->
            preview = frame.surface.also { it.holder.addCallback(this) }
            root.addView(frame, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
        root.addView(TextView(this).apply {
            text = "●  FACE SCAN"; textSize = 9f; setTextColor(Color.WHITE); gravity = Gravity.CENTER
            setPadding(dp(10), dp(8), dp(10), dp(8))
            background = GradientDrawable().also { it.setColor(Color.argb(185, 35, 50, 42)); it.cornerRadius = dp(18).toFloat() }
        }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START).apply {
            leftMargin = dp(12); topMargin = dp(12)
        })
        root.addView(TextView(this).apply {
            text = "KAMERA DEPAN"; textSize = 9f; setTextColor(Color.WHITE); gravity = Gravity.CENTER_VERTICAL
            setPadding(0, 0, 0, 0); background = null
        }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END).apply {
            rightMargin = dp(12); topMargin = dp(16)
        })
        // The bar is invisible and only 1x1 px. Visible progress comes from `previewFrame` through
        // `setScanProgress`.
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100; progress = 0; visibility = View.INVISIBLE
        }
        root.addView(progressBar, FrameLayout.LayoutParams(1, 1))
        status = TextView(this).apply {
            text = "Menyiapkan kamera…"; textSize = 12f; gravity = Gravity.CENTER; setTextColor(Color.WHITE)
            setPadding(dp(12), dp(8), dp(12), dp(8)); maxLines = 2
            background = GradientDrawable().also { it.setColor(Color.argb(155, 12, 18, 14)); it.cornerRadius = dp(13).toFloat() }
        }
        root.addView(status, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply {
            leftMargin = dp(18); rightMargin = dp(18); bottomMargin = dp(18)
        })
        retryButton = Button(this).apply { visibility = View.GONE }
        // The WebView is 1x1 px. It is attached so its script can run, not to be seen.
        identity = WebView(this).also { root.addView(it, FrameLayout.LayoutParams(1, 1)) }; identity.settings.apply {
            javaScriptEnabled = true; domStorageEnabled = false; allowFileAccess = false; allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW; setSupportMultipleWindows(false); cacheMode = WebSettings.LOAD_NO_CACHE
        }
        // Maps `/assets/` on the asset-loader host to the app's bundled assets.
        val loader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()
        identity.webViewClient = object : WebViewClient() {
            // Serves only https requests to the asset host under `/assets/identity/`. Any other
            // request, or a null request, gets the empty 403 from `blocked()`.
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?) = request?.url?.let { uri ->
                if (uri.scheme == "https" && uri.host == "appassets.androidplatform.net" && (uri.path ?: "").startsWith("/assets/identity/")) loader.shouldInterceptRequest(uri)
                else blocked()
            } ?: blocked()

            // Returning true cancels every navigation, so the page never leaves the loaded
            // identity page.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?) = true
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Only main-frame load errors end the scan. Errors on sub-resources are ignored
                // here.
                if (request?.isForMainFrame == true) fail("Verifikasi kamera belum siap. Silakan coba lagi.")
            }
        }
        // The page calls `ready`, `failed` and `result` on this name.
        identity.addJavascriptInterface(IdentityBridge(), "Identity")
        identity.loadUrl("https://appassets.androidplatform.net/assets/identity/index.html")
        // This watchdog fires only if preparation has not started within 45 s. After that, the
        // GPS, session and scan timers take over.
        handler.postDelayed({ if (!preparing && !scanning && !ended) fail("Persiapan wajah terlalu lama.") }, 45_000)
        // The engine fields are assigned before `loadModel`, so `destroy` can still free them when
        // loading fails. A nonzero return from either load is treated as failure.
        worker.execute {
            try {
                val faceDetector = FaceDetector(); detector = faceDetector
                val faceLive = Live(); live = faceLive
                if (faceDetector.loadModel(assets) != 0 || faceLive.loadModel(assets) != 0) throw IllegalStateException("Native face engine unavailable")
                handler.post { if (!ended) { engineReady = true; maybePrepare() } }
            } catch (_: Throwable) { fail("Kamera belum siap. Silakan coba lagi.") }
        }
        // `maybePrepare` will not start without both permissions, so preparation waits for
        // `permissionsChanged` or `resume` after this request.
        if (!hasPermissions()) host.requestInlineFacePermissions()
        return root
    }

    /**
     * An empty 403 response, used by the request filter for every URL it rejects.
     */
    private fun blocked() = WebResourceResponse("text/plain", "utf-8", 403, "Forbidden", emptyMap(), "".byteInputStream())
    /**
     * The camera permission and fine location are both required. Coarse location alone does not
     * count.
     */
    private fun hasPermissions() = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    override fun surfaceCreated(holder: SurfaceHolder) { surfaceReady = true; maybePrepare() }
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
    /**
     * Losing the surface mid-scan ends the attempt. Before scanning starts, it only clears
     * readiness.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) { surfaceReady = false; if (scanning) fail("Kamera ditutup. Ulangi scan.") }

    /**
     * Called from every readiness path. `preparing` stays true after the first pass, so the
     * session is requested at most once per panel.
     */
    private fun maybePrepare() {
        if (ended || !foreground || preparing || !engineReady || !identityReady || !surfaceReady || !hasPermissions()) return
        preparing = true; status.text = "Memeriksa lokasi dan sesi…"
        // The session request starts only after a location fix passes the checks in
        // `currentLocation`. The network call then runs on the worker.
        currentLocation { location ->
            worker.execute {
                try {
                    val requestStarted = SystemClock.elapsedRealtime()
                    val next = fetchSession()
                    val received = SystemClock.elapsedRealtime()
                    // A session round trip over 5 s is rejected, even though the socket timeouts
                    // allow 8 s.
                    if (received - requestStarted > 5000L) throw IllegalStateException("Koneksi terlalu lambat. Ulangi scan.")
                    val rawTemplate = next.getJSONArray("template")
                    // The template must have exactly 128 values, the same length the descriptor
                    // check expects.
                    if (rawTemplate.length() != 128) throw IllegalStateException("Template wajah tidak valid.")
                    val candidate = FloatArray(128) { rawTemplate.getDouble(it).toFloat() }
                    if (!LivenessPolicy.matches(candidate, candidate)) throw IllegalStateException("Template wajah tidak valid.")
                    // State is rechecked on the main thread because the panel may have paused,
                    // lost its surface or ended during the request.
                    handler.post { if (!ended && foreground && surfaceReady) {
                        session = next; template = candidate; startedAt = received
                        // `server_time` is in seconds. It is multiplied to milliseconds so it can
                        // be combined with elapsedRealtime differences in `finishProof`.
                        serverStartMs = next.getLong("server_time") * 1000
                        // The budget comes from the server's session lifetime less the measured
                        // round trip. Anything under 8 s ends the attempt instead of opening the
                        // camera.
                        scanBudgetMs = LivenessPolicy.remainingScanMs(next.getLong("expires_at") - next.getLong("server_time"), received - requestStarted)
                        if (scanBudgetMs < 8000L) fail("Sesi terlalu singkat. Ulangi scan.") else openCamera()
                    } else if (!ended) fail("Scan dibatalkan. Buka ulang kamera.") }
                } catch (error: Exception) { fail(error.message ?: "Sesi server gagal dibuat.", (error as? DeviceBindingMismatch)?.canManage == true) }
            }
        }
    }

    /**
     * Blocking network call, so it runs on the worker only. It returns the parsed session or
     * throws with a message meant to be shown to the user.
     */
    private fun fetchSession(): JSONObject {
        val url = URL("${"https://attendance.example/".trimEnd('/')}/absensi/api/native_session.php")
        val connection = url.openConnection() as HttpURLConnection
        try {
            return connection.run {
                // The 8 s timeouts cap a stalled connection. `maybePrepare` applies its stricter 5
                // s limit afterwards.
                requestMethod = "POST"; connectTimeout = 8000; readTimeout = 8000
                // With redirects off, a 3xx response reads the error stream. If that stream is
                // null or not JSON, the parse below throws the session-expired message.
                instanceFollowRedirects = false; doOutput = true; setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Cookie", cookie); setRequestProperty("X-Kanaka-CSRF", csrf); setRequestProperty("User-Agent", "FaceScanNative/${BuildConfig.VERSION_NAME}")
                // The request carries the scan type, the device public key and the app version
                // code, alongside the cookie and CSRF header.
                val body = JSONObject().put("type", type).put("public_key", NativeDeviceKey.publicPem()).put("version_code", BuildConfig.VERSION_CODE).toString()
                outputStream.use { it.write(body.toByteArray()) }
                val code = responseCode
                val raw = (if (code in 200..299) inputStream else errorStream)?.bufferedReader()?.use { it.readText() }
                (try { JSONObject(raw ?: "") } catch (_: Exception) { throw IllegalStateException("Sesi login habis atau server belum diperbarui.") }).also { json ->
                    if (code != 200 || !json.optBoolean("ok")) {
                        val message = json.optString("error", "Sesi verifikasi gagal.")
                        // A binding mismatch is recognized by its error code or by its message
                        // prefix. It carries `can_manage_device` through to `fail` as the retry
                        // flag.
                        if (json.optString("error_code") == "DEVICE_BINDING_MISMATCH" || message.startsWith("Perangkat berbeda.")) {
                            throw DeviceBindingMismatch(message, json.optBoolean("can_manage_device", false))
                        }
                        throw IllegalStateException(message)
                    }
                    // The server's model id must equal the one written into the evidence in
                    // `finishProof`.
                    if (json.getString("model") != "minivision-83329c97") throw IllegalStateException("Versi model server berbeda.")
                }
            }
        } finally {
            // Runs even when parsing or a status check throws.
            connection.disconnect()
        }
    }

    /**
     * Lets `maybePrepare` pass the server's `can_manage_device` value to `fail` as `retry`.
     */
    private class DeviceBindingMismatch(message: String, val canManage: Boolean) : IllegalStateException(message)

    /**
     * Runs on the main thread, so Camera callbacks, including the preview frames sent to
     * `onFrame`, arrive on the main looper.
     */
    private fun openCamera() {
        if (ended || !foreground || !surfaceReady) return fail("Kamera tidak aktif. Ulangi scan.")
        try {
            // Takes the first front-facing camera. If there is none, it throws, which ends the
            // attempt through the catch.
            val info = Camera.CameraInfo(); val id = (0 until Camera.getNumberOfCameras()).firstOrNull {
                Camera.getCameraInfo(it, info)
                info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
            } ?: throw IllegalStateException("Kamera depan tidak tersedia.")
            Camera.getCameraInfo(id, info); val opened = Camera.open(id); camera = opened
            val params = opened.parameters
            // Keeps sizes with even sides and a width of at most 1280, then picks the one closest
            // to 640x480 by summed difference. For example, 720x480 costs 80 and 640x360 costs
            // 120, so 720x480 wins.
            val size = params.supportedPreviewSizes.filter { it.width % 2 == 0 && it.height % 2 == 0 && it.width <= 1280 }
                .minByOrNull { kotlin.math.abs(it.width - 640) + kotlin.math.abs(it.height - 480) } ?: throw IllegalStateException("Ukuran kamera tidak didukung.")
            width = size.width; height = size.height; params.setPreviewSize(width, height)
            // NV21 is the layout both the native engines and `YuvImage` are given in `onFrame` and
            // `cameraImages`.
            params.previewFormat = ImageFormat.NV21
            if (params.supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) == true) params.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
            if (params.supportedWhiteBalance?.contains(Camera.Parameters.WHITE_BALANCE_AUTO) == true) params.whiteBalance = Camera.Parameters.WHITE_BALANCE_AUTO
            opened.parameters = params
            val display = windowManager.defaultDisplay.rotation
            val degrees = when (display) { Surface.ROTATION_90 -> 90; Surface.ROTATION_180 -> 180; Surface.ROTATION_270 -> 270; else -> 0 }
            // Frame rotation as an EXIF orientation code for the native engine.
            rotationDegrees = (info.orientation + degrees) % 360; orientation = when (rotationDegrees) { 90 -> 6; 180 -> 3; 270 -> 8; else -> 1 }
            // For example, a sensor orientation of 270 on a ROTATION_0 display gives
            // rotationDegrees 270, engine code 8 and a display orientation of 90.
            opened.setDisplayOrientation((360 - rotationDegrees) % 360)
            // Sides are swapped for 90 and 270, so a 640x480 frame is shown as 480x640.
            previewFrame.frameSize(if (rotationDegrees % 180 == 0) width else height, if (rotationDegrees % 180 == 0) height else width)
            opened.setPreviewDisplay(preview.holder); opened.setPreviewCallback { bytes, _ -> onFrame(bytes) }
            scanning = true; status.text = "Hadapkan wajah ke kamera. Tidak perlu menoleh."
            // The timer gets the session budget minus the time already spent since the response
            // arrived, with a floor of 1 ms. For example, a 20000 ms budget with 1500 ms gone
            // schedules 18500 ms.
            handler.postDelayed(deadline, (scanBudgetMs - (SystemClock.elapsedRealtime() - startedAt)).coerceAtLeast(1))
            // The gate's start time is set just before frames begin to arrive.
            frameGate.beginPreview(SystemClock.elapsedRealtime())
            opened.startPreview()
        } catch (error: Exception) { fail(error.message ?: "Kamera tidak dapat dibuka.") }
    }

    /**
     * Runs for every preview frame, but hands at most one frame at a time to the worker, and then
     * only when the gate allows it.
     */
    private fun onFrame(bytes: ByteArray?) {
        val now = SystemClock.elapsedRealtime(); if (ended || !scanning || bytes == null) return
        val analyze = frameGate.readyForAnalysis(now)
        // At most one analysis per 400 ms, and none while one is in flight. The frame is copied,
        // so the worker has its own array.
        if (!analyze || busy || now - lastFrameAt < 400) return; lastFrameAt = now; busy = true; val frame = bytes.copyOf()
        worker.execute {
            try {
                if (ended) return@execute
                // Face boxes are compared below against rotated frame sides, so coordinates are
                // taken to be in upright space.
                val faces = detector!!.detect(frame, width, height, orientation)
                // A second face ends the attempt outright. No face, by contrast, only resets
                // tracking.
                if (faces.size > 1) {
                    return@execute fail("Pastikan hanya satu wajah berada di depan kamera.")
                }
                if (faces.isEmpty()) {
                    return@execute resetTracking("Posisikan wajah di dalam bingkai dan pastikan cahaya cukup.")
                }
                val face = faces[0]; val sourceWidth = if (rotationDegrees % 180 == 0) width else height
                val sourceHeight = if (rotationDegrees % 180 == 0) height else width
                // The face must sit fully inside the frame and span at least 18% of each side. In
                // a 480x640 upright frame, that means at least 86.4 px wide and 115.2 px tall.
                if (face.left < 0 || face.top < 0 || face.right >= sourceWidth || face.bottom >= sourceHeight ||
                    face.right - face.left < sourceWidth * .18 || face.bottom - face.top < sourceHeight * .18) {
                    return@execute resetTracking("Dekatkan wajah dan posisikan di tengah.")
                }
                // The first face of a track is accepted as is. After that, each face must overlap
                // the previous one by more than half (see `sameTrack`).
                val continuous = previousFace?.let { sameTrack(it, face) } ?: true
                if (previousFace != null && !continuous) return@execute resetTracking("Wajah berubah. Posisikan kembali di tengah.")
                // This liveness score feeds both the frame gate and the policy.
                val score = live!!.detect(frame, width, height, orientation, face)
                when (frameGate.inspectScore(score, now)) {
                    ScanFrameGate.Score.REJECT ->
                        return@execute fail("Keaslian wajah belum terverifikasi. Gunakan wajah langsung, hindari cahaya dari belakang, lalu coba lagi.")
                    ScanFrameGate.Score.WAIT -> {
                        handler.post {
                            if (ended) return@post
                            // WAIT clears policy progress but keeps `previousFace`, and it frees
                            // `busy` so later frames are analyzed.
                            policy.reset()
                            setScanProgress(0)
                            busy = false
                            status.text = "Tahan wajah tetap di tengah dan pastikan pencahayaan cukup…"
                        }
                        return@execute
                    }
                    ScanFrameGate.Score.ACCEPT -> Unit
                }
                // Only frames accepted by the gate become the reference for the next continuity
                // check.
                previousFace = face
                val passed = policy.accept(score, now)
                // Progress is the smaller of frame count over 8 and elapsed time over 3000 ms,
                // capped at 99. For example, 4 frames after 2400 ms gives min(50, 80) = 50.
                val progress = minOf(99, minOf(
                    policy.count * 100 / 8,
                    if (policy.started > 0) ((now - policy.started) * 100 / 3000).toInt() else 0,
                ))
                // When the policy passes, `busy` stays true, so no more frames are analyzed until
                // the script result or `resetTracking` clears it.
                if (!passed) {
                    handler.post {
                        if (!ended) {
                            setScanProgress(progress)
                            status.text = "Tetap lihat kamera • $progress%"
                            busy = false
                        }
                    }
                    return@execute
                }
                val images = cameraImages(frame, face)
                // The hex SHA-256 of the full upright JPEG is kept as `pendingHash` and later
                // signed as `frame_hash`.
                val frameHash = MessageDigest.getInstance("SHA-256").digest(images.first)
                    .joinToString("") { "%02x".format(it) }
                // A fresh token for each handed-off frame. Results carrying any other token are
                // ignored in `IdentityBridge.result`.
                val token = UUID.randomUUID().toString()
                handler.post { if (!ended) {
                    pendingToken = token
                    pendingHash = frameHash
                    pendingScore = score
                    pendingFrameTime = now
                    setScanProgress(100)
                    status.text = "Mencocokkan wajah…"
                    // The script has 14 s to answer before the attempt fails.
                    handler.postDelayed(identityDeadline, 14_000L)
                    val uri = "data:image/jpeg;base64," + Base64.encodeToString(images.first, Base64.NO_WRAP)
                    val cropUri = "data:image/jpeg;base64," + Base64.encodeToString(images.second, Base64.NO_WRAP)
                    // `JSONObject.quote` turns each argument into a quoted string literal for the
                    // script call.
                    identity.evaluateJavascript("window.verifyCameraFrame(${JSONObject.quote(token)},${JSONObject.quote(uri)},${JSONObject.quote(cropUri)})", null)
                }}
            } catch (_: Throwable) { fail("Pemeriksaan kamera gagal. Silakan ulangi.") }
        }
    }

    /**
     * Intersection over union above 0.5. For example, 100-px squares offset by 20 px on both axes
     * give 6400 / 13600 ≈ 0.47, which is not the same track.
     */
    private fun sameTrack(previous: FaceBox, next: FaceBox): Boolean {
        val intersection = (minOf(previous.right, next.right) - maxOf(previous.left, next.left)).coerceAtLeast(0) *
            (minOf(previous.bottom, next.bottom) - maxOf(previous.top, next.top)).coerceAtLeast(0)
        // Areas are floored at 1, so degenerate boxes cannot make the union zero.
        val previousArea = ((previous.right - previous.left) * (previous.bottom - previous.top)).coerceAtLeast(1)
        val nextArea = ((next.right - next.left) * (next.bottom - next.top)).coerceAtLeast(1)
        return intersection.toDouble() / (previousArea + nextArea - intersection) > 0.5
    }

    private fun setScanProgress(progress: Int) {
        progressBar.progress = progress
        previewFrame.progress(progress)
    }

    /**
     * Posted to the main thread. It clears progress, continuity and any pending token, so a late
     * result for the dropped frame is ignored. When `recovery` reports STOP, it fails with
     * `terminalMessage` instead of showing `message`.
     */
    private fun resetTracking(message: String, terminalMessage: String = "Wajah belum terbaca. Hadapkan wajah ke kamera dengan cahaya merata, lalu coba lagi.") {
        handler.post {
            if (ended) return@post
            policy.reset(); previousFace = null; pendingToken = null; busy = false; setScanProgress(0)
            if (recovery.missed(SystemClock.elapsedRealtime()) == IdentityFrameRecovery.Action.STOP) fail(terminalMessage)
            else status.text = message
        }
    }

    /**
     * Returns JPEGs, at quality 82, of the full upright frame and of the face crop. Rotation is
     * applied before cropping so the crop uses the same upright coordinates as the face box.
     */
    private fun cameraImages(frame: ByteArray, face: FaceBox): Pair<ByteArray, ByteArray> {
        val buffer = ByteArrayOutputStream()
        YuvImage(frame, ImageFormat.NV21, width, height, null).compressToJpeg(Rect(0, 0, width, height), 82, buffer)
        // A failed decode throws, and `onFrame` turns that into a failure.
        val source = BitmapFactory.decodeByteArray(buffer.toByteArray(), 0, buffer.size()) ?: throw IllegalStateException()
        val upright = Bitmap.createBitmap(source, 0, 0, source.width, source.height, Matrix().apply { postRotate(rotationDegrees.toFloat()) }, true)
        val crop = ScanGeometry.identityCrop(upright.width, upright.height, face.left, face.top, face.right, face.bottom)
        val cropped = Bitmap.createBitmap(upright, crop.left, crop.top, crop.right - crop.left, crop.bottom - crop.top)
        fun jpeg(value: Bitmap) = ByteArrayOutputStream().also { value.compress(Bitmap.CompressFormat.JPEG, 82, it) }.toByteArray()
        // `createBitmap` may return the same instance it was given, so each bitmap is recycled
        // only when it is a distinct object.
        return try { jpeg(upright) to jpeg(cropped) } finally {
            if (cropped !== upright && cropped !== source) cropped.recycle()
            if (upright !== source) upright.recycle()
            source.recycle()
        }
    }

    @SuppressLint("MissingPermission")
    private fun currentLocation(callback: (Location) -> Unit) {
        if (!hasPermissions()) return fail("Izin lokasi presisi diperlukan.")
        val token = CancellationTokenSource(); cancellation = token
        // After 8 s, this request is cancelled and fails, but only if it is still the current one.
        handler.postDelayed({ if (cancellation === token && !ended) { token.cancel(); cancellation = null; fail("GPS terlalu lama. Coba di tempat terbuka.") } }, 8000L)
        LocationServices.getFusedLocationProviderClient(this)
            .getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, token.token)
            .addOnSuccessListener { location ->
                if (ended || cancellation !== token) return@addOnSuccessListener
                cancellation = null
                // Uses `isMock` on API 31 and later, and the older mock-provider flag below that.
                val mock = location != null && if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) location.isMock else location.isFromMockProvider
                // Age in ms from the fix's elapsed-realtime stamp. A null location gets
                // Long.MAX_VALUE so it fails the range check.
                val age = location?.let { (SystemClock.elapsedRealtimeNanos() - it.elapsedRealtimeNanos) / 1_000_000 } ?: Long.MAX_VALUE
                // Accepts a non-mock fix with accuracy above 0 and at most 80 m, no older than 15
                // s. For example, 35 m at 3 s passes, and 120 m fails.
                if (location != null && !mock && location.hasAccuracy() && !(location.accuracy <= 0f) &&
                    !(location.accuracy > 80f) && age in 0L..15_000L
                ) callback(location)
                else fail("GPS tidak valid, kurang akurat, atau lokasi palsu terdeteksi.")
            }.addOnFailureListener { if (!ended) fail("Lokasi tidak dapat diperiksa.") }
    }

    /**
     * Runs on the main thread after a descriptor matches the template. It gathers evidence, signs
     * it on the worker, and finishes through `complete`.
     */
    private fun finishProof(descriptor: FloatArray, frameHash: String) {
        status.text = "Mengamankan hasil verifikasi…"
        // Moves the frame time onto the server clock. For example, server_time 1,000,000 s and a
        // frame 6200 ms after `startedAt` give 1,000,006,200 ms.
        val captureTs = serverStartMs + (pendingFrameTime - startedAt)
        // Takes a second location fix, so the evidence carries a position from the end of the
        // scan.
        currentLocation { location ->
            if (ended) return@currentLocation
            val challenge = session ?: return@currentLocation
            // `mock` is written as false because `currentLocation` passes only non-mock fixes to
            // this callback.
            val evidence = JSONObject()
                .put("v", 1).put("nonce", challenge.getString("nonce")).put("type", type).put("key_id", challenge.getString("key_id"))
                .put("frame_count", policy.count).put("elapsed_ms", pendingFrameTime - policy.started).put("score_min", policy.scoreMin.toDouble()).put("score_mean", policy.scoreMean)
                .put("model", "minivision-83329c97").put("capture_ts", captureTs).put("lat", location.latitude).put("lng", location.longitude)
                .put("accuracy_m", location.accuracy.toDouble()).put("mock", false)
            // The signature is made over this exact string, and the string is sent as `payload`.
            val payload = evidence.put("descriptor", JSONArray(descriptor.map { it.toDouble() })).put("frame_hash", frameHash).toString()
            worker.execute {
                try {
                    // Signing happens under the same lock that stop paths use to set `ended`, so
                    // once any of them has run, no signature is produced.
                    val signature = synchronized(evidenceLock) {
                        if (ended || !foreground) return@execute
                        NativeDeviceKey.sign(payload)
                    }
                    val raw = JSONObject().put("ok", true).put("payload", payload).put("signature", signature)
                    handler.post { if (!ended) {
                        // `ended` is set before `complete` so later `fail` calls return at once.
                        // Removing callbacks clears the pending timers.
                        ended = true
                        handler.removeCallbacksAndMessages(null); complete(raw.toString(), null, false)
                    } }
                } catch (_: Exception) { fail("Hasil scan tidak dapat ditandatangani.") }
            }
        }
    }

    /**
     * The frame callback is detached first, so no frame reaches `onFrame` during release. Camera
     * errors are swallowed and the field is cleared in every case.
     */
    private fun stopCamera() { try { camera?.setPreviewCallback(null); camera?.stopPreview(); camera?.release() } catch (_: Exception) { }; camera = null }
    /**
     * Unlike `fail`, this sets `ended` even if it is already set, and calls `complete` directly
     * without changing the status text.
     */
    private fun closeCancelled(message: String, retry: Boolean = false) {
        // Unlike `fail`, this tears down on the calling thread.
        synchronized(evidenceLock) { ended = true }
        scanning = false
        pendingToken = null
        handler.removeCallbacksAndMessages(null)
        cancellation?.cancel()
        stopCamera()
        complete(null, message, retry)
    }

    /**
     * Callable from any thread. The first caller sets `ended` under the lock, so later calls
     * return and in-flight worker tasks stop. The teardown and the `complete` call are then posted
     * to the main thread.
     */
    private fun fail(message: String, retry: Boolean = false) {
        synchronized(evidenceLock) {
            if (ended) return
            ended = true
        }
        handler.post {
            scanning = false
            preparing = false
            pendingToken = null
            handler.removeCallbacksAndMessages(null)
            cancellation?.cancel()
            cancellation = null
            policy.reset()
            setScanProgress(0)
            stopCamera()
            // `fail` can run before `createView` has set `status`, for example from
            // `permissionsChanged`.
            if (::status.isInitialized) {
                status.text = message
                status.setTextColor(Color.rgb(255, 187, 146))
            }
            complete(null, message, retry)
        }
    }

    /**
     * Meant to be called after a permission result. Without both permissions, the attempt ends.
     */
    fun permissionsChanged() {
        if (hasPermissions()) maybePrepare()
        else fail("Izin kamera dan lokasi presisi diperlukan.")
    }

    /**
     * `maybePrepare` runs only once `createView` has built the views.
     */
    fun resume() {
        foreground = true
        if (::status.isInitialized) maybePrepare()
    }

    /**
     * An attempt that is preparing, scanning or holding a session ends when the app leaves the
     * foreground. Before that point, this only clears `foreground`, and a later `resume`
     * continues.
     */
    fun pause() {
        foreground = false
        if (preparing || scanning || session != null) {
            fail("Scan dibatalkan karena aplikasi tidak aktif. Ulangi scan.")
        }
    }

    fun cancel(message: String = "Scan dibatalkan.") = closeCancelled(message)

    /**
     * Idempotent through `disposed`. Native engines are freed on the worker after any task already
     * queued. `shutdown` lets queued tasks finish and does not call `complete`.
     */
    override fun destroy() {
        if (disposed) return
        disposed = true
        synchronized(evidenceLock) { ended = true }
        handler.removeCallbacksAndMessages(null)
        cancellation?.cancel()
        stopCamera()
        if (::identity.isInitialized) {
            identity.removeJavascriptInterface("Identity")
            identity.stopLoading()
            identity.destroy()
        }
        worker.execute {
            try {
                detector?.destroy()
                live?.destroy()
            } catch (_: Throwable) {
                // Native cleanup failures are ignored.
            }
        }
        worker.shutdown()
    }

    /**
     * WebView invokes these methods on its own thread, so each one posts to the main handler or
     * calls `fail`, which handles any thread.
     */
    inner class IdentityBridge {
        @JavascriptInterface fun ready() { handler.post { if (!ended) { identityReady = true; maybePrepare() } } }
        @JavascriptInterface fun failed(message: String) = fail(message)
        @JavascriptInterface fun result(token: String, descriptorJson: String, reason: String) {
            handler.post {
                // Results for a frame that is no longer pending (reset, timed out or replaced) are
                // dropped.
                if (ended || pendingToken != token) return@post
                handler.removeCallbacks(identityDeadline); pendingToken = null
                try {
                    // Malformed descriptor JSON throws and ends the attempt, whatever `reason`
                    // says.
                    val array = JSONArray(descriptorJson)
                    if (reason == "multiple_faces") throw IllegalStateException("Pastikan hanya satu wajah berada di depan kamera.")
                    if (reason == "image_error") throw IllegalStateException("Frame kamera gagal dibaca (ID-CAM-01). Silakan ulangi.")
                    if (reason == "inference_error") throw IllegalStateException("Mesin pengenalan wajah gagal (ID-ENGINE-02). Silakan ulangi.")
                    // `no_face` with an empty array is treated as recoverable and counts as a miss
                    // in `recovery`.
                    if (reason == "no_face" && array.length() == 0) return@post resetTracking("Sedang menyesuaikan wajah… Tatap kamera dan gunakan cahaya merata.")
                    if (reason != "ok" || array.length() != 128) throw IllegalStateException("Data pengenalan wajah tidak valid. Silakan ulangi.")
                    val descriptor = FloatArray(128) { array.getDouble(it).toFloat() }
                    // A distance of at most 0.52 is a match. For example, 0.48 passes, while 0.60
                    // resets tracking and, once recovery stops, shows "0.600" in the terminal
                    // message.
                    val distance = LivenessPolicy.distance(descriptor, template)
                    if (distance.isInfinite() || distance.isNaN()) {
                        throw IllegalStateException("Data wajah tidak valid (ID-DATA-03).")
                    }
                    if (distance > 0.52) {
                        return@post resetTracking(
                            "Menyesuaikan pembacaan wajah… Tatap kamera dengan cahaya merata.",
                            "Wajah belum cocok profil (jarak ${"%.3f".format(Locale.US, distance)}; batas 0.520). Minta admin memeriksa profil wajah akun ini."
                        )
                    }
                    // Scanning and the camera stop before `finishProof`, so no new frames can
                    // start a second match.
                    recovery.reset(); scanning = false; stopCamera(); status.text = "Wajah terverifikasi • Mengamankan hasil…"; finishProof(descriptor, pendingHash)
                } catch (error: Exception) { fail(error.message ?: "Wajah tidak cocok.") }
            }
        }
    }
}
