// Stand-in for the unserved Firebase JobDispatcher (com.firebase:firebase-jobdispatcher): schedules
// Jobs with the platform's JobScheduler.
package com.firebase.jobdispatcher;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

public class FirebaseJobDispatcher {
    private final Context context;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        context = driver.context;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /**
     * Schedules the job under an id made from its tag; a job already scheduled under that tag is
     * kept unless the job says to replace it.
     *
     * @throws IllegalStateException if the platform refuses the job
     */
    public void mustSchedule(Job job) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // A job without a tag fails here with NullPointerException, where the library rejects it
        // with its own validation first.
        int id = job.tag.hashCode();
        if (!job.replaceCurrent && scheduler.getPendingJob(id) != null) {
            return;
        }
        JobInfo.Builder info = new JobInfo.Builder(id, new ComponentName(context, job.service));
        long startMillis = job.trigger.windowStart * 1000L;
        long endMillis = job.trigger.windowEnd * 1000L;
        if (job.recurring) {
            // Runs once per period, in its last (end - start) milliseconds.
            info.setPeriodic(endMillis, endMillis - startMillis);
        } else {
            info.setMinimumLatency(startMillis).setOverrideDeadline(endMillis);
        }
        if ((job.constraints & Constraint.ON_ANY_NETWORK) != 0) {
            info.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        }
        info.setPersisted(job.lifetime == Lifetime.FOREVER);
        if (job.extras != null) {
            info.setExtras(toPersistable(job.extras));
        }
        // The library throws its own ScheduleFailedException here instead.
        if (scheduler.schedule(info.build()) != JobScheduler.RESULT_SUCCESS) {
            throw new IllegalStateException("Could not schedule job " + job.tag);
        }
    }

    private static PersistableBundle toPersistable(android.os.Bundle extras) {
        PersistableBundle bundle = new PersistableBundle();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value == null || value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else {
                throw new IllegalArgumentException("Extra " + key + " cannot be kept with the job");
            }
        }
        return bundle;
    }
}
