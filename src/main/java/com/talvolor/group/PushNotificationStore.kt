/*
 * Deduplicates push ids by keeping, for each id, the time it was last accepted in the "push"
 * preferences.
 */
package com.talvolor.group

import android.content.Context

object PushNotificationStore {
    // All pushes share one notification slot.
    const val BADGE_TAG = "kanaka_bell"
    const val BADGE_ID = 0

    @Synchronized fun markNew(context: Context, id: Int): Boolean {
        if (id <= 0) return false
        val prefs = context.getSharedPreferences("push", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // An id first accepted at 10:00 is rejected until 10:00 the next day; the stored time is
        // refreshed only on acceptance.
        if (prefs.getLong("seen_$id", 0L) > now - 24L * 60 * 60_000) return false
        prefs.edit().putLong("seen_$id", now).apply()
        return true
    }
}
