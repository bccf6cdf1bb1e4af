// Stand-in for the unserved Firebase JobDispatcher (com.firebase:firebase-jobdispatcher): the
// conditions a Job waits for.
package com.firebase.jobdispatcher;

public final class Constraint {
    /** Run only while some network is connected. */
    public static final int ON_ANY_NETWORK = 1;

    private Constraint() {
    }
}
