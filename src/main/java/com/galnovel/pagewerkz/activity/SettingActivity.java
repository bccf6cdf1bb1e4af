/*
 * Presents a settings screen whose four buttons reset app data at growing scope, each behind a
 * confirmation dialog that cannot be cancelled by tapping outside. Initialize needs a network
 * connection; it resets settings, starts a library download and closes the screen. Clear All calls
 * PageWerkzApp.ResetUserData. Remove All empties the books table, deletes and recreates the
 * contents directory, and deletes every settings file except the user's two databases. Restore
 * Factory runs FactoryTask, which wipes the app files directory off the UI thread while a progress
 * dialog is shown, then closes the screen.
 */
package com.galnovel.pagewerkz.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.fragment.AccountFragment;
import com.galnovel.pagewerkz.fragment.ReadingRoomFragment;
import com.galnovel.pagewerkz.utils.Utality;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class SettingActivity extends AppCompatActivity {
    /**
     * All buttons and the warning text are looked up in initUI; catchEvent dereferences them, so
     * initUI must run first.
     */
    private Button btnInitialize,btnClearAll,btnRemoveAll,btnFactory,btnBack;
    private TextView txtWarning;
    /**
     * Self-reference so the anonymous listeners and FactoryTask can reach the activity, because
     * inside them "this" is the listener or task.
     */
    private SettingActivity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Only phones are locked to portrait; tablets keep the orientation the system chooses.
        if (!PageWerkzApp.isTablet()){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        activity=this;
        initUI();
        catchEvent();
    }

    /**
     * Binds each view from activity_setting and gives it the app's shared regular typeface.
     */
    private void initUI(){
        btnInitialize= findViewById(R.id.btn_Initialize);
        btnInitialize.setTypeface(PageWerkzApp.roboRegular);
        btnClearAll=findViewById(R.id.btn_ClearAll);
        btnClearAll.setTypeface(PageWerkzApp.roboRegular);
        btnRemoveAll=findViewById(R.id.btn_RemoveAll);
        btnRemoveAll.setTypeface(PageWerkzApp.roboRegular);
        btnFactory=findViewById(R.id.btn_restoreFactory);
        btnFactory.setTypeface(PageWerkzApp.roboRegular);
        txtWarning=findViewById(R.id.txtWarning);
        txtWarning.setTypeface(PageWerkzApp.roboRegular);
        btnBack=findViewById(R.id.btnCloseSetting);
        btnBack.setTypeface(PageWerkzApp.roboRegular);
    }

    /**
     * Attaches one click listener per button; each destructive action waits for the positive
     * button of its confirmation dialog.
     */
    private void catchEvent(){
       btnInitialize.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               // The network check happens before the dialog, so without a connection the user
               // gets only a toast and nothing is reset.
               if (Utality.isNetworkAvailable()) {
                   AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                   dialogBuilder.setMessage(PageWerkzApp.getAppContext().getResources().getString(R.string.str_init_app_msg_confirm));
                   dialogBuilder.setCancelable(false);
                   dialogBuilder.setPositiveButton(activity.getString(R.string.str_ok),
                           new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int id) {
                                      // The reset runs before the library download starts, and the
                                      // activity closes without waiting for the download.
                                      PageWerkzApp.ResetSetting();
                                      ReadingRoomFragment.downloadLibrary();
                                   dialog.cancel();

                                   activity.finish();

                               }
                           });

                   dialogBuilder.setNegativeButton(activity.getString(R.string.str_cancel),
                           new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                   dialog.cancel();
                               }
                           });
                   dialogBuilder.show();
               } else {

                   Toast.makeText(PageWerkzApp.getAppContext(),getString(R.string.str_check_internet_library), Toast.LENGTH_LONG).show();
               }
           }
       });

       btnClearAll.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               // Clear All is the narrowest reset and the screen stays open afterwards.
               AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
               dialogBuilder.setMessage(PageWerkzApp.getAppContext().getResources().getString(R.string.str_clr_ans_book_msg_confirm));
               dialogBuilder.setCancelable(false);
               dialogBuilder.setPositiveButton(activity.getString(R.string.str_ok),
                       new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                               PageWerkzApp.ResetUserData();
                               dialog.cancel();
                           }
                       });

               dialogBuilder.setNegativeButton(activity.getString(R.string.str_cancel),
                       new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               dialog.cancel();
                           }
                       });
               dialogBuilder.show();
           }
       });

       btnRemoveAll.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
               dialogBuilder.setCancelable(false);
               dialogBuilder.setMessage(PageWerkzApp.getAppContext().getResources().getString(R.string.str_remove_books_device_helptxt));
               dialogBuilder.setPositiveButton(activity.getString(R.string.str_ok),
                       new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                               // The user database is at <syncDir>settings/<userID>.db; only its
                               // books table is emptied, and the rest of the database stays.
                               String userDbPath = PageWerkzApp.getSyncDir() + "settings/" + PageWerkzApp.getUserID() + ".db";
                               SQLiteDatabase userDb = SQLiteDatabase.openDatabase(userDbPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                               userDb.execSQL("DELETE FROM books");
                               userDb.close();

                               File contentFile = new File(PageWerkzApp.getContentsDir());
                               PageWerkzApp.recursiveDelete(contentFile);
                               // The contents directory is recreated empty right after the
                               // recursive delete, so code that writes book files later still
                               // finds it.
                               contentFile.mkdir();

                               File folder = new File(PageWerkzApp.getSyncDir() + "settings/");
                               File[] listOfFiles = folder.listFiles();
                               Timber.d("FilesSize: " + listOfFiles.length);
                               // getFileNames returns null for an empty array, so this path
                               // assumes the settings folder holds at least one file.
                               String[] filesArray = getFileNames(listOfFiles);
                               List<String> list = new ArrayList<String>();
                               Collections.addAll(list, filesArray);
                               // keep the user's own databases, delete every other settings file
                               list.remove(PageWerkzApp.getUserID()+".db");
                               list.remove(PageWerkzApp.getUserID()+"_carrotz.db");
                               for (int i = 0; i <list.size() ; i++) {
                                   Timber.d("FilesFileName:" + list.get(i));
                                   File file = new File(PageWerkzApp.getSyncDir()+"settings/"+list.get(i));
                                   // Names come from listFiles on the same folder, so the exists
                                   // check only matters if a file vanished in the meantime.
                                   if (file.exists()){
                                       file.delete();
                                       Timber.e(file.getAbsolutePath(), String.valueOf(file.exists()));
                                   }
                               }
                               // Refreshes the reading room list after the deletions so it no
                               // longer shows the removed books.
                               ReadingRoomFragment.setAdapter();
                               dialog.cancel();
                           }
                       });

               dialogBuilder.setNegativeButton(activity.getString(R.string.str_cancel),
                       new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               dialog.cancel();
                           }
                       });
               dialogBuilder.show();
           }
       });

       btnFactory.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
               dialogBuilder.setMessage(PageWerkzApp.getAppContext().getResources().getString(R.string.str_restore_to_factory_helptxt));
               dialogBuilder.setCancelable(false);
               dialogBuilder.setPositiveButton(activity.getString(R.string.str_ok),
                       new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                               // The confirmation dialog is not cancelled here; the task finishes
                               // the activity when it is done.
                               new FactoryTask(activity).execute();
                           }
                       });

               dialogBuilder.setNegativeButton(activity.getString(R.string.str_cancel),
                       new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               dialog.cancel();
                           }
                       });
               dialogBuilder.show();
           }
       });

       btnBack.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               finish();
           }
       });

    }
    /**
     * Factory reset on a worker thread. A ProgressDialog is shown in onPreExecute, the wipe runs
     * in doInBackground, and onPostExecute dismisses the dialog and finishes the outer activity.
     */
    private class FactoryTask extends AsyncTask<Void, Integer, Void> {
        private ProgressDialog dialog;

        public FactoryTask(SettingActivity activity) {
            // The dialog is bound to the activity passed in, so that activity must still be alive
            // when the task is executed and when it posts its result.
            dialog = new ProgressDialog(activity);

        }
        protected void onPreExecute() {
            dialog.setMessage("Resetting as Factory, Please wait...");
            dialog.show();
        }

        protected void onPostExecute(Void v) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            if (dialog != null) {
                dialog = null;
            }
            activity.finish();

        }
        protected Void doInBackground(Void... params) {
            // Deletes the whole app files directory and then calls initApp, so everything under it
            // is rebuilt from scratch.
            File appFolder= new File(PageWerkzApp.getAppFilesDir());
            PageWerkzApp.recursiveDelete(appFolder);
            PageWerkzApp.initApp();
            // Logout is posted to the UI thread because it is UI code. runOnUiThread only queues
            // it from this worker thread, so copyLibrary may start before Logout has run.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AccountFragment.Logout();
                }
            });
            // Runs on the worker thread after re-initialisation; onPostExecute waits until it
            // returns.
            PagerActivity.copyLibrary();
            return null;
        }
    }

    /**
     * Performs the same steps as FactoryTask.doInBackground, but on the caller's thread and with
     * Logout called directly, then closes the screen.
     */
    private void factoryWork(){
        File appFolder= new File(PageWerkzApp.getAppFilesDir());
        PageWerkzApp.recursiveDelete(appFolder);
        PageWerkzApp.initApp();
        AccountFragment.Logout();
        PagerActivity.copyLibrary();
        activity.finish();
    }


    /**
     * Maps each File to its bare name at the same index. An empty array yields null instead of an
     * empty array.
     */
    public String[] getFileNames(File[] fileList) {

        String filename[] = new String[fileList.length];

        if (fileList.length == 0) {

            return null;
        } else {

            for (int i = 0; i < fileList.length; i++) {

                filename[i] = fileList[i].getName();
            }
        }

        return filename;
    }
}
