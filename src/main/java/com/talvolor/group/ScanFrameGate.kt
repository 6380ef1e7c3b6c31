/*
 * Gates face-scan frames: analysis waits until the preview has run for a while, and scores are
 * sorted into ACCEPT, WAIT or REJECT. A run of low scores that lasts long enough leads to REJECT.
 * beginPreview must be called first, because it arms the start time and resets all counts.
 */
package com.talvolor.group

class ScanFrameGate {
    private var previewStartedAt = Long.MIN_VALUE
    private var previewFrames = 0
    private var lowScores = 0
    private var lowSince = 0L

    fun beginPreview(now: Long) {
        previewStartedAt = now; previewFrames = 0; lowScores = 0; lowSince = 0L
    }

    fun readyForAnalysis(now: Long): Boolean {
        // Frames are counted even before beginPreview, but they never pass until 1.5 s and 5
        // frames after it.
        previewFrames++
        return previewStartedAt != Long.MIN_VALUE && now - previewStartedAt >= 1_500L && previewFrames >= 5
    }

    fun inspectScore(score: Float, now: Long): Score {
        if (!score.isFinite() || score < 0f || score > 1f) return Score.REJECT
        // A score of 0.95 or more clears any low-score run.
        if (score >= .95) { lowScores = 0; lowSince = 0L; return Score.ACCEPT }
        if (lowScores == 0) lowSince = now
        // The third low score, arriving at least 1 s after the first, rejects; until then the
        // result is WAIT.
        lowScores++
        return if (lowScores >= 3 && now - lowSince >= 1_000L) Score.REJECT else Score.WAIT
    }

    enum class Score { ACCEPT, WAIT, REJECT }
}
