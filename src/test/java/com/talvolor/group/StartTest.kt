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
        val web = App.web(App.start())
        Host.runUntil("the portal home") { shadowOf(web).lastLoadedUrl != null }
        assertEquals("https://portal.example/", shadowOf(web).lastLoadedUrl)
    }
}
