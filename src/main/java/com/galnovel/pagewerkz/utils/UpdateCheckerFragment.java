/*
 * Builds an update prompt from arguments that getInstance packs into a Bundle and onCreateDialog
 * reads back through requireArguments. The forced flag drives three choices at once: whether the
 * dialog can be cancelled, whether it gets a negative button, and whether Update calls
 * MainActivity.ExitApp after starting a view intent for the URL.
 */
package com.galnovel.pagewerkz.utils;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.activity.MainActivity;

/**
 * Update prompt: the new version and its change log, and an Update button that opens the store
 * page. An optional update can be put off with Later; a forced one cannot be dismissed, and Update
 * leaves the app.
 */
public class UpdateCheckerFragment extends DialogFragment {

    private static final String KEY_VERSION = "version";
    private static final String KEY_CHANGE_LOG = "changeLog";
    private static final String KEY_URL = "url";
    private static final String KEY_FORCED = "isForced";

    /**
     * The values go into the fragment's arguments rather than fields, so a fragment the system
     * recreates still finds them when it rebuilds the dialog.
     */
    public static UpdateCheckerFragment getInstance(String version, String changeLog, String url, boolean isForced) {
        Bundle args = new Bundle();
        args.putString(KEY_VERSION, version);
        args.putString(KEY_CHANGE_LOG, changeLog);
        args.putString(KEY_URL, url);
        args.putBoolean(KEY_FORCED, isForced);
        UpdateCheckerFragment fragment = new UpdateCheckerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        final String url = args.getString(KEY_URL);
        final boolean isForced = args.getBoolean(KEY_FORCED);
        // A non-cancelable DialogFragment ignores Back and outside touches, so a forced prompt can
        // only be closed by its Update button.
        setCancelable(!isForced);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
                .setTitle(getString(R.string.str_update_available, args.getString(KEY_VERSION)))
                .setMessage(args.getString(KEY_CHANGE_LOG))
                .setPositiveButton(R.string.str_update_now, (dialog, which) -> {
                    // The URL is opened by whatever handles ACTION_VIEW. In the forced case the
                    // app exits right after handing it over.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    if (isForced) {
                        MainActivity.ExitApp();
                    }
                });
        if (!isForced) {
            builder.setNegativeButton(R.string.str_later, null);
        }
        return builder.create();
    }
}
