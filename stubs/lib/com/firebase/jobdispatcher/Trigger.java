// Stand-in for the unserved Firebase JobDispatcher (com.firebase:firebase-jobdispatcher): when a
// Job may run.
package com.firebase.jobdispatcher;

public final class Trigger {
    final int windowStart;
    final int windowEnd;

    private Trigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }

    /** Run between windowStart and windowEnd seconds from now (for a recurring job: of each period). */
    public static Trigger executionWindow(int windowStart, int windowEnd) {
        // Not checked here; the library rejects a negative start or an end before the start.
        return new Trigger(windowStart, windowEnd);
    }
}
