// The host's part that Robolectric leaves out, for the start (Start.kt) and the tests: Android
// starts the manifest's FirebaseInitProvider and has an "AndroidKeyStore" provider
// (AndroidKeyStore.kt); its main thread keeps running; its WebView calls the page callbacks; a
// person reads the screen.
package host

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.webkit.WebView
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import java.security.Security
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object Host {
    fun start() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStore())
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.talvolor.group.firebaseinitprovider")
        }
    }

    /** Runs the main looper and its clock, as the main thread would, until [done] holds (15 s at most). */
    fun runUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }

    /** Plays the load of the URL that [web] was last asked for: the page starts and finishes. */
    fun finishLoad(web: WebView) {
        val url = shadowOf(web).lastLoadedUrl
        shadowOf(web).webViewClient.onPageStarted(web, url, null)
        shadowOf(web).webViewClient.onPageFinished(web, url)
    }

    /** The views under [activity]'s window, depth first. */
    fun views(activity: Activity): List<View> {
        val all = ArrayList<View>()
        fun walk(view: View) { all += view; if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i)) }
        walk(activity.window.decorView)
        return all
    }

    /** The app's own WebView: the first one in its window. */
    fun web(activity: Activity) = views(activity).filterIsInstance<WebView>().first()

    /** The texts a person sees, in order. */
    fun shownTexts(activity: Activity) = views(activity).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }
}
