// The app's start on this machine, as README.md gives it: the portal stand-in serves
// (stubs/portal/serve.sh), Robolectric is the device and this class its launcher.
package host

import com.talvolor.group.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun start() {
        Host.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = Host.web(activity)
        Host.runUntil("the release check") { shadowOf(web).lastLoadedUrl != null || Host.shownTexts(activity).isNotEmpty() }
        if (shadowOf(web).lastLoadedUrl != null) {
            Host.finishLoad(web)
            Host.runUntil("the page to show") { web.isShown }
        }
        println("Overlay: ${Host.shownTexts(activity).ifEmpty { "hidden" }}")
        println("WebView: ${web.url} (${if (web.isShown) "shown" else "hidden"})")
    }
}
