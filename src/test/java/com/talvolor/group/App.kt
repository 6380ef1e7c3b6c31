package com.talvolor.group

import android.Manifest
import android.content.Intent
import android.webkit.WebView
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
