/*
 * Turns incoming push messages into a single high-priority notification that opens the main
 * activity. Each message passes through several filters before anything is shown: notification
 * permission, a usable id, a send time within five minutes of now, a non-blank body, and a 24-hour
 * duplicate check in PushNotificationStore. The unread count and the latest push token are kept in
 * the "push" preferences.
 */
package com.talvolor.group

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class KanakaMessagingService : FirebaseMessagingService() {
    private val notificationLogo: Bitmap by lazy {
        BitmapFactory.decodeResource(resources, R.drawable.launcher_brand)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The latest token is only stored locally, under "token" in the "push" preferences.
        getSharedPreferences("push", Context.MODE_PRIVATE).edit().putString("token", token).apply()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // On Android 13 and later, messages are dropped without a trace while notification
        // permission is missing, and their id is not marked as seen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        val parsedId = message.data["id"]?.toIntOrNull()?.takeIf { it > 0 }
        // A positive numeric "id" wins; otherwise the message id's hash is masked to be
        // non-negative (-5 becomes 0x7ffffffb). A message with neither is dropped, and a masked
        // hash of 0 is later rejected by markNew.
        val id = parsedId ?: message.messageId?.hashCode()?.and(0x7fffffff) ?: return
        val now = System.currentTimeMillis()
        // A sentTime of 0 skips this check; otherwise a message sent 6 minutes ago, or stamped 6
        // minutes in the future, is dropped.
        if (message.sentTime > 0 && (message.sentTime > now + 5 * 60_000 || now - message.sentTime > 5 * 60_000)) return
        val title = (message.data["title"] ?: message.notification?.title ?: "Kanaka Nexus").take(200)
        val body = (message.data["body"] ?: message.notification?.body ?: "").take(2000)
        if (body.isBlank()) return
        // The id is marked as seen only after every content check passes, so a filtered message
        // does not use up its id.
        if (!PushNotificationStore.markNew(this, id)) return

        // A payload count is clamped to 1..100000; without one, the stored count is reused, with a
        // minimum of 1, and the chosen value is saved for the next message.
        val unread = message.data["unread"]?.toIntOrNull()?.coerceIn(1, 100000)
            ?: getSharedPreferences("push", MODE_PRIVATE).getInt("unread", 1).coerceAtLeast(1)
        getSharedPreferences("push", MODE_PRIVATE).edit().putInt("unread", unread).apply()

        val manager = getSystemService(NotificationManager::class.java)
        val sound = Uri.parse("android.resource://$packageName/${R.raw.notify}")
        // The channel is created on every message under a fixed id, with a custom sound from the
        // raw resources.
        val channel = NotificationChannel("kanaka_absensi_v2", "Notifikasi Kanaka Nexus", NotificationManager.IMPORTANCE_HIGH).apply {
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setShowBadge(true)
            setSound(sound, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            enableVibration(true)
        }
        manager.createNotificationChannel(channel)
        val openIntent = Intent(this, MainActivity::class.java).apply {
            action = "com.talvolor.group.OPEN_BELL"
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means all pushes share one pending intent, which
        // always opens the activity with the OPEN_BELL action.
        val pending = PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // The fixed tag and id make each push replace the previous notification, and the unread
        // count is carried as the notification number.
        manager.notify(PushNotificationStore.BADGE_TAG, PushNotificationStore.BADGE_ID, NotificationCompat.Builder(this, "kanaka_absensi_v2")
            .setSmallIcon(R.drawable.ic_stat_kanaka)
            .setContentTitle(title)
            .setContentText(body)
            .setLargeIcon(notificationLogo)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setColor(Color.rgb(158, 190, 25))
            .setColorized(false)
            .setNumber(unread)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build())
    }
}
