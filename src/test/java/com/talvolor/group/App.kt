package com.talvolor.group

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.webkit.WebView
import android.widget.TextView
import host.Host
import java.io.File
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the app and plays the portal's part around it. */
object App {
    /** Starts the app as the launcher would, its notifications allowed as the user would. */
    fun start(intent: Intent? = null): ActivityController<MainActivity> {
        Host.start()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** Starts the app, waits for the portal home and plays its load. */
    fun home(): ActivityController<MainActivity> = start().also {
        val web = Host.web(it.get())
        Host.runUntil("the portal home") { shadowOf(web).lastLoadedUrl == "https://portal.example/" }
        Host.finishLoad(web)
        Host.runUntil("the page to show") { web.isShown }
    }

    fun web(controller: ActivityController<MainActivity>): WebView = Host.web(controller.get())

    /** What the app last answered the page through `window.[callback]`. */
    fun answer(controller: ActivityController<MainActivity>, callback: String): JSONObject {
        val script = shadowOf(web(controller)).lastEvaluatedJavascript
        check(script.startsWith("window.$callback && window.$callback(")) { "Last script: $script" }
        return JSONObject(JSONTokener(script.substringAfter("window.$callback(").dropLast(1)).nextValue() as String)
    }

    fun shows(controller: ActivityController<MainActivity>, text: String) = Host.shownTexts(controller.get()).any { it.startsWith(text) }

    fun button(controller: ActivityController<MainActivity>, text: String) =
        Host.views(controller.get()).first { it is TextView && it.isShown && it.text == text }

    /** Feeds the device's GPS a fix taken now. */
    fun fix(accuracy: Float = 8f, mock: Boolean = false) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -6.2; longitude = 106.8; this.accuracy = accuracy; isMock = mock
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    /** Runs [block] while the stand-in's data file holds the [change]d data, or is gone when [change] is null. */
    fun <T> serving(change: ((JSONObject) -> Any?)?, block: () -> T): T {
        val file = File(System.getProperty("portal.data"))
        val saved = file.readText()
        try {
            if (change == null) file.delete() else file.writeText(JSONObject(saved).also { change(it) }.toString())
            return block()
        } finally {
            file.writeText(saved)
        }
    }
}
