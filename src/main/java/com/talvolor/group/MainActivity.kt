package com.talvolor.group

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.location.Location
import android.media.AudioAttributes
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.os.SystemClock
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.firebase.messaging.FirebaseMessaging
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * All the state below is read and written on the main thread; the WebView clients run there, and
 * every bridge method that changes state first hops over with runOnUiThread.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var web: WebView
    private lateinit var overlay: FrameLayout
    private lateinit var overlayProgress: ProgressBar
    private lateinit var openingLogo: ImageView
    private lateinit var overlayText: TextView
    private lateinit var retryButton: TextView
    /**
     * Decoded once, when the first notification is built, and reused as the large icon by both
     * notification builders.
     */
    private val notificationLogo by lazy { BitmapFactory.decodeResource(resources, R.drawable.launcher_brand) }
    /**
     * True while the logo intro is running; showLoading shows the logo only in this mode, and
     * revealPage clears it after the first page fades in.
     */
    private var openingMode = true
    /**
     * Set after the first page is revealed. It switches the loading text and narrows the legacy
     * onReceivedError so that, after this point, only failures of the current URL hide the page.
     */
    private var firstSuccessfulPage = false
    /**
     * Uptime at which the intro started; revealPage keeps the logo on screen until at least 760 ms
     * after this moment.
     */
    private var openingStartedAt = 0L
    /**
     * True when a navigation starts after the first page and outside the intro, so revealPage
     * slides the page in instead of only fading it.
     */
    private var pageTransition = false
    /**
     * Bumped on every non-error page start; a delayed reveal that was scheduled for an older value
     * does nothing.
     */
    private var navigationGeneration = 0
    /**
     * Set to -1 when the starting URL equals pendingBackUrl, so the reveal slides in from the
     * left; otherwise 1.
     */
    private var navigationDirection = 1
    private var updateCheckInProgress = false
    /**
     * True only after a check has returned a classified answer; an UNAVAILABLE result leaves it
     * false, so pages are never revealed.
     */
    private var updateCheckFinished = false
    /**
     * The action to run once the check answers ALLOWED. While a check is in flight, the first
     * action queued is kept and later ones are dropped.
     */
    private var pendingAllowedAction: (() -> Unit)? = null
    private lateinit var faceContainer: FrameLayout
    /**
     * Non-null only while a native scan view is attached; the panel's own callback compares itself
     * with this field to ignore late results.
     */
    private var facePanel: NativeFacePanel? = null
    private var nativeFaceActive = false
    /**
     * URL of the page that started the scan; results are delivered only if the WebView is still on
     * this URL.
     */
    private var nativeFacePage: String? = null
    /**
     * Incremented on every scan start and close, so timers and JavaScript callbacks from an
     * earlier scan see a different value and stop.
     */
    private var faceGeneration = 0
    /**
     * Window flags that the current scan turned on and that closing must turn off again; flags
     * that were already set are not included.
     */
    private var faceAddedWindowFlags = 0
    /**
     * True once the device check has passed; it gates face scans and bell loads, and is reset
     * whenever the release check runs again.
     */
    private var startupSecurityPassed = false
    /**
     * A page's camera request waiting on the system permission dialog. Only one is kept; an older
     * one is denied when a new one arrives.
     */
    private var pendingWebPermission: PermissionRequest? = null
    /**
     * Attendance URL to load once the GPS gate passes; it is cleared on success, on a bell intent
     * and by the hard update lock.
     */
    private var pendingAttendanceUrl: String? = null
    /**
     * Wall-clock deadline in ms. Until it passes, attendance URLs load without another GPS check;
     * 0 forces a new check.
     */
    private var attendanceGpsApprovedUntil = 0L
    internal val fused by lazy { LocationServices.getFusedLocationProviderClient(this) }
    /**
     * Nonce from the last bridge location request, replayed by the permission callback once fine
     * location has been granted.
     */
    private var pendingNonce: String? = null
    /**
     * Either "attendance" or "bridge". It decides what the location permission result does, and
     * onStop treats "attendance" as an attendance flow in progress.
     */
    private var locationPurpose = "bridge"
    /**
     * The single live location listener; callbacks compare their identity with it so that
     * superseded requests are ignored.
     */
    internal var locationCallback: LocationCallback? = null
    /**
     * Starts true so nothing is revealed before the first release check has answered.
     */
    private var updateRequired = true
    /**
     * Set by any main-frame failure and cleared on a normal page start; while set, neither
     * onPageFinished nor revealPage shows the page.
     */
    private var mainFrameFailed = false
    /**
     * URL and count of the one automatic retry for a 5xx GET; both are reset only after a page
     * finishes without error.
     */
    private var transientRetryUrl: String? = null
    private var transientRetryCount = 0
    /**
     * Set in onStop (outside configuration changes) so the next onResume runs the full release and
     * device checks again.
     */
    private var appWentToBackground = false
    private var backgroundedAt = 0L
    /**
     * Captured in onStop: true if an attendance page, an attendance GPS flow or a pending
     * attendance URL was active, so resume redoes the GPS gate.
     */
    private var attendanceWasActiveWhenBackgrounded = false
    /**
     * Requests that the bell panel be opened after the next allowed page load; it is cleared only
     * once the page reports the panel open.
     */
    private var openBellAfterLoad = false
    /**
     * URL of the history entry that onBackPressed is moving to, read once by the next
     * onPageStarted.
     */
    private var pendingBackUrl: String? = null
    private val bellIntentAction = "com.talvolor.group.OPEN_BELL"
    /**
     * One background thread, so release checks run one after another and off the main thread; it
     * is shut down in onDestroy.
     */
    private val updateExecutor = Executors.newSingleThreadExecutor()
    /**
     * Last release-check answer, read by showReleaseGate to choose between the hard update lock
     * and the retry screen.
     */
    private var releaseCheckResult = ReleaseCheckResult.UNAVAILABLE
    private var latestDownloadUrl = BuildConfig.UPDATE_URL

    /**
     * The result is not inspected here; the panel is told to re-read the permission state and
     * decides for itself how to continue.
     */
    private val facePermission = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { facePanel?.permissionsChanged() }

    /**
     * Asks for camera and both location permissions in one system dialog; the outcome reaches the
     * active panel through facePermission's callback.
     */
    fun requestInlineFacePermissions() {
        facePermission.launch(arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ))
    }

    /**
     * Measures the page's `.camera-shell` element in JavaScript as fractions of the visual
     * viewport, converts those fractions to WebView pixels and places faceContainer at exactly
     * that rectangle with a NativeFacePanel inside. The panel's result, or any failure along the
     * way, is returned to the page through closeInlineFace.
     */
    @SuppressLint("UnsafeOptInUsageError")
    private fun startInlineFace(type: String, csrf: String) {
        // The generation of this scan; each later asynchronous step compares it with
        // faceGeneration and quits if a newer start or a close has happened.
        val generation = ++faceGeneration
        nativeFaceActive = true
        nativeFacePage = web.url
        val expectedPage = nativeFacePage
        // The script returns null when the shell is missing, which makes JSONObject throw below
        // and ends the scan with an error. It also stores `__knInlineRestore`, which
        // closeInlineFace calls to undo the overflow lock and the class.
        val prepare = """
          (function(){
            const el=document.querySelector('.camera-shell'); if(!el)return null;
            const ds=document.documentElement.style.overflow,bs=document.body.style.overflow;
            // Do not resize/reflow the Face Scan shell. The native camera must occupy the
            // exact rectangle the user already sees before tapping Mulai Scan.
            el.classList.add('kn-native-active');
            document.documentElement.style.overflow='hidden';document.body.style.overflow='hidden';
            window.__knInlineRestore=function(){document.documentElement.style.overflow=ds;document.body.style.overflow=bs;el.classList.remove('kn-native-active');delete window.__knInlineRestore;};
            const r=el.getBoundingClientRect(),v=window.visualViewport;
            const w=v?v.width:window.innerWidth,h=v?v.height:window.innerHeight,x=v?v.offsetLeft:0,y=v?v.offsetTop:0;
            return {x:(r.left-x)/w,y:(r.top-y)/h,w:r.width/w,h:r.height/h};
          })()
        """.trimIndent()
        // An 8 s watchdog: if this same scan is still active but no panel has been created by
        // then, the page gets a timeout error.
        web.postDelayed({
            if (faceGeneration == generation && nativeFaceActive && facePanel == null && nativeFacePage == expectedPage) {
                closeInlineFace(JSONObject().put("ok", false).put("error", "Area Face ID terlalu lama disiapkan. Silakan ulangi.").toString())
            }
        }, 8_000)
        web.evaluateJavascript(prepare) { raw ->
            if (faceGeneration != generation || !nativeFaceActive) return@evaluateJavascript
            // The page may have navigated while the script was running; in that case the
            // measurement belongs to another page and is discarded.
            if (web.url != expectedPage || !isNativeFacePage()) return@evaluateJavascript
            try {
                val r = JSONObject(raw)
                val x = r.getDouble("x"); val y = r.getDouble("y")
                val w = r.getDouble("w"); val h = r.getDouble("h")
                // Rejects non-finite, negative or empty fractions and any rectangle that reaches
                // past the viewport edge, allowing a small 0.01 margin for rounding.
                if (listOf(x,y,w,h).any { !it.isFinite() } || x < 0 || y < 0 || w <= 0 || h <= 0 || x + w > 1.01 || y + h > 1.01) {
                    throw IllegalStateException("Area Face ID belum terlihat. Buka ulang scan.")
                }
                // Fractions become pixels of the WebView. For example, w = 0.9 on a 1080 px wide
                // WebView gives 972 px, and x = 0.05 gives a 54 px left margin.
                val params = FrameLayout.LayoutParams((web.width * w).toInt(), (web.height * h).toInt())
                params.leftMargin = (web.width * x).toInt(); params.topMargin = (web.height * y).toInt()
                // Below 120 × 180 dp the camera view would be too small to use, so the scan is
                // refused.
                if (params.width < dp(120) || params.height < dp(180)) throw IllegalStateException("Area Face ID terlalu kecil. Buka ulang halaman scan.")
                // The WebView's session cookie for the base URL is passed to the panel; a blank
                // cookie is taken to mean that no user is logged in.
                val cookie = CookieManager.getInstance().getCookie(BuildConfig.BASE_URL).orEmpty()
                if (cookie.isBlank()) throw IllegalStateException("Sesi login habis. Login kembali.")
                val scanFlags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_SECURE
                // Remember only the flags this scan adds so closing restores the window.
                faceAddedWindowFlags = window.attributes.flags.inv() and scanFlags
                window.addFlags(scanFlags)
                // Declared before it is assigned so the callback can refer to its own panel; a
                // callback from a panel that has already been replaced or closed does nothing.
                lateinit var panel: NativeFacePanel
                panel = NativeFacePanel(this, type, cookie, csrf) { proof, err, retry ->
                    if (facePanel === panel) closeInlineFace(proof ?: JSONObject().put("ok", false).put("error", err ?: "Scan dibatalkan.").toString(), retry)
                }
                facePanel = panel
                faceContainer.layoutParams = params
                faceContainer.visibility = View.VISIBLE
                // The panel's view fills the container, so the camera covers exactly the measured
                // rectangle.
                faceContainer.addView(panel.createView(), FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                panel.resume()
            } catch (e: Exception) {
                // Any failure above, including JSON parse errors, is reported to the page as an
                // ok:false response and undoes the window flags.
                closeInlineFace(JSONObject().put("ok", false).put("error", e.message ?: "Area Face ID tidak tersedia.").toString())
            }
        }
    }

    /**
     * Can be called more than once: it returns at once when no scan is active. It tears down the
     * native side first (panel, container, window flags), then talks to the page only if the
     * WebView is still on the scan page that started it: it restores the page layout, delivers the
     * response and, when retry is set, restarts the page's scan 150 ms later.
     */
    private fun closeInlineFace(response: String? = null, retry: Boolean = false) {
        if (!nativeFaceActive && facePanel == null) return
        val page = nativeFacePage
        // Bumping the generation here also voids the start watchdog and any retry scheduled by an
        // earlier close.
        val token = ++faceGeneration
        val panel = facePanel
        // State is cleared before destroy() so that a callback fired during teardown sees no
        // active panel and cannot re-enter.
        facePanel = null; nativeFaceActive = false; nativeFacePage = null
        panel?.destroy()
        if (::faceContainer.isInitialized) {
            faceContainer.removeAllViews()
            faceContainer.visibility = View.GONE
        }
        // Clears only the flags this scan added; the mask is 0 when no scan had set any.
        window.clearFlags(faceAddedWindowFlags)
        faceAddedWindowFlags = 0
        if (::web.isInitialized && web.url == page && isNativeFacePage()) {
            safeEvaluate("window.__knInlineRestore && window.__knInlineRestore();")
            response?.let { safeEvaluate("window.onNativeFaceScan && window.onNativeFaceScan(${JSONObject.quote(it)})") }
            // The delayed restart runs only if no newer scan has started, the same page is still
            // shown, and the release and device checks still hold.
            if (retry) web.postDelayed({
                if (!isFinishing && !isDestroyed && faceGeneration == token &&
                    web.url == page && isNativeFacePage() &&
                    !nativeFaceActive && !updateRequired && startupSecurityPassed
                ) safeEvaluate("if(typeof window.doScan==='function')window.doScan();")
            }, 150)
        }
    }

    /**
     * True only for an https URL on the base URL's host whose path is one of three scan paths. A
     * null URL throws from `!!`, which the catch turns into false.
     */
    private fun isNativeFacePage(): Boolean {
        if (!::web.isInitialized) return false
        val uri = try { Uri.parse(web.url!!) } catch (_: Throwable) { return false }
        return uri.scheme == "https" && uri.host == Uri.parse(BuildConfig.BASE_URL).host &&
            uri.path in setOf("/absensi/scan.php", "/absensi/scan", "/absensi/scan/")
    }

    /**
     * Creates the high-importance channel with the app's raw sound. Android keeps the sound and
     * importance of a channel fixed once it exists, so changing them needs a new channel id. On
     * Android 13 and later it also asks for notification permission if it has not been granted.
     */
    private fun setupNotificationChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        val sound = Uri.parse("android.resource://" + packageName + "/" + R.raw.notify)
        val channel = NotificationChannel(NOTIFICATION_CHANNEL, "Notifikasi Sinar Raya", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Notifikasi lonceng dan absensi"
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            setShowBadge(true)
            setSound(sound, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            enableVibration(true)
        }
        manager.createNotificationChannel(channel)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Runs only while the WebView shows an https page on the app host, because the token is posted
     * through that page's session. A cached token is sent at once, and the freshly fetched token
     * is cached and sent again, so one page load can post twice.
     */
    private fun registerPushToken() {
        val currentUrl = web.url ?: return
        val uri = Uri.parse(currentUrl)
        val expectedHost = Uri.parse(BuildConfig.BASE_URL).host
        if (uri.host != expectedHost || uri.scheme != "https") return

        // Send immediately if a token already exists.
        getSharedPreferences("push", Context.MODE_PRIVATE).getString("token", null)?.let { sendPushToken(it) }
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            getSharedPreferences("push", Context.MODE_PRIVATE).edit().putString("token", token).apply()
            sendPushToken(token)
        }
    }

    /**
     * JSONObject.quote returns an escaped, quoted JavaScript string literal; the POST runs inside
     * the page with same-origin credentials, and network errors are swallowed by the catch.
     */
    private fun sendPushToken(token: String) {
        if (token.isBlank()) return
        val quotedToken = JSONObject.quote(token)
        safeEvaluate("fetch('/nd/push_register.php',{method:'POST',credentials:'same-origin',headers:{'Content-Type':'application/json'},body:JSON.stringify({token:$quotedToken})}).catch(function(){})")
    }

    /**
     * Skips ids ≤ 0, titles over 200 characters and bodies over 2000 characters, as well as the
     * case where notifications are not permitted. Every notification uses the same tag and id, so
     * a new one replaces the one already shown instead of stacking up.
     */
    private fun showAttendanceNotification(id: Int, title: String, body: String) {
        if (id <= 0 || title.length > 200 || body.length > 2000) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        // Skip server ids that were already shown.
        if (!PushNotificationStore.markNew(this, id)) return

        // SINGLE_TOP with CLEAR_TOP reuses a running activity, which then receives this bell
        // action through onNewIntent.
        val open = Intent(this, MainActivity::class.java).apply {
            action = bellIntentAction
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Both builders use request code 0 with the same intent, so they share one PendingIntent,
        // which UPDATE_CURRENT refreshes.
        val pending = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_kanaka)
            .setContentTitle(title)
            .setContentText(body)
            .setLargeIcon(notificationLogo)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setColor(Color.rgb(158, 190, 25))
            .setColorized(false)
            // Badge count comes from the last unread value synced by the web app.
            .setNumber(getSharedPreferences("push", Context.MODE_PRIVATE).getInt("unread", 1).coerceAtLeast(1))
            .setContentIntent(pending)
            .build()
        getSystemService(NotificationManager::class.java).notify(PUSH_NOTIFICATION_TAG, PushNotificationStore.BADGE_ID, notification)
    }

    /**
     * Saves the count first, so it is kept even without permission. A count of 0 cancels every
     * notification this app has posted. Otherwise the badge notification is reposted silently with
     * the new number, keeping the title and text of the one shown; when none is shown, the
     * defaults are used, for example "5 notifikasi belum dibaca" for 5.
     */
    private fun syncDeviceBadge(unread: Int) {
        val manager = getSystemService(NotificationManager::class.java)
        // Keep the server's real unread value even when notifications are not permitted.
        getSharedPreferences("push", Context.MODE_PRIVATE).edit().putInt("unread", unread).apply()
        if (unread == 0) {
            manager.cancelAll()
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return

        // Reuse the text of the shown notification and only update its number.
        val active = manager.activeNotifications.firstOrNull {
            // Matches only the single badge notification by its tag and id.
            it.tag == PUSH_NOTIFICATION_TAG && it.id == PushNotificationStore.BADGE_ID
        }
        val title = active?.notification?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()
            ?: "$unread notifikasi belum dibaca"
        val body = active?.notification?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
            ?: "Buka lonceng untuk melihat notifikasi"
        val open = Intent(this, MainActivity::class.java).apply {
            action = bellIntentAction
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pending = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        manager.notify(PUSH_NOTIFICATION_TAG, PushNotificationStore.BADGE_ID, NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_kanaka)
            .setContentTitle(title).setContentText(body)
            .setLargeIcon(notificationLogo)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setNumber(unread)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setColor(Color.rgb(158, 190, 25)).setColorized(false)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build())
    }

    /**
     * The result is ignored; the channel exists either way, and later posts check the permission
     * themselves.
     */
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * Channel id: a different id would create a new channel with its own user-editable settings.
     */
    private val NOTIFICATION_CHANNEL = "kanaka_absensi_v2"
    private val PUSH_NOTIFICATION_TAG = PushNotificationStore.BADGE_TAG

    /**
     * The returned map may lack an entry, for example when no dialog was shown, so the current
     * grant state is checked as well. The outcome is routed by locationPurpose: attendance retries
     * or fails the GPS gate, and bridge replays the pending nonce or reports an error to the page.
     */
    private val locationPermission = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val grantedFine = permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val isAttendanceGps = locationPurpose == "attendance"
        if (grantedFine) {
            if (isAttendanceGps) verifyAttendanceGps() else pendingNonce?.let { verifyLocation(it) }
        } else if (isAttendanceGps) {
            attendanceGpsFailed("Izin lokasi presisi diperlukan untuk membuka absensi.")
        } else {
            sendError("Izin lokasi presisi wajib untuk absensi.")
        }
    }

    /**
     * Answers the stored WebView camera request with the user's choice and then forgets it.
     */
    private val cameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { allowed ->
        pendingWebPermission?.let { request ->
            if (allowed) request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
            else request.deny()
        }
        pendingWebPermission = null
    }

    /**
     * The order matters: the channel and WebView exist before the layout is built, and the layout
     * exists before any showLoading call can show the overlay.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Clear stale native notifications once after the single-badge change.
        val pushPrefs = getSharedPreferences("push", Context.MODE_PRIVATE)
        // A one-time cleanup stored in preferences; later launches skip it.
        if (!pushPrefs.getBoolean("single_badge_migrated", false)) {
            getSystemService(NotificationManager::class.java).cancelAll()
            pushPrefs.edit().putBoolean("single_badge_migrated", true).apply()
        }
        WindowCompat.setDecorFitsSystemWindows(window, true)
        // A launch from a notification tap carries the bell action.
        openBellAfterLoad = intent?.action == bellIntentAction
        setupNotificationChannel()
        window.statusBarColor = Color.WHITE
        window.navigationBarColor = Color.WHITE

        // Remote debugging of WebView contents is turned off for the whole process.
        WebView.setWebContentsDebuggingEnabled(false)
        web = WebView(this).apply {
            setBackgroundColor(Color.WHITE)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.databaseEnabled = true
            // Lets target=_blank links reach onCreateWindow below.
            settings.setSupportMultipleWindows(true)
            // Needed together with multiple-window support for script-opened windows to reach
            // onCreateWindow.
            settings.javaScriptCanOpenWindowsAutomatically = true
            settings.setGeolocationEnabled(true)
            // Lets the dashboard video and camera media start without a tap.
            settings.mediaPlaybackRequiresUserGesture = false
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true
            settings.builtInZoomControls = false
            settings.displayZoomControls = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // Appends a marker to every request's user agent so the server can tell the native
            // shell apart from a browser.
            settings.userAgentString += " TalvoLorNative/1.5"
            webChromeClient = object : WebChromeClient() {
                override fun onCreateWindow(
                    view: WebView?,
                    isDialog: Boolean,
                    isUserGesture: Boolean,
                    resultMsg: Message?
                ): Boolean {
                    // Only windows opened by a user gesture are honoured; returning false means no
                    // window is created.
                    if (!isUserGesture || resultMsg == null) return false
                    // A temporary popup WebView routes the new window's URL through the app's rules.
                    val popupWeb = WebView(this@MainActivity)
                    popupWeb.webViewClient = PopupWebViewClient(this@MainActivity)
                    (resultMsg.obj as WebView.WebViewTransport).webView = popupWeb
                    resultMsg.sendToTarget()
                    return true
                }

                override fun onGeolocationPermissionsShowPrompt(
                    origin: String,
                    callback: GeolocationPermissions.Callback?
                ) {
                    // Allows the page's geolocation request for this request only (retain =
                    // false); the system location permission still applies.
                    callback?.invoke(origin, true, false)
                }

                // Only video capture is ever granted. A request without video is denied, and one
                // that also asks for other resources is granted video only.
                override fun onPermissionRequest(request: PermissionRequest?) {
                    if (request == null || isFinishing || isDestroyed) return
                    runOnUiThread {
                    val wantsVideo = request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                    if (!wantsVideo) {
                        request.deny()
                        return@runOnUiThread
                    }
                    if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                    } else {
                        // An older pending request is denied so that it does not hang without an
                        // answer.
                        pendingWebPermission?.deny()
                        pendingWebPermission = request
                        cameraPermission.launch(Manifest.permission.CAMERA)
                    }
                    }
                }

                // Forgets the stored request if the page withdrew it, so the permission callback
                // does not answer a cancelled request.
                override fun onPermissionRequestCanceled(request: PermissionRequest?) {
                    if (pendingWebPermission === request) pendingWebPermission = null
                }
            }
            webViewClient = object : WebViewClient() {
                // Returning true cancels the WebView's own load. External hosts open in the
                // browser, and attendance URLs go through the GPS gate.
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    val target = request?.url?.toString() ?: return false
                    // Main-frame navigation to other hosts opens in the browser.
                    if (request.isForMainFrame && openExternalBrowser(target)) return true
                    return interceptAttendance(target)
                }
                // Legacy overload without main-frame information; every URL gets both checks.
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    return url != null && (openExternalBrowser(url) || interceptAttendance(url))
                }
                // Any navigation ends a running face scan, because the rectangle it covers belongs
                // to the page that is leaving.
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    if (nativeFaceActive) closeInlineFace()
                    super.onPageStarted(view, url, favicon)
                    // WebView's own error pages count as failures: the page stays hidden and the
                    // retry overlay is shown.
                    if ((url ?: "").startsWith("chrome-error://") || (url ?: "").startsWith("about:neterror")) {
                        mainFrameFailed = true
                        web.visibility = View.INVISIBLE
                        showLoading("Halaman sementara tidak tersedia. Periksa koneksi, lalu coba lagi.", true)
                        return
                    }
                    mainFrameFailed = false
                    // A new generation voids any reveal still pending for the previous page.
                    navigationGeneration++
                    navigationDirection = if (pendingBackUrl != null && url == pendingBackUrl) -1 else 1
                    pendingBackUrl = null
                    pageTransition = firstSuccessfulPage && !openingMode
                    // Every page is hidden while it loads and is shown again only by revealPage.
                    web.visibility = View.INVISIBLE
                    showLoading(if (firstSuccessfulPage) "Memuat halaman…" else "Menyiapkan Sinar Raya…", false)
                }
                // Reveals the page only when nothing failed and the release check has allowed this
                // version; otherwise, with the update still required, it re-shows the release
                // gate.
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    if (isFinishing || isDestroyed) return
                    if ((url ?: "").startsWith("chrome-error://") || (url ?: "").startsWith("about:neterror")) {
                        mainFrameFailed = true
                        web.visibility = View.INVISIBLE
                        showLoading("Halaman sementara tidak tersedia. Periksa koneksi, lalu coba lagi.", true)
                        return
                    }
                    // Fit wide pages to the device width while keeping pinch zoom.
                    this@apply.evaluateJavascript("""
                        (function(){
                          var v=document.querySelector('meta[name=viewport]');
                          if(!v){v=document.createElement('meta');v.name='viewport';document.head.appendChild(v);}
                          v.content='width=device-width,initial-scale=1,maximum-scale=5,user-scalable=yes,viewport-fit=cover';
                          document.documentElement.style.width='100%';
                          document.body.style.width='100%';
                          document.body.style.maxWidth='100%';
                          document.body.style.overflowX='hidden';
                          document.querySelectorAll('img,video,canvas').forEach(function(e){e.style.maxWidth='100%';});
                        })();
                    """.trimIndent(), null)
                    // A page can finish loading before the version check completes.
                    // Never reveal or activate the app until the version is allowed.
                    if (!mainFrameFailed && updateCheckFinished && !updateRequired) {
                        // Only clear the repeated-error guard after a page finishes without error.
                        transientRetryUrl = null; transientRetryCount = 0
                        // Switches later loading text and error handling to the after-first-page
                        // behaviour.
                        firstSuccessfulPage = true
                        revealPage()
                        resumeDashboardVideo()
                        registerPushToken()
                        openBellIfReady()
                    } else if (updateRequired) {
                        showReleaseGate()
                    }
                }
                // Legacy callback: any error before the first page is shown, and afterwards an
                // error of the current URL, hides the page behind the retry overlay.
                override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                    if (view?.url == failingUrl || !firstSuccessfulPage) {
                        mainFrameFailed = true
                        web.visibility = View.INVISIBLE
                        showLoading("Menghubungkan Sinar Raya…", true)
                    }
                }
                // Subresource errors are ignored; only main-frame failures hide the page.
                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    if (request?.isForMainFrame == true) {
                        mainFrameFailed = true
                        web.visibility = View.INVISIBLE
                        showLoading("Halaman sementara tidak tersedia. Periksa koneksi, lalu coba lagi.", true)
                    }
                }
                // Handles main-frame responses with status 400 or higher; subresource and lower
                // statuses are left to the page.
                override fun onReceivedHttpError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    errorResponse: WebResourceResponse?
                ) {
                    if (request?.isForMainFrame != true) return
                    val statusCode = errorResponse?.statusCode ?: return
                    if (statusCode < 400) return
                    val failedUrl = request.url.toString()
                    mainFrameFailed = true
                    web.visibility = View.INVISIBLE
                    // For example, a first 503 on a GET to some URL retries once after 1.2 s; a
                    // second 503 on the same URL (count already 1) shows the error with its code.
                    // A 404 or a failed POST shows the error at once.
                    val shouldRetry = statusCode in listOf(500, 502, 503, 504) && request.method.equals("GET", true)
                    if (shouldRetry && (transientRetryUrl != failedUrl || transientRetryCount == 0)) {
                        // Retry only this exact GET, once.
                        transientRetryUrl = failedUrl; transientRetryCount = 1
                        showLoading("Server sementara tidak tersedia. Mengulang…", false)
                        web.postDelayed({
                            // The retry runs only while the failure is still current, the WebView
                            // is still on that URL and the version is still allowed.
                            if (!isFinishing && !isDestroyed && updateCheckFinished && !updateRequired && mainFrameFailed && web.url == failedUrl) web.loadUrl(failedUrl)
                        }, 1200)
                    } else {
                        showLoading("Layanan sementara tidak tersedia (kode $statusCode). Coba lagi atau hubungi admin.", true)
                    }
                }
                // Certificate errors are always cancelled, never continued, and leave the retry
                // overlay showing.
                override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                    handler?.cancel()
                    mainFrameFailed = true
                    web.visibility = View.INVISIBLE
                    showLoading("Menghubungkan Sinar Raya…", true)
                }
            }
            // Exposes NativeBridge to page JavaScript under this name; onDestroy removes it again.
            addJavascriptInterface(NativeBridge(), "KanakaNative")
        }

        // Nothing is loaded here; the first page load happens only inside the allowed callback of
        // the release check.
        setContentView(buildAppLayout())
        startOpening()
        showLoading("Memeriksa versi aplikasi…", false)
        checkMandatoryUpdate {
            runStartupSecurityCheck(savedInstanceState)
        }
    }

    /**
     * Relocks everything (updateRequired, startupSecurityPassed, hidden WebView) and then asks the
     * version endpoint on updateExecutor. The main thread records the answer: ALLOWED runs the
     * queued action, and any other answer shows the release gate. Calls made while a check is in
     * flight only queue an action and return.
     */
    private fun checkMandatoryUpdate(onAllowed: () -> Unit) {
        // Example: if onResume calls this while the onCreate check is still running, the onCreate
        // action stays queued and the resume action is dropped.
        if (!updateCheckInProgress || pendingAllowedAction == null) pendingAllowedAction = onAllowed
        if (updateCheckInProgress) return
        updateCheckInProgress = true
        updateCheckFinished = false
        updateRequired = true
        releaseCheckResult = ReleaseCheckResult.UNAVAILABLE
        // Do not unlock GPS/security actions until the freshly-read
        // version proves the installed APK is current.
        startupSecurityPassed = false
        // Stops a page that may have been loading under a now-unverified version.
        web.stopLoading()
        web.visibility = View.INVISIBLE
        showLoading("Memverifikasi release aplikasi…", false)

        updateExecutor.execute {
            var result = ReleaseCheckResult.UNAVAILABLE
            var downloadUrl = BuildConfig.UPDATE_URL
            var connection: HttpURLConnection? = null
            try {
                // The current time in the query keeps caches from returning an old answer.
                val url = URL(BuildConfig.VERSION_CHECK_URL + "?t=" + System.currentTimeMillis() +
                    Uri.encode(BuildConfig.VERSION_NAME))
                connection = (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 7000
                    readTimeout = 7000
                    requestMethod = "GET"
                    useCaches = false
                    // Redirects are not followed: a 3xx status is not 200 and counts as
                    // unavailable.
                    instanceFollowRedirects = false
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0")
                    setRequestProperty("Pragma", "no-cache")
                    setRequestProperty("User-Agent", "TalvoLorNative/${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
                }
                val status = connection.responseCode
                val contentType = connection.contentType.orEmpty()
                // Requires status 200 and a JSON media type; parameters such as `; charset=utf-8`
                // are ignored by substringBefore.
                if (status == HttpURLConnection.HTTP_OK &&
                    contentType.substringBefore(';').trim().equals("application/json", ignoreCase = true)
                ) {
                    val body = connection.inputStream.bufferedReader().use { it.readText() }
                    // Bodies over 64 KiB are not parsed, so the result stays UNAVAILABLE.
                    if (body.length <= 65_536) {
                        val json = JSONObject(body)
                        // Fields of the wrong JSON type reach classify as null; for example, a
                        // version_code sent as a string becomes null through `as? Int`.
                        result = ReleaseCheckResult.classify(
                            status,
                            contentType,
                            json.opt("version") as? String,
                            json.opt("version_code") as? Int,
                            BuildConfig.VERSION_NAME,
                            BuildConfig.VERSION_CODE
                        )
                        val serverUrl = json.optString("download_url", downloadUrl).trim()
                        if (result != ReleaseCheckResult.UNAVAILABLE && serverUrl.startsWith("https://"))
                            downloadUrl = serverUrl
                    }
                }
            } catch (_: Exception) {
                // Server/network problems are deliberately "unavailable", not allowed.
                result = ReleaseCheckResult.UNAVAILABLE
            } finally {
                connection?.disconnect()
            }
            // State is changed back on the main thread; if the activity is already finishing, the
            // answer is dropped and updateCheckInProgress stays set.
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                updateCheckInProgress = false
                releaseCheckResult = result
                // UNAVAILABLE leaves finished false, so onPageFinished never reveals a page and
                // onBackPressed keeps showing the gate.
                updateCheckFinished = result != ReleaseCheckResult.UNAVAILABLE
                // Only an explicitly current release unlocks the web session and actions.
                updateRequired = result != ReleaseCheckResult.ALLOWED
                latestDownloadUrl = downloadUrl
                if (result == ReleaseCheckResult.ALLOWED) {
                    // The action is taken and cleared before it runs, so a check started from
                    // inside it can queue its own action.
                    val action = pendingAllowedAction
                    pendingAllowedAction = null
                    // Undoes a pause left behind by the hard update lock or by backgrounding
                    // during attendance.
                    web.onResume()
                    action?.invoke()
                } else {
                    showReleaseGate()
                }
            }
        }
    }

    /**
     * Three cases: a check still running shows the verifying text; UPDATE_REQUIRED enters the hard
     * lock; any other answer shows a retry screen whose button reruns the check.
     */
    private fun showReleaseGate() {
        if (updateCheckInProgress) {
            showLoading("Memverifikasi release aplikasi…", false)
        } else if (releaseCheckResult == ReleaseCheckResult.UPDATE_REQUIRED) {
            enterHardUpdateLock()
        } else {
            updateRequired = true
            startupSecurityPassed = false
            web.visibility = View.INVISIBLE
            showLoading("Versi aplikasi belum dapat diperiksa. Periksa koneksi internet, lalu coba lagi.", true)
            retryButton.text = "COBA LAGI"
            // The retry keeps the queued action when there is one and otherwise falls back to a
            // fresh startup check.
            retryButton.setOnClickListener { checkMandatoryUpdate(pendingAllowedAction ?: { runStartupSecurityCheck(null) }) }
            retryButton.setOnLongClickListener(null)
        }
    }

    /**
     * Drops every pending attendance and GPS state, stops and pauses the WebView, and leaves only
     * an update button; no state is kept that could reopen a page.
     */
    private fun enterHardUpdateLock() {
        updateRequired = true
        startupSecurityPassed = false
        pendingAttendanceUrl = null
        attendanceGpsApprovedUntil = 0L
        // Drop any in-flight GNSS request started before the version mismatch was known.
        pendingNonce = null
        // Stops a location request started before the mismatch was known, so its result cannot
        // reach the page.
        locationCallback?.let(fused::removeLocationUpdates)
        locationCallback = null
        if (::web.isInitialized) {
            web.stopLoading()
            web.visibility = View.GONE
            // Pause the hidden WebView while the update lock is shown.
            web.onPause()
        }
        showLoading("Versi aplikasi ini sudah tidak berlaku. Update aplikasi wajib dilakukan untuk melanjutkan.", true)
        if (::overlayProgress.isInitialized) overlayProgress.visibility = View.GONE
        retryButton.text = "UPDATE SEKARANG"
        retryButton.setOnClickListener {
            // Opens the download link in any app that handles VIEW; a missing handler is ignored
            // and the lock stays in place.
            try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(latestDownloadUrl))) } catch (_: Exception) {}
        }
        retryButton.setOnLongClickListener(null)
    }

    private fun showMandatoryUpdate() { showReleaseGate() }

    /**
     * Reads the global developer-options switch; failing to read it counts as off.
     */
    private fun developerOptionsEnabled(): Boolean = try {
        Settings.Global.getInt(contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1
    } catch (_: Exception) { false }

    /**
     * Same pattern for the USB debugging switch.
     */
    private fun adbEnabled(): Boolean = try {
        Settings.Global.getInt(contentResolver, Settings.Global.ADB_ENABLED, 0) == 1
    } catch (_: Exception) { false }

    /**
     * The developer-options and USB-debugging test runs on every call, even after a pass. Past
     * that, the body runs once per unlock: an attendance deep link goes through the GPS gate, a
     * fresh start loads the bell or base URL, and a recreated activity restores its WebView
     * history.
     */
    private fun runStartupSecurityCheck(savedState: Bundle? = null) {
        if (developerOptionsEnabled() || adbEnabled()) {
            startupSecurityPassed = false
            web.visibility = View.INVISIBLE
            showDeveloperOptionsBlocked()
            return
        }
        if (startupSecurityPassed) return
        startupSecurityPassed = true
        showLoading("Menyiapkan Sinar Raya…", false)
        // Only attendance URLs on the app's own host are taken from the launch intent; any other
        // data is ignored.
        val deepLink = intent?.data?.toString()?.takeIf { isAttendanceUrl(it) }
        if (savedState == null && deepLink != null) {
            // Clearing the data keeps a later recreation or recheck from replaying the link.
            intent?.setData(null)
            pendingAttendanceUrl = deepLink
            locationPurpose = "attendance"
            verifyAttendanceGps()
        } else if (savedState == null) {
            web.loadUrl(if (openBellAfterLoad) bellPageUrl() else BuildConfig.BASE_URL)
        } else {
            // After recreation the saved back/forward list is restored instead of loading the
            // start page.
            web.restoreState(savedState)
        }
    }

    /**
     * Tapping rechecks after a 350 ms pause behind a checking message; a long press opens the
     * system developer settings.
     */
    private fun showDeveloperOptionsBlocked() {
        showLoading("Untuk keamanan absensi, Opsi developer dan Debug USB harus dimatikan.", true)
        retryButton.text = "PERIKSA LAGI"
        retryButton.setOnClickListener {
            showLoading("Memeriksa keamanan perangkat…", false)
            web.postDelayed({ runStartupSecurityCheck(null) }, 350)
        }
        retryButton.setOnLongClickListener {
            try { startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)) } catch (_: Exception) {}
            true
        }
    }

    /**
     * A bell intent cancels any attendance resume and, when the app is already unlocked and in the
     * foreground, loads the bell page at once; otherwise onResume's recheck loads it. An
     * attendance deep link drops any earlier GPS approval and runs the GPS gate when the checks
     * have passed; otherwise the URL only waits in pendingAttendanceUrl.
     */
    override fun onNewIntent(newIntent: Intent?) {
        super.onNewIntent(newIntent)
        setIntent(newIntent)
        if (newIntent?.action == bellIntentAction) {
            openBellAfterLoad = true
            attendanceWasActiveWhenBackgrounded = false
            pendingAttendanceUrl = null
            // After a trip to the background, onResume runs the full checks and loads the bell
            // page in their callback, so nothing is loaded here.
            if (::web.isInitialized && updateCheckFinished && !updateRequired && startupSecurityPassed && !appWentToBackground) {
                web.loadUrl(bellPageUrl())
            }
            return
        }
        val url = newIntent?.data?.toString()?.takeIf { isAttendanceUrl(it) } ?: return
        // Consume the deep link so it cannot replay after resume or recreation.
        newIntent.setData(null)
        pendingAttendanceUrl = url
        attendanceGpsApprovedUntil = 0L
        // GPS is checked before the scan page is shown.
        locationPurpose = "attendance"
        if (!::web.isInitialized || !updateCheckFinished || updateRequired || !startupSecurityPassed) return
        web.visibility = View.INVISIBLE
        showLoading("Memeriksa keamanan GPS perangkat…", false)
        verifyAttendanceGps()
    }

    /**
     * Pauses the native camera along with the activity; onResume resumes it.
     */
    override fun onPause() { facePanel?.pause(); super.onPause() }

    /**
     * A scan never survives the app leaving the screen: the page gets a cancel response. Then,
     * unless this is a configuration change, the app is marked as backgrounded, and an active
     * attendance flow loses its GPS approval and location request so that resume must verify
     * again.
     */
    override fun onStop() {
        if (nativeFaceActive) {
            closeInlineFace(JSONObject().put("ok", false).put("error", "Scan dibatalkan karena aplikasi tidak aktif.").toString())
        }
        super.onStop()
        if (!nativeFaceActive && ::web.isInitialized && !isChangingConfigurations) {
            val page = web.url.orEmpty()
            // Any of the three signs counts: an attendance page shown, the GPS gate in progress,
            // or an attendance URL still waiting.
            attendanceWasActiveWhenBackgrounded = isAttendanceUrl(page) || locationPurpose == "attendance" ||
                !pendingAttendanceUrl.isNullOrBlank()
            if (attendanceWasActiveWhenBackgrounded) {
                // Force a fresh GNSS/security decision on resume.
                attendanceGpsApprovedUntil = 0L
                pendingNonce = null
                locationCallback?.let(fused::removeLocationUpdates)
                locationCallback = null
                web.onPause()
            }
            appWentToBackground = true
            backgroundedAt = System.currentTimeMillis()
        }
    }

    /**
     * After backgrounding, or while an update is still required, the whole chain runs again:
     * intro, hidden page, release check, then a branch for the bell, for resumed attendance, or
     * for the normal startup check. A resume with the scan still active only resumes the panel.
     */
    override fun onResume() {
        super.onResume()
        if (!::web.isInitialized) return
        if (nativeFaceActive) { facePanel?.resume(); web.onResume(); return }
        if (updateRequired || appWentToBackground) {
            appWentToBackground = false
            startOpening()
            // Keep the page hidden until the resume-time version check has an answer.
            web.stopLoading()
            web.visibility = View.INVISIBLE
            checkMandatoryUpdate {
                // The bell branch takes priority; the device check is repeated here because the
                // release check reset startupSecurityPassed.
                if (openBellAfterLoad) {
                    attendanceWasActiveWhenBackgrounded = false
                    web.onResume()
                    if (!developerOptionsEnabled() && !adbEnabled()) {
                        startupSecurityPassed = true
                        web.loadUrl(bellPageUrl())
                    } else {
                        startupSecurityPassed = false
                        showDeveloperOptionsBlocked()
                    }
                } else if (attendanceWasActiveWhenBackgrounded) {
                    // Attendance was open: redo the device and GPS checks.
                    attendanceWasActiveWhenBackgrounded = false
                    web.onResume()
                    startupSecurityPassed = false
                    if (developerOptionsEnabled() || adbEnabled()) {
                        showDeveloperOptionsBlocked()
                    } else {
                        startupSecurityPassed = true
                        // Without a stored URL, resumed attendance goes to the default scan page
                        // under the base URL.
                        val target = pendingAttendanceUrl ?: (BuildConfig.BASE_URL.trimEnd('/') + "/absensi/scan.php")
                        pendingAttendanceUrl = target
                        locationPurpose = "attendance"
                        verifyAttendanceGps()
                    }
                } else {
                    web.onResume()
                    // startupSecurityPassed was reset by the release check, so this normally falls
                    // through to runStartupSecurityCheck, which loads the start page.
                    if (openBellAfterLoad && startupSecurityPassed) {
                        web.loadUrl(bellPageUrl())
                    } else {
                        runStartupSecurityCheck(null)
                    }
                }
            }
        } else if (!startupSecurityPassed) {
            runStartupSecurityCheck(null)
        }
    }

    /**
     * Back cancels a running scan first; while the version is not confirmed it only re-shows the
     * gate and never leaves the gate screen.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        if (nativeFaceActive) { closeInlineFace(JSONObject().put("ok", false).put("error", "Scan dibatalkan.").toString()); return }
        if (updateRequired || !updateCheckFinished) {
            showReleaseGate()
            return
        }
        if (::web.isInitialized && web.canGoBack()) {
            // Records the previous entry's URL so onPageStarted can mark the navigation as
            // backward. For example, with history [A, B, C] and current index 2, this is B's URL.
            val fallback = web.copyBackForwardList().getItemAtIndex(web.copyBackForwardList().currentIndex - 1)?.url
            pendingBackUrl = fallback
            web.goBack()
        } else super.onBackPressed()
    }

    /**
     * Rounds to the nearest pixel: 120 dp at density 2.75 gives 330.5, which truncates to 330.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density + 0.5f).toInt()

    private fun bellPageUrl(): String =
        BuildConfig.BASE_URL

    /**
     * Clicks the page's bell button unless its panel is already open. The flag is cleared only
     * when the script returns true, so a page without the button keeps it for the next load.
     */
    private fun openBellIfReady() {
        if (!openBellAfterLoad || !web.url.orEmpty().startsWith(bellPageUrl())) return
        web.evaluateJavascript(
            "(function(){var b=document.getElementById('notifBtn');if(!b)return false;var p=document.getElementById('notifPanel');if(p && p.classList.contains('show'))return true;b.click();return true;})()"
        ) { result -> if (result == "true") openBellAfterLoad = false }
    }

    /**
     * Stacks a status-bar spacer, a 1 dp line and a content frame; in the frame, the WebView, the
     * face container and the overlay are layered in that order, so the overlay is on top.
     */
    private fun buildAppLayout(): View {
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.WHITE) }
        // White status-bar spacer sized to the top inset, then a 1dp brand-green line.
        val statusBar = View(this).apply { setBackgroundColor(Color.WHITE) }
        root.addView(statusBar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0))
        root.addView(View(this).apply { setBackgroundColor(Color.rgb(200, 224, 38)) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)))
        // The spacer's height follows the top inset of the status bar or display cutout and is
        // only re-laid when it changes.
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val bars = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.statusBars() or
                androidx.core.view.WindowInsetsCompat.Type.displayCutout())
            (statusBar.layoutParams as LinearLayout.LayoutParams).let { lp ->
                if (lp.height != bars.top) { lp.height = bars.top; statusBar.layoutParams = lp }
            }
            insets
        }
        androidx.core.view.ViewCompat.requestApplyInsets(root)
        val content = FrameLayout(this)
        content.addView(web, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        faceContainer = FrameLayout(this).apply { visibility = View.GONE }
        // Starts as a hidden 1 × 1 view; startInlineFace gives it its real size and position.
        content.addView(faceContainer, FrameLayout.LayoutParams(1, 1))
        // Any WebView relayout can make a previously measured Face Scan camera
        // rectangle stale. Abandon rather than stretching/moving the native camera.
        web.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, oR, oB ->
            if (nativeFaceActive && facePanel != null && ((r-l) != (oR-ol) || (b-t) != (oB-ot))) {
                closeInlineFace(JSONObject().put("ok", false).put("error", "Ukuran layar berubah. Ulangi scan.").toString())
            }
        }
        overlay = buildOverlay()
        content.addView(overlay, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        root.addView(content, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        return root
    }

    /**
     * A white, clickable full-screen layer, so taps never reach the hidden WebView. It holds the
     * logo, a spinner, a message and a retry button.
     */
    private fun buildOverlay(): FrameLayout = FrameLayout(this).apply {
        setBackgroundColor(Color.WHITE)
        isClickable = true
        openingLogo = ImageView(context).apply {
            setImageResource(R.drawable.kanaka_logo)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            adjustViewBounds = true
        }
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(openingLogo, LinearLayout.LayoutParams(dp(176), dp(54)))
            overlayProgress = ProgressBar(context).apply {
                isIndeterminate = true
                indeterminateTintList = ColorStateList.valueOf(Color.rgb(200, 224, 38))
            }
            addView(overlayProgress, LinearLayout.LayoutParams(dp(26), dp(26)).apply { topMargin = dp(14) })
            overlayText = TextView(context).apply {
                textSize = 13f
                setTextColor(Color.rgb(67, 74, 60))
                gravity = Gravity.CENTER
                setPadding(dp(22), dp(14), dp(22), 0)
                maxWidth = dp(310)
                visibility = View.GONE
            }
            addView(overlayText, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            retryButton = TextView(context).apply {
                text = "COBA LAGI"
                textSize = 12f
                setTextColor(Color.rgb(48, 55, 42))
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                setPadding(dp(22), dp(10), dp(22), dp(10))
                background = GradientDrawable().apply {
                    setColor(Color.rgb(200, 224, 38))
                    cornerRadius = dp(20).toFloat()
                }
                visibility = View.GONE
                // The default action; showLoading with retry set replaces it with the same reload,
                // and the gate screens set their own action afterwards.
                setOnClickListener {
                    showLoading("Menghubungkan kembali…", false)
                    web.reload()
                }
            }
            addView(retryButton, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) })
        }, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        ))
    }

    /**
     * Brings the overlay to the front and shows either the spinner (retry false) or the message
     * with the retry button (retry true); the logo appears only in opening mode.
     */
    private fun showLoading(message: String, retry: Boolean) {
        if (!::overlay.isInitialized) return
        overlay.bringToFront()
        overlay.visibility = View.VISIBLE
        openingLogo.visibility = if (openingMode) View.VISIBLE else View.GONE
        if (::overlayProgress.isInitialized) overlayProgress.visibility = if (retry) View.GONE else View.VISIBLE
        overlayText.text = message
        overlayText.visibility = if (retry) View.VISIBLE else View.GONE
        retryButton.visibility = if (retry) View.VISIBLE else View.GONE
        // Every retry screen resets the button to a reload, so callers that need another action
        // set their listener after calling this.
        if (retry) retryButton.setOnClickListener {
            showLoading("Menghubungkan kembali…", false)
            web.reload()
        }
    }

    /**
     * Restarts the logo intro: the logo fades and scales in from 88 % while rising 20 dp over 560
     * ms. Before the overlay exists, only the state is set.
     */
    private fun startOpening() {
        openingMode = true
        openingStartedAt = SystemClock.uptimeMillis()
        pageTransition = false
        if (!::openingLogo.isInitialized) return
        openingLogo.visibility = View.VISIBLE
        openingLogo.animate().cancel()
        openingLogo.alpha = 0f; openingLogo.scaleX = .88f; openingLogo.scaleY = .88f
        openingLogo.translationY = dp(20).toFloat()
        openingLogo.animate().alpha(1f).scaleX(1f).scaleY(1f).translationY(0f)
            .setDuration(560).setInterpolator(DecelerateInterpolator()).start()
    }

    /**
     * In opening mode the reveal waits until 760 ms after the intro began: with 300 ms elapsed it
     * waits 460 ms, with 900 ms elapsed it waits 0. Later navigations slide in 36 dp from the
     * right, or from the left when going back; the first reveal only fades.
     */
    private fun revealPage() {
        val generation = navigationGeneration
        val fromLogo = openingMode
        val fromPage = pageTransition
        val slide = fromPage && !fromLogo
        val backSlide = slide && navigationDirection == -1
        val elapsed = SystemClock.uptimeMillis() - openingStartedAt
        val delay = if (fromLogo) (760L - elapsed).coerceAtLeast(0L) else 0L
        web.postDelayed({
            // A failure, a lock or a newer navigation between scheduling and running cancels the
            // reveal.
            if (isFinishing || isDestroyed || mainFrameFailed || updateRequired || generation != navigationGeneration) return@postDelayed
            web.animate().cancel()
            web.visibility = View.VISIBLE
            val direction = if (!slide) 0f else if (backSlide) -dp(36).toFloat() else dp(36).toFloat()
            web.alpha = 0f
            web.translationX = direction
            web.animate().alpha(1f).translationX(0f)
                .setDuration(if (slide) 300L else 320L).setInterpolator(DecelerateInterpolator()).start()
            hideLoading(); openingMode = false; pageTransition = false
        }, delay)
    }

    /**
     * Runs only on the root path, "/index.php" or an empty path, where the dashboard video element
     * is expected.
     */
    private fun resumeDashboardVideo() {
        val path = Uri.parse(web.url.orEmpty()).path
        if (path == null || (path != "/" && path != "/index.php" && path != "")) return
        // Muted playback avoids autoplay restrictions.
        safeEvaluate("(function(){var v=document.getElementById('dashMobileVideo');if(v){v.muted=true;v.defaultMuted=true;var p=v.play();if(p&&p.catch)p.catch(function(){});}})()")
    }

    private fun hideLoading() { if (::overlay.isInitialized) overlay.visibility = View.GONE }

    private fun isAttendanceUrl(url: String): Boolean {
        // Only web links to the app's own host count: others are not gated, nor loaded after the gate.
        val target = try { Uri.parse(url) } catch (_: Exception) { return false }
        val scheme = target.scheme?.lowercase(Locale.ROOT)
        if (scheme != "https" && scheme != "http" || !target.host.equals(Uri.parse(BuildConfig.BASE_URL).host, ignoreCase = true)) return false
        val lower = url.lowercase(Locale.ROOT)
        return lower.contains("/absensi/scan")
    }

    /**
     * Returns true when the URL was handed to the browser, which cancels the WebView navigation.
     * Non-http schemes and app-host URLs (unless force is set) return false. A missing browser
     * still returns true, so the WebView does not load the link either.
     */
    internal fun openExternalBrowser(url: String, force: Boolean = false): Boolean {
        val target = try { Uri.parse(url) } catch (_: Exception) { return false }
        val scheme = target.scheme?.lowercase(Locale.ROOT) ?: return false
        if (scheme != "https" && scheme != "http") return false
        val appHost = Uri.parse(BuildConfig.BASE_URL).host
        if (!force && target.host.equals(appHost, ignoreCase = true)) return false
        try {
            startActivity(Intent(Intent.ACTION_VIEW, target).addCategory(Intent.CATEGORY_BROWSABLE))
        } catch (_: Exception) { /* no browser available */ }
        return true
    }

    /**
     * Used only by throwaway popup WebViews created in onCreateWindow; each one forwards its first
     * URL and is then destroyed.
     */
    private inner class PopupWebViewClient(
        private val owner: MainActivity
    ) : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return route(view, request?.url?.toString() ?: return false)
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return route(view, url ?: return false)
        }

        /**
         * Returning true with destroy() means the popup never renders anything. External links go
         * to the browser, attendance links go to the GPS gate, and other app-host links load in
         * the main WebView.
         */
        private fun route(view: WebView?, target: String): Boolean {
            // Pages of the app's own host open in the app's WebView; the popup is not kept.
            if (!owner.openExternalBrowser(target) && !owner.interceptAttendance(target) &&
                Uri.parse(target).host.equals(Uri.parse(BuildConfig.BASE_URL).host, ignoreCase = true)) owner.web.loadUrl(target)
            view?.destroy(); return true
        }
    }

    /**
     * Returns true to cancel a navigation that must pass the GPS gate first. Within the approval
     * window it returns false, which is how the gate's own loadUrl of the target gets through
     * without being intercepted again.
     */
    private fun interceptAttendance(url: String): Boolean {
        if (!isAttendanceUrl(url)) return false
        if (System.currentTimeMillis() < attendanceGpsApprovedUntil) return false
        pendingAttendanceUrl = url
        locationPurpose = "attendance"
        // Keep the page hidden until the native GPS gate passes.
        web.visibility = View.INVISIBLE
        showLoading("Memeriksa keamanan GPS perangkat…", false)
        verifyAttendanceGps()
        return true
    }

    /**
     * First the developer-options test, then the fine-location permission (the permission callback
     * re-enters here on grant), then a fresh fix that must be non-mock with accuracy of 100 m or
     * better. On success, approval lasts two minutes and the waiting URL is loaded; without a URL,
     * the current page is simply shown again.
     */
    private fun verifyAttendanceGps() {
        locationPurpose = "attendance"
        if (developerOptionsEnabled() || adbEnabled()) {
            attendanceGpsFailed("Opsi developer / Debug USB terdeteksi aktif. Matikan terlebih dahulu untuk membuka absensi.")
            return
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            locationPermission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            return
        }
        requestFreshLocation { location, error ->
            if (location == null) {
                attendanceGpsFailed(error ?: "GPS belum siap. Pastikan lokasi aktif lalu coba lagi.")
                return@requestFreshLocation
            }
            // Android 12 and later report mock fixes through isMock; older versions through the
            // deprecated flag.
            val isMock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) location.isMock else @Suppress("DEPRECATION") location.isFromMockProvider
            if (isMock) {
                attendanceGpsFailed("GPS perangkat terdeteksi tidak valid. Nonaktifkan Mock Location/Fake GPS lalu coba lagi.")
                return@requestFreshLocation
            }
            if (!location.hasAccuracy() || location.accuracy > 100f) {
                attendanceGpsFailed("Akurasi GPS belum cukup baik. Aktifkan lokasi presisi dan coba di area terbuka.")
                return@requestFreshLocation
            }
            // Example: a fix accepted at time T lets attendance URLs pass interceptAttendance
            // until T + 120000 ms.
            attendanceGpsApprovedUntil = System.currentTimeMillis() + 120_000L
            val target = pendingAttendanceUrl
            pendingAttendanceUrl = null
            locationPurpose = "bridge"
            showLoading("GPS aman. Membuka scan wajah…", false)
            if (!target.isNullOrBlank()) {
                // Drops saved form autofill data before the scan page opens.
                web.clearFormData()
                web.loadUrl(target)
            } else {
                web.visibility = View.VISIBLE
                hideLoading()
            }
        }
    }

    /**
     * Returns locationPurpose to "bridge" and shows the message with a retry button that reruns
     * the whole GPS gate.
     */
    private fun attendanceGpsFailed(message: String) {
        locationPurpose = "bridge"
        showLoading(message, true)
        retryButton.setOnClickListener {
            showLoading("Memeriksa keamanan GPS perangkat…", false)
            verifyAttendanceGps()
        }
    }

    /**
     * Accepts a fix only if it has accuracy of 100 m or better, is not a mock, and is no older
     * than maxAgeMs on the elapsed-realtime clock. Example: a fix 10 s old passes with 15000 and
     * fails with 5000; a fix without a timestamp gets age Long.MAX_VALUE and fails.
     */
    internal fun isSafeRecentLocation(location: Location?, maxAgeMs: Long): Boolean {
        if (location == null || !location.hasAccuracy() || location.accuracy > 100f) return false
        val mock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) location.isMock else @Suppress("DEPRECATION") location.isFromMockProvider
        if (mock) return false
        val age = if (location.elapsedRealtimeNanos > 0)
            ((SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000).coerceAtLeast(0)
        else Long.MAX_VALUE
        return age <= maxAgeMs
    }

    /**
     * Tries the last known fix first (accepted if safe and at most 15 s old). Otherwise it asks
     * for up to three high-accuracy updates about every 700 ms and takes the most accurate safe
     * fix from the first batch that has one. After 4.5 s it falls back to the last known fix if
     * that is safe and at most 30 s old.
     */
    @SuppressLint("MissingPermission")
    private fun requestFreshLocation(onDone: (Location?, String?) -> Unit) {
        // Drop the receiver left by the previous attempt.
        locationCallback?.let(fused::removeLocationUpdates)
        fused.lastLocation.addOnSuccessListener { last ->
            if (isFinishing || isDestroyed) return@addOnSuccessListener
            // A recent safe fix responds instantly. Otherwise actively request a fused fix below.
            if (isSafeRecentLocation(last, 15_000)) {
                onDone(last, null)
                return@addOnSuccessListener
            }

            val callback = object : LocationCallback() {
                override fun onLocationResult(result: LocationResult) {
                    // An older request that was replaced by a newer call ignores its results.
                    if (locationCallback !== this) return
                    val best = result.locations
                        .filter { isSafeRecentLocation(it, 15_000) }
                        .minByOrNull { it.accuracy } ?: return
                    fused.removeLocationUpdates(this)
                    locationCallback = null
                    onDone(best, null)
                }
            }
            locationCallback = callback
            try {
                val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 700)
                    .setMinUpdateIntervalMillis(350)
                    .setMaxUpdateDelayMillis(1_200)
                    .setMaxUpdates(3)
                    .setWaitForAccurateLocation(false)
                    .build()
                fused.requestLocationUpdates(request, callback, mainLooper)
                // The timeout runs only if this callback is still the live one, that is, if no fix
                // has been accepted yet.
                web.postDelayed({
                    if (isFinishing || isDestroyed || locationCallback !== callback) return@postDelayed
                    fused.removeLocationUpdates(callback)
                    locationCallback = null
                    fused.lastLocation.addOnSuccessListener { fallback ->
                        if (isSafeRecentLocation(fallback, 30_000)) onDone(fallback, null)
                        else onDone(null, "GPS belum mendapat lokasi presisi. Pastikan lokasi aktif lalu coba lagi.")
                    }.addOnFailureListener { onDone(null, "GPS tidak dapat diakses.") }
                }, 4_500)
            } catch (_: SecurityException) {
                locationCallback = null
                onDone(null, "Izin lokasi belum diberikan.")
            } catch (_: Exception) {
                locationCallback = null
                onDone(null, "Layanan GPS bermasalah.")
            }
        }.addOnFailureListener {
            if (!isFinishing && !isDestroyed) onDone(null, "GPS tidak dapat diakses.")
        }
    }

    /**
     * The page-driven path: it asks for a single high-accuracy update and, after 12 s, uses the
     * last known fix of any age. Mock and accuracy checks happen in processLocation, and the nonce
     * from the page is bound into the signature.
     */
    @SuppressLint("MissingPermission")
    private fun verifyLocation(nonce: String) {
        pendingNonce = nonce
        locationPurpose = "bridge"
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            locationPermission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            return
        }
        locationCallback?.let(fused::removeLocationUpdates)
        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // The request allows one update, so the listener is removed on the first result,
                // with or without a location.
                locationCallback?.let(fused::removeLocationUpdates)
                locationCallback = null
                result.lastLocation?.let { processLocation(it, nonce) } ?: sendError("GPS belum mendapatkan lokasi. Pastikan Lokasi aktif lalu coba lagi.")
            }
        }
        locationCallback = callback
        try {
            val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1_000)
                .setMinUpdateIntervalMillis(500)
                .setMaxUpdateDelayMillis(3_000)
                .setMaxUpdates(1)
                .setWaitForAccurateLocation(false)
                .build()
            fused.requestLocationUpdates(request, callback, mainLooper)
            // After 12 s without an update the request is dropped in favour of the last known fix.
            web.postDelayed({
                if (isFinishing || isDestroyed || locationCallback !== callback) return@postDelayed
                fused.removeLocationUpdates(callback)
                locationCallback = null
                fused.lastLocation
                    .addOnSuccessListener { last ->
                        if (isFinishing || isDestroyed) return@addOnSuccessListener
                        if (last != null) processLocation(last, nonce)
                        else sendError("GPS belum siap. Aktifkan lokasi presisi lalu tekan Coba Lagi.")
                    }
                    .addOnFailureListener {
                        if (!isFinishing && !isDestroyed) sendError("GPS tidak dapat diakses. Coba lagi.")
                    }
            }, 12_000)
        } catch (_: SecurityException) {
            sendError("Izin lokasi belum diberikan.")
        } catch (_: Exception) {
            sendError("Layanan GPS bermasalah. Coba lagi.")
        }
    }

    /**
     * Rejects mock fixes and fixes worse than 100 m, then signs "ts|lat|lng|acc|mock|nonce". For
     * example, latitude 1.5, longitude 2.25 and accuracy 8.0 give "<ts>|1.5|2.25|8.0|0|<nonce>".
     * The payload carries the same text fields, so the server can rebuild the exact signed string.
     */
    private fun processLocation(location: Location, nonce: String) {
        if (isFinishing || isDestroyed) return
        val mock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) location.isMock else @Suppress("DEPRECATION") location.isFromMockProvider
        if (mock) { sendError("Fake GPS / Mock Location terdeteksi. Absensi diblokir."); return }
        if (!location.hasAccuracy() || location.accuracy > 100f) {
            sendError("Akurasi GPS belum cukup baik. Coba di tempat terbuka.")
            return
        }
        val ts = System.currentTimeMillis()
        val lat = location.latitude.toString(); val lng = location.longitude.toString()
        // Always "0", because mock fixes have already been rejected above.
        val acc = location.accuracy.toString(); val mockFlag = "0"
        val signed = "$ts|$lat|$lng|$acc|$mockFlag|$nonce"
        val payload = JSONObject()
            .put("ok", true).put("ts", ts).put("lat", lat).put("lng", lng)
            .put("acc", acc).put("mock", mockFlag).put("signature", hmac(signed))
        safeEvaluate("window.onNativeLocation && window.onNativeLocation(${JSONObject.quote(payload.toString())})")
    }

    /**
     * HMAC-SHA256 with the build's native secret, written as 64 lowercase hex characters; any
     * failure yields an empty string instead of an exception.
     */
    private fun hmac(message: String): String = try {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(BuildConfig.NATIVE_SECRET.toByteArray(), "HmacSHA256"))
        mac.doFinal(message.toByteArray()).joinToString("") { "%02x".format(it) }
    } catch (_: Exception) { "" }

    /**
     * Errors use the same page callback as locations, with ok:false and a message.
     */
    private fun sendError(message: String) {
        val payload = JSONObject().put("ok", false).put("message", message)
        safeEvaluate("window.onNativeLocation && window.onNativeLocation(${JSONObject.quote(payload.toString())})")
    }

    /**
     * The script is posted to the main thread and the checks are repeated there, since the
     * activity can finish in between.
     */
    private fun safeEvaluate(script: String) {
        if (!::web.isInitialized || isFinishing || isDestroyed) return
        web.post {
            // WebView can be destroyed between the caller's lifecycle check and
            // execution. Keep JavaScript dispatch confined to a still-attached view.
            if (!isFinishing && !isDestroyed && web.parent != null) web.evaluateJavascript(script, null)
        }
    }

    /**
     * Saves the WebView history so runStartupSecurityCheck can restore it after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) { if (::web.isInitialized) web.saveState(outState); super.onSaveInstanceState(outState) }

    /**
     * Ends a scan, answers a pending camera request and stops location updates before the WebView
     * is torn down, so no callback can reach a destroyed view.
     */
    override fun onDestroy() {
        closeInlineFace()
        pendingWebPermission?.deny()
        pendingWebPermission = null
        locationCallback?.let(fused::removeLocationUpdates)
        locationCallback = null
        updateExecutor.shutdown()
        if (::web.isInitialized) {
            web.removeJavascriptInterface("KanakaNative")
            web.stopLoading(); web.webChromeClient = null; web.destroy()
        }
        super.onDestroy()
    }

    /**
     * JavaScript interface methods run on a WebView background thread, so each method that touches
     * views or state first moves to the main thread.
     */
    inner class NativeBridge {
        /**
         * Lets the page detect which native scan protocol is available.
         */
        @JavascriptInterface fun faceScanVersion(): Int = 1
        /**
         * Starts a scan only on a native scan page, with no scan running and with both checks
         * passed. type must be "in" or "out", and csrf must be 32 to 128 hex characters; every
         * refusal is reported through onNativeFaceScan.
         */
        @JavascriptInterface fun startFaceScan(type: String, csrf: String) {
            runOnUiThread {
                if (!isNativeFacePage()) return@runOnUiThread
                if (!nativeFaceActive && !updateRequired && startupSecurityPassed) {
                    if (type in listOf("in", "out") && Regex("[0-9A-Fa-f]{32,128}").matches(csrf)) {
                        startInlineFace(type, csrf)
                        return@runOnUiThread
                    }
                    safeEvaluate("window.onNativeFaceScan && window.onNativeFaceScan('{\"ok\":false,\"error\":\"Sesi scan tidak valid.\"}')")
                    return@runOnUiThread
                }
                safeEvaluate("window.onNativeFaceScan && window.onNativeFaceScan(" +
                    JSONObject.quote(JSONObject().put("ok", false)
                        .put("error", "Kamera masih aktif atau pemeriksaan aplikasi belum selesai. Buka ulang halaman scan.")
                        .toString()) + ")")
            }
        }
        // These bridge methods are reachable from WebView JavaScript. Accept
        // native presentation/notification side effects only from our HTTPS host.
        @JavascriptInterface fun openNotificationSettings() {
            runOnUiThread {
                if (!::web.isInitialized) return@runOnUiThread
                val host = Uri.parse(BuildConfig.BASE_URL).host
                val current = web.url?.let(Uri::parse) ?: return@runOnUiThread
                if (current.host != host || current.scheme != "https") return@runOnUiThread
                try {
                    startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, packageName))
                } catch (_: Exception) {
                    startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName)))
                }
            }
        }
        /**
         * True only when notifications are enabled for the app and the channel exists and allows
         * badges; it runs directly on the bridge thread and changes nothing.
         */
        @JavascriptInterface fun notificationBadgeEnabled(): Boolean {
            val manager = getSystemService(NotificationManager::class.java)
            return manager.areNotificationsEnabled() &&
                manager.getNotificationChannel(NOTIFICATION_CHANNEL)?.canShowBadge() == true
        }
        /**
         * The count is accepted only from the app's https host and within 0 to 100000; 0 clears
         * the app's notifications.
         */
        @JavascriptInterface fun syncNotificationBadge(unread: Int) {
            runOnUiThread {
                if (!::web.isInitialized) return@runOnUiThread
                val host = Uri.parse(BuildConfig.BASE_URL).host
                val current = web.url?.let(Uri::parse) ?: return@runOnUiThread
                if (current.host != host || current.scheme != "https" || unread !in 0..100_000) return@runOnUiThread
                syncDeviceBadge(unread)
            }
        }
        /**
         * Host-checked the same way; length limits, permission and duplicate ids are handled in
         * showAttendanceNotification.
         */
        @JavascriptInterface fun notifyDevice(id: Int, title: String, body: String) {
            runOnUiThread {
                if (!::web.isInitialized) return@runOnUiThread
                val host = Uri.parse(BuildConfig.BASE_URL).host
                val current = web.url?.let(Uri::parse) ?: return@runOnUiThread
                if (current.host != host || current.scheme != "https") return@runOnUiThread
                showAttendanceNotification(id, title, body)
            }
        }
        /**
         * Host-checked; a missing or blank nonce is answered with an error through the location
         * callback instead of starting GPS.
         */
        @JavascriptInterface fun verifyLocation(nonce: String?) {
            runOnUiThread {
                if (!::web.isInitialized) return@runOnUiThread
                val host = Uri.parse(BuildConfig.BASE_URL).host
                val current = web.url?.let(Uri::parse) ?: return@runOnUiThread
                if (current.host != host || current.scheme != "https") return@runOnUiThread
                locationPurpose = "bridge"
                if (!nonce.isNullOrBlank()) this@MainActivity.verifyLocation(nonce) else sendError("Permintaan verifikasi GPS tidak valid.")
            }
        }
    }
}
