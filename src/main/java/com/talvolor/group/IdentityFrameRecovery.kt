/*
 * Counts missed frames from the first miss after a reset and returns STOP only once four misses
 * span at least 3 s.
 */
package com.talvolor.group

class IdentityFrameRecovery {
    enum class Action { RETRY, STOP }
    private var since: Long? = null
    private var misses = 0

    fun reset() { since = null; misses = 0 }
    fun missed(now: Long): Action {
        if (since == null) since = now
        misses++
        return if (misses >= 4 && now - since!! >= 3_000L) Action.STOP else Action.RETRY
    }
}
