// Stand-in for the unserved Firebase JobDispatcher (com.firebase:firebase-jobdispatcher): the
// running job handed to JobService, wrapping the platform's JobParameters.
package com.firebase.jobdispatcher;

public final class JobParameters {
    final android.app.job.JobParameters params;

    JobParameters(android.app.job.JobParameters params) {
        this.params = params;
    }
}
