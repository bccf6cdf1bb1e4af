/*
 * Runs as a Firebase JobDispatcher job that asks the server whether a newer client build exists
 * and stores the answer through PageWerkzApp's static setters. onStartJob reads the installed
 * version and, if there is one, starts checkClientUpdate with an anonymous callback. That
 * callback, not onStartJob, ends the job through jobFinished: success asks for a reschedule and
 * failure does not. A reply that is null or does not look like a JSON object leaves the stored
 * values as they were.
 */
package com.galnovel.pagewerkz.services;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.DeviceInfo;
import com.galnovel.library.PageWerkzApp;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateCheckerJobServices extends JobService {

    public static final String ACTION_CLIENT_UPDATE = "com.galnovel.services.action.client_update";
    public static final String EXTRA_CLIENT_CURRENT_VERSION = "com.galnovel.services.extra.client_current_version";

    public static final String TAG_UPDATE_JOB_SERVICES = "com.galnovel.services.tag.update_checker_services";

    public static final String RESULT_CODE = "resultCode";
    public static final String RESULT_VALUE = "resultValue";

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {

        // A null version means no request is sent, and the false return below then tells the
        // dispatcher the job is already done.
        String currentVersion = DeviceInfo.getAppVersion();
        if (currentVersion != null){
            PageWerkzApp.checkClientUpdate(currentVersion, new CallBackAPI() {
                @Override
                public void onStart(String message, CallBackSource callBackSource) {

                }

                @Override
                public void onSuccess(String result, CallBackSource callBackSource) {
                    if (result != null){
                        // Only a body that opens with a brace is parsed; anything else falls
                        // through to jobFinished with a reschedule.
                        if (result.startsWith("{")){
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                // The setters run in order, so a missing key stops at that key:
                                // without "url", updateType and version are stored but url,
                                // changelog and minimum are not.
                                PageWerkzApp.setUpdateType(jsonObject.getInt("updateType"));
                                PageWerkzApp.setLatestVersion(jsonObject.getString("version"));
                                PageWerkzApp.setPlayStoreUrl(jsonObject.getString("url"));
                                PageWerkzApp.setChangeLog(jsonObject.getString("changelog"));
                                PageWerkzApp.setMinimumVersion(jsonObject.getString("minimum"));

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Mark the job finished and ask for it to be rescheduled.
                    jobFinished(jobParameters, true);
                }

                @Override
                public void onFailure(String error, CallBackSource callBackSource) {
                    // No reschedule is requested, so a failed check is not retried through this
                    // flag.
                    jobFinished(jobParameters, false);
                }

                @Override
                public void onProgress(long bytesWritten, long totalSize, String message, CallBackSource callBackSource) {

                }

                @Override
                public void onScroll(CallBackSource callBackSource) {

                }

                @Override
                public void onScrollBottom(CallBackSource callBackSource) {

                }

                @Override
                public void onScrollTop(CallBackSource callBackSource) {

                }
            });
        }

        // True while the check above is still running: its callback ends the job with jobFinished.
        return currentVersion != null;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false means a job the system stops early is dropped rather than retried.
        return false;
    }
}
