// Stand-in for the unserved Firebase JobDispatcher (com.firebase:firebase-jobdispatcher): how long
// a scheduled Job is kept.
package com.firebase.jobdispatcher;

public final class Lifetime {
    /** Kept across reboots (a persisted platform job). */
    public static final int FOREVER = 2;

    private Lifetime() {
    }
}
