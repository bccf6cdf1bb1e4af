// Stand-in for the unserved Firebase JobDispatcher (com.firebase:firebase-jobdispatcher): a platform
// JobService that passes the platform's start and stop calls on to the subclass.
package com.firebase.jobdispatcher;

public abstract class JobService extends android.app.job.JobService {

    /** @return true while work started here is still running, to be ended with jobFinished */
    public abstract boolean onStartJob(JobParameters job);

    /** @return true to have the stopped job run again */
    public abstract boolean onStopJob(JobParameters job);

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        jobFinished(job.params, needsReschedule);
    }

    @Override
    public final boolean onStartJob(android.app.job.JobParameters params) {
        return onStartJob(new JobParameters(params));
    }

    @Override
    public final boolean onStopJob(android.app.job.JobParameters params) {
        return onStopJob(new JobParameters(params));
    }
}
