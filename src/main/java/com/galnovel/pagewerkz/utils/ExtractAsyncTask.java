package com.galnovel.pagewerkz.utils;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.activity.PagerActivity;

import java.io.File;
import java.io.IOException;

import timber.log.Timber;

/**
 * Extracts the library's main.zip, already copied into the library folder, over the library in
 * the background; then stores the zip's hash as the library hash and deletes the zip. The result
 * is whether the extraction succeeded.
 */
public class ExtractAsyncTask extends AsyncTaskLoader<Boolean> {

    public ExtractAsyncTask(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // Loads on every start and caches no result, so each start extracts again.
        forceLoad();
    }

    @Override
    public Boolean loadInBackground() {
        File mainZip = new File(PageWerkzApp.getLibraryDir() + "main.zip");
        try {
            // Hashed before extracting, because the zip is deleted afterwards.
            String hashOfLibrary = Utality.generateMD5forLib();
            boolean extracted = Utality.extract(mainZip, new File(PageWerkzApp.getLibraryDir()));
            if (extracted) {
                PagerActivity.writeMD5ToLibrary(hashOfLibrary);
            }
            // The zip is deleted whether or not the extraction succeeded.
            mainZip.getCanonicalFile().delete();
            return extracted;
        } catch (IOException e) {
            Timber.e(e, "Library extraction failed");
            return false;
        }
    }
}
