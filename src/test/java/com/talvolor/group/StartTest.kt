/*
 * Checks that a fresh start loads the portal home and that a recreated activity restores the page
 * it had instead of loading home again.
 */
package com.talvolor.group

import host.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test fun startsAndLoadsThePortalWithTheCurrentRelease() {
        val app = App.start()
        val web = App.web(app)
        // Waits for any load, then checks that it is the home page.
        Host.runUntil("the portal home") { shadowOf(web).lastLoadedUrl != null }
        assertEquals("https://portal.example/", shadowOf(web).lastLoadedUrl)
        // Recreated from its saved state, the app shows the page it had, not the home again.
        shadowOf(web).pushEntryToHistory("https://portal.example/rekap.php")
        app.recreate()
        val page = { App.web(app).copyBackForwardList().currentItem?.url }
        // Ends on either a restored history item or a new load, so the check below also fails when
        // the app loaded home instead.
        Host.runUntil("a page") { page() != null || shadowOf(App.web(app)).lastLoadedUrl != null }
        assertEquals("https://portal.example/rekap.php", page())
    }
}
