/*
 * Covers the three ways the app posts notifications and what each must refuse. The bridge's
 * notifyDevice and syncNotificationBadge are used from the page. KanakaMessagingService handles
 * push messages and hands its token to the page. The OPEN_BELL intent makes the app click the
 * page's bell button. Every notification is read from the single slot with tag kanaka_bell and id
 * 0, so a later post replaces an earlier one.
 */
package com.talvolor.group

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import com.google.firebase.messaging.RemoteMessage
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val application get() = RuntimeEnvironment.getApplication()
    private val notifications get() = application.getSystemService(NotificationManager::class.java)
    private val manager get() = shadowOf(notifications)
    /**
     * null when nothing is posted in the slot.
     */
    private val shown get() = manager.getNotification("kanaka_bell", 0)

    /**
     * Builds a data message, where a null id or messageId leaves that key out and sentAgo sets
     * google.sent_time that many ms before now, or leaves it out when null.
     */
    private fun message(id: String?, body: String = "Absen masuk tercatat.", sentAgo: Long? = 0L, messageId: String? = null) = RemoteMessage(Bundle().apply {
        id?.let { putString("id", it) }
        putString("title", "Absensi"); putString("body", body); putString("unread", "250000")
        messageId?.let { putString("google.message_id", it) }
        sentAgo?.let { putLong("google.sent_time", System.currentTimeMillis() - it) }
    })

    @Test fun pageNotifiesOnceADayInOneSlotAndSyncsTheBadge() {
        val app = App.home()
        val bridge = shadowOf(App.web(app)).getJavascriptInterface("KanakaNative") as MainActivity.NativeBridge
        bridge.syncNotificationBadge(3)
        notifications.cancelAll()
        bridge.notifyDevice(11, "Pengumuman", "Rapat jam 9.")
        // The badge count synced before the post is carried as the notification's number.
        assertEquals(3, shown.number)
        notifications.cancelAll()
        bridge.notifyDevice(11, "Pengumuman", "Rapat jam 9.")
        // The same id 11 is not posted again, even after the earlier one was cancelled.
        assertNull(shown)
        bridge.notifyDevice(12, "Pengumuman", "Rapat jam 10.")
        bridge.syncNotificationBadge(5)
        // Syncing to 5 updates the number of the notification already shown in the slot.
        assertEquals(5, shown.number)
        assertEquals("Rapat jam 10.", shown.extras.getCharSequence("android.text").toString())
        assertTrue(bridge.notificationBadgeEnabled())
        bridge.syncNotificationBadge(0)
        // A count of 0 removes every notification of the app.
        assertEquals(0, manager.size())
        bridge.openNotificationSettings()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app.get()).nextStartedActivity.action)
    }

    @Test fun pushIsShownAndItsTokenHandedToThePage() {
        // The manifest must declare exactly one service for the messaging event, and it must be
        // KanakaMessagingService.
        val services = application.packageManager.queryIntentServices(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(application.packageName), 0)
        assertEquals(KanakaMessagingService::class.java.name, services.single().serviceInfo.name)
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.setupService(KanakaMessagingService::class.java)
        service.onMessageReceived(message("21"))
        // The unread value of 250000 arrives as number 100000.
        assertEquals(100000, shown.number)
        assertEquals("Absen masuk tercatat.", shown.extras.getCharSequence("android.text").toString())
        service.onNewToken("token-7")
        val app = App.home()
        shadowOf(Looper.getMainLooper()).idle()
        val script = shadowOf(App.web(app)).lastEvaluatedJavascript
        // The token is sent through a fetch to /nd/push_register.php once the portal home is up.
        assertTrue(script, script.startsWith("fetch('/nd/push_register.php'") && script.contains("\"token-7\""))
    }

    @Test fun pushRefusals() {
        val service = Robolectric.setupService(KanakaMessagingService::class.java)
        shadowOf(application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // With notifications denied, message 31 is not shown.
        service.onMessageReceived(message("31"))
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // No id, sent 6 minutes ago, dated 6 minutes ahead and a blank body: each is refused.
        for (refused in listOf(message(null), message("32", sentAgo = 6 * 60_000L), message("33", sentAgo = -6 * 60_000L), message("34", body = " "))) {
            service.onMessageReceived(refused)
        }
        assertEquals(0, manager.size())
        // Those refused were not marked as seen; the message id stands in for a missing id.
        service.onMessageReceived(message("31"))
        service.onMessageReceived(message(null, messageId = "m-1"))
        // Both posts share one slot, so size 1 only shows that at least one went through.
        assertEquals(1, manager.size())
        notifications.cancelAll()
        service.onMessageReceived(message("31"))
        service.onMessageReceived(message(null, messageId = "m-1"))
        // After cancelAll both are refused as already seen, leaving nothing posted.
        assertEquals(0, manager.size())
    }

    @Test fun notificationTapOpensTheBellAtStartAndWhileRunning() {
        // Started by the bell intent instead of the launcher.
        val app = App.start(Intent("com.talvolor.group.OPEN_BELL"))
        val web = App.web(app)
        Host.runUntil("the bell page") { shadowOf(web).lastLoadedUrl != null }
        for (round in 1..2) {
            Host.finishLoad(web)
            val script = shadowOf(web).lastEvaluatedJavascript
            // After the page finishes loading, the app runs a script that clicks the notifBtn
            // element.
            assertTrue(script, script.contains("getElementById('notifBtn')") && script.contains("b.click()"))
            shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("true")
            Host.finishLoad(web)
            // Once the script reports true, the next load runs no bell script.
            assertFalse(shadowOf(web).lastEvaluatedJavascript.contains("notifBtn"))
            // The second round repeats the bell through a new intent while the activity runs.
            app.newIntent(Intent("com.talvolor.group.OPEN_BELL"))
        }
    }
}
