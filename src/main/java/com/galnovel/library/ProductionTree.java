/*
 * Timber tree that forwards warning, error and assert messages to Crashlytics as non-fatal
 * reports, with priority, tag and message stored as custom keys first.
 */
package com.galnovel.library;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import timber.log.Timber;

public class ProductionTree extends Timber.Tree {
  private static final String CRASHLYTICS_KEY_PRIORITY = "priority";
  private static final String CRASHLYTICS_KEY_TAG = "tag";
  private static final String CRASHLYTICS_KEY_MESSAGE = "message";

  @Override
  protected void log(final int priority, final String tag, final String message, final Throwable throwable)  {
    if (priority == Log.VERBOSE || priority == Log.DEBUG || priority == Log.INFO) {
      return;
    }
    Crashlytics.setInt(CRASHLYTICS_KEY_PRIORITY, priority);
    Crashlytics.setString(CRASHLYTICS_KEY_TAG, tag);
    Crashlytics.setString(CRASHLYTICS_KEY_MESSAGE, message);
    // Without a throwable, the message is wrapped in a new Exception so it still reaches
    // Crashlytics as a report.
    if (throwable == null) {
      Crashlytics.logException(new Exception(message));
    } else {
      Crashlytics.logException(throwable);
    }
  }
}
