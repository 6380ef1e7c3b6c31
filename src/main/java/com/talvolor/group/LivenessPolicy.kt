/*
 * Decides when a run of liveness scores is long and steady enough, and tracks the minimum and mean
 * of that run. Its companion measures the distance between 128-value face embeddings and budgets
 * the remaining scan time.
 */
package com.talvolor.group

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class LivenessPolicy {
    var count = 0; private set
    var started = 0L; private set
    var scoreMin = 1f; private set
    private var scoreSum = 0.0
    val scoreMean: Double get() = if (count == 0) 0.0 else scoreSum / count

    fun reset() { count = 0; started = 0L; scoreMin = 1f; scoreSum = 0.0 }
    fun accept(score: Float, now: Long): Boolean {
        // A single score outside [0.95, 1] or not finite restarts the run.
        if (!score.isFinite() || score < .95f || score > 1f) { reset(); return false }
        if (count == 0) started = now
        if (now - started > 8_000L) { reset(); return false }
        count++; scoreMin = min(scoreMin, score); scoreSum += score
        // Needs 8 scores within 8 s of the first, at least 3 s apart; at 400 ms spacing, the 9th
        // score at 3200 ms is the first to pass.
        return count >= 8 && now - started >= 3_000L
    }

    companion object {
        // Scan time left from the token TTL after the request time and a fixed 6 s margin.
        fun remainingScanMs(ttlSeconds: Long, requestMs: Long): Long {
            // A 60 s TTL and a 2000 ms request give 60000 - 2000 - 6000 = 52000 ms; negative
            // results become 0.
            return max(0L, ttlSeconds * 1000 - requestMs - 6_000L)
        }
        fun matches(a: FloatArray, b: FloatArray): Boolean = distance(a, b) <= .52
        fun distance(a: FloatArray, b: FloatArray): Double {
            // Euclidean distance; wrong lengths, non-finite values or any value beyond ±2 give
            // infinity, so matches fails.
            if (a.size != 128 || b.size != 128) return Double.POSITIVE_INFINITY
            var sum = 0.0
            a.indices.forEach {
                if (!a[it].isFinite() || !b[it].isFinite() || abs(a[it]) > 2f || abs(b[it]) > 2f) {
                    return Double.POSITIVE_INFINITY
                }
                val d = (a[it] - b[it]).toDouble(); sum += d * d
            }
            return sqrt(sum)
        }
    }
}
