/*
 * Cordova plugin that answers JavaScript calls from the book web view by dispatching on the action
 * name inside one execute method. Getter actions read app-wide values from PageWerkzApp and return
 * them as strings, mostly reporting an empty value as an error. Actions that change the screen
 * look up the open BookActivity from PageWerkzApp and mostly post their work onto its UI thread.
 * Submission and photo taking start other activities, and page selection closes the table of
 * contents. The first argument is read as the message for every action, and execute returns true
 * on every path, so an unknown action gets no callback.
 */
package com.galnovel.library;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.galnovel.pagewerkz.R;
import com.galnovel.pagewerkz.activity.BookActivity;
import com.galnovel.pagewerkz.activity.SubmissionActivity;
import com.galnovel.pagewerkz.activity.TocActivity;
import com.galnovel.pagewerkz.phototaking.PhotoTakingActivity;
import com.galnovel.pagewerkz.utils.Utality;

import java.io.File;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class PhysicsFirstPlugin extends CordovaPlugin {

  /**
   * Each branch compares the action with exact, case-sensitive equals. A name that matches none of
   * them falls through to return true without success or error, so the script's callbacks are
   * never invoked for it.
   */
  @Override
  public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
    try {
      // Read before dispatch, so every action needs at least one argument, even one that ignores
      // the message. With none, getString throws JSONException and the catch below sends its
      // message as the error.
      String message = args.getString(0);
      if (action.equals("log")) {
        // Only a non-empty message is logged; an empty one is reported to the script as a failure.
        if (message.length() != 0) {
          Timber.i("Pluginlog " + message);
          callbackContext.success("Log Success");
        } else {
          callbackContext.error("Log Fail");
        }
      } else if (action.equals("getDeviceID")) {
        // This getter and most that follow send an empty string back as an error, so the script's
        // failure callback marks an unset value.
        String deviceId = PageWerkzApp.getDeviceID();
        if (!deviceId.isEmpty()) {
          callbackContext.success(deviceId);
        } else {
          callbackContext.error("DeviceID Error");
        }
      } else if (action.equals("getUserID")) {
        String userId = PageWerkzApp.getUserID();
        if (!userId.isEmpty()) {
          callbackContext.success(userId);
        } else {
          callbackContext.error("UserID Error");
        }
      } else if (action.equals("getUsername")) {
        String getUsername = PageWerkzApp.getUsername();
        if (!getUsername.isEmpty()) {
          callbackContext.success(getUsername);
        } else {
          callbackContext.error("UserName Error");
        }
      } else if (action.equals("getToken")) {
        final String getTokenResult = PageWerkzApp.getToken();
        if (!getTokenResult.isEmpty()) {
          callbackContext.success(getTokenResult);
        } else {
          callbackContext.error("Token Error");
        }
      } else if (action.equals("getKey")) {
        String key = PageWerkzApp.getApiKey();
        // Unlike the other getters, the key is returned as success even when it is empty.
        callbackContext.success(key);
      } else if (action.equals("isEnableSoundingBoard")) {
        String enablesSoundingBoard = PageWerkzApp.getSoundingFlag();
        String isEnableSoundingBoard = "";
        // The match is case-sensitive: only the exact text "true" gives "1", while "True", "false"
        // or any other text gives "0".
        if (enablesSoundingBoard.equals("true")) {
          isEnableSoundingBoard = "1";
        } else {
          isEnableSoundingBoard = "0";
        }
        if (!isEnableSoundingBoard.isEmpty()) {
          callbackContext.success(isEnableSoundingBoard);
        } else {
          callbackContext.error("Sounding Board Flag Error");
        }
      } else if (action.equals("getServerTime")) {
        String serverTime = PageWerkzApp.getTimeDifference();
        if (!serverTime.isEmpty()) {
          callbackContext.success(serverTime);
        } else {
          callbackContext.error("Key Error");
        }
      } else if (action.equals("getBookID")) {
        String bookID = PageWerkzApp.getSelectedBookID();
        if (!bookID.isEmpty()) {
          callbackContext.success(bookID);
        } else {
          callbackContext.error("getBookID Error");
        }
      } else if (action.equals("getDirection")) {
        String direction = PageWerkzApp.getDirection();
        if (!direction.isEmpty()) {
          callbackContext.success(direction);
        } else {
          callbackContext.error("getDirection Error");
        }
      } else if (action.equals("getSelectedPageID")) {
        String selectedPageID = PageWerkzApp.getSelectedPageID();
        Timber.d("amm: page id > %s", selectedPageID);
        if (!selectedPageID.isEmpty()) {
          callbackContext.success(selectedPageID);
        } else {
          callbackContext.error("amm: page id getSelectedPageID Error");
        }
      } else if (action.equals("getPreviousPageID")) {
        String getPreviousPageID = PageWerkzApp.getPreviousPageID();
        if (!getPreviousPageID.isEmpty()) {
          callbackContext.success(getPreviousPageID);
        } else {
          callbackContext.error("getPreviousPageID Error");
        }
      }else if (action.equals("getSelectedUserID")) {
        String getSelectedUserID = PageWerkzApp.getSelectedUserID();
        if (!getSelectedUserID.isEmpty()) {
          callbackContext.success(getSelectedUserID);
        } else {
          // An empty selected user ID is not an error here; the script receives a success with a
          // null result.
          callbackContext.success((String) null);
        }
      } else if (action.equals("getSelectedActivity")) {
        String getSelectedActivity = PageWerkzApp.getSelectedActivity();
        if (!getSelectedActivity.isEmpty()) {
          callbackContext.success(getSelectedActivity);
        } else {
          callbackContext.error("getSelectedActivity Error");
        }
      } else if (action.equals("getDocumentDirectory")) {
        String getDocumentDirectory = PageWerkzApp.getDataDirectory();
        if (!getDocumentDirectory.isEmpty()) {
          callbackContext.success(getDocumentDirectory);
        } else {
          callbackContext.error("getDocumentDirectory Error");
        }
      } else if (action.equals("getSyncDirectory")) {
        String getSyncDirectory = PageWerkzApp.getSyncDir();
        if (!getSyncDirectory.isEmpty()) {
          callbackContext.success(getSyncDirectory);
        } else {
          callbackContext.error("getSyncDirectory Error");
        }
      } else if (action.equals("getContentsDirectory")) {
        String getContentsDirectory = PageWerkzApp.getContentsDir();
        if (!getContentsDirectory.isEmpty()) {
          callbackContext.success(getContentsDirectory);
        } else {
          callbackContext.error("getContentsDirectory Error");
        }
      } else if (action.equals("getApiBaseUrl")) {
        String getApiBaseUrl = PageWerkzApp.getApiBaseUrl();
        if (!getApiBaseUrl.isEmpty()) {
          callbackContext.success(getApiBaseUrl);
        } else {
          callbackContext.error("getApiBaseUrl Error");
        }
      } else if (action.equals("getAppVersion")) {
          Timber.i("GET APP VERSION"+ PageWerkzApp.getAppVersion());
          String getAppVersion = PageWerkzApp.getAppVersion();
        if (!getAppVersion.isEmpty()) {
          callbackContext.success(getAppVersion);
        } else {
          callbackContext.error("getAppVersion Error");
        }
      } else if (action.equals("submitActivity")) {
          // The message is "bookID,activityID", so "12,34" gives Book "12" and ActivityID "34".
          // Without a comma, bookData[1] throws ArrayIndexOutOfBoundsException, which the
          // JSONException catch does not handle.
          if(Utality.isNetworkAvailable()){
              Timber.i("Checking DATA"+ message);
              String[] bookData = message.split(",");
              Context context = cordova.getActivity().getApplicationContext();
              Intent intent = new Intent(context, SubmissionActivity.class);
              Timber.e("BookID in Plugin "+ bookData[0]);
              Timber.e("ActivityID in Plugin "+ bookData[1]);
              intent.putExtra("Book", bookData[0]);
              intent.putExtra("ActivityID", bookData[1]);

              cordova.getActivity().startActivity(intent);
          }else{
              String[] bookData = message.split(",");
              String bookID = bookData[0];
              String activityID = bookData[1];
              String answerPath = PageWerkzApp.getSyncDir() + bookID + File.separator +
                      PageWerkzApp.getUserID() + File.separator
                      + "userDB" + File.separator + "Answers_" + activityID + ".db";
              // execute is not guaranteed to run on the main thread, so the toast is shown through
              // runOnUiThread. The same holds for the BookActivity calls posted below.
              cordova.getActivity().runOnUiThread(() -> Toast.makeText(PageWerkzApp.getAppContext(), "Please check your internet connection", Toast.LENGTH_LONG).show());
          }
          // Success is sent at once in both branches, before the submission screen has done
          // anything, so it only confirms that the request was handled.
          callbackContext.success("");
      }else if (action.equals("showBrowser")) {
          String[] viewDatas = message.split(",");
          // The message must split into exactly two parts, "url,flag". A URL that itself contains
          // a comma gives three or more parts and is rejected with an error. When the view opens,
          // no callback is sent.
          if (viewDatas.length == 2) {
              final String url = viewDatas[0];
              final String flag = viewDatas[1];
              // BookActivity comes from app-wide state and is used without a null check, so this
              // and the other screen actions assume a book is open.
              final BookActivity ba = PageWerkzApp.getBookActivity();
              ba.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                      ba.openSecondWebview(url, flag);
                  }
              });

          }else{
              callbackContext.error("Show Browser Error");
          }
      }else if (action.equals("openExternalBrowser")) {
          message = message.trim();
          final String getUrl = message;
          // Offline, only a toast is shown and no callback is sent. Online, the trimmed URL is
          // opened from the book screen.
          if(Utality.isNetworkAvailable()){
              if (getUrl != null){
                  final BookActivity ba = PageWerkzApp.getBookActivity();
                  ba.runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                          ba.openExternalLink(getUrl);
                      }
                  });
              }else {
                  callbackContext.error("OPEN EE Error");
              }
          }else {
              cordova.getActivity().runOnUiThread(() -> Toast.makeText(PageWerkzApp.getAppContext(),
                      PageWerkzApp.getAppContext().getString(R.string.str_require_connection), Toast.LENGTH_SHORT).show());
          }
      }else if (action.equals("clearBookData")) {
          message = message.trim();
          // The trimmed message is passed as-is to ResetBookData, and no result is returned to the
          // script.
          PageWerkzApp.ResetBookData(message);
      } else if(action.equals("photoTaking")){
          // The result callback is registered before the activity starts, so it is in place when a
          // photo is delivered. The lambda keeps this callbackContext until then, and
          // String.valueOf turns a null result into the text "null".
          PhotoTakingActivity.setPhotoCallBack((url, callBack) -> callBack.callback(url), data -> callbackContext.success(String.valueOf(data)));
          cordova.getActivity().startActivity(new Intent(cordova.getActivity(), PhotoTakingActivity.class));
      }else if (action.equals("closeBrowser")) {
          final BookActivity ba = PageWerkzApp.getBookActivity();
          ba.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                  ba.closeSecondWebview();
              }
          });
      }else if (action.equals("reloadBrowser")) {
          final BookActivity ba = PageWerkzApp.getBookActivity();
          final String page = message;
          ba.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                  // The page text is passed untouched to the static refreshPage, so the
                  // BookActivity instance here only supplies the UI thread.
                  BookActivity.refreshPage(page);
              }
          });
      } else if (action.equals("showDictionary")) {

          message = message.trim();
          Timber.i("SearchWord"+message);
          final BookActivity ba = PageWerkzApp.getBookActivity();
          final String stringWord = message;
          // The book path is resolved from the selected book ID on the calling thread before the
          // dialog is posted, so it reflects the book selected at call time.
          final String bookPath = PageWerkzApp.getBookDir(PageWerkzApp.getSelectedBookID());
          ba.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                  ba.showDictionaryDialog(bookPath,stringWord);
              }
          });
      } else if (action.equals("getUserType")) {
              String result = PageWerkzApp.getUserType();
          if(!result.isEmpty()){
              callbackContext.success(result);
          }else{
              callbackContext.error("UserType Error");
          }

      }else if (action.equals("selectPage")) {
          TocActivity tocActivity = PageWerkzApp.getTocActivity();
          boolean isTOCActivityRunning = PageWerkzApp.getTocActivityRunning();
          // An open table of contents is finished first, so the reader returns to the book screen
          // that will show the chosen page.
          if (isTOCActivityRunning) {
              Timber.e("Running or not %s", isTOCActivityRunning);
              tocActivity.finish();
          }
          message = message.trim();
          Timber.i("Page"+message);
          // The trimmed page text is mapped to a row ID using the selected book's directory. The
          // row is then applied directly on the calling thread, not posted like the other
          // BookActivity calls.
          String rowPage =PageWerkzApp.getSelectedPageForTOC(message, PageWerkzApp.getBookDir(PageWerkzApp.getSelectedBookID()));
          Timber.i("ROW ID IS"+rowPage);
          BookActivity ba = PageWerkzApp.getBookActivity();
          ba.setSelectedPage(rowPage);
      } else if (action.equals("finishLoading")) {
          final BookActivity ba = PageWerkzApp.getBookActivity();
          ba.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                  ba.visibleWebView();
              }
          });
      }else if(action.equals("writeBasemark")) {
          final BookActivity ba = PageWerkzApp.getBookActivity();
          ba.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                  ba.calculateBaseMark();
              }
          });
      } else if(action.equals("writeScoremark")) {
          final BookActivity ba = PageWerkzApp.getBookActivity();
          ba.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                  ba.calculateScoreMark();
              }
          });
      }else if(action.equals("getGameificationData")) {
              Timber.e("value getgamification");
              Timber.e("value"+message);
              // Only the exact text "getvalue" triggers both gamification fetches, in this order.
              // Any other text does nothing, and neither case sends a callback.
              if(message.equals("getvalue")){
                  Timber.e("value get" + message);
                  PageWerkzApp.getGamificationValue();
                  PageWerkzApp.getGamificationValueV2();

              } else if(message.equals("getresponse")){

              }
          }
        else if (action.equals("getClassID")) {

          // When ISCLASSARRAY is 0, the single class ID held by BookActivity is returned. Any
          // other value returns the selected book's class list joined by Utality.getCSV, and an
          // empty list is an error.
          if(BookActivity.ISCLASSARRAY == 0) {
              String getSingClassID = BookActivity.idClass;
              if(getSingClassID != null) {
                  Timber.d("SINGLE CLASS "+getSingClassID);
                  callbackContext.success(getSingClassID);
              } else {
                  callbackContext.error("getClass Error");
              }
          } else {
              List<String> listData = PageWerkzApp.getClass(PageWerkzApp.getSelectedBookID());
              String[] classArray = listData.toArray(new String[listData.size()]);
              if(classArray.length > 0)  {
                  Timber.d("MULTIPLE CLASS " + Utality.getCSV(classArray));
                  callbackContext.success(Utality.getCSV(classArray));
              }else{
                  callbackContext.error("getClass Error");
              }
          }
      }
      else if (action.equals("liveBookUserID")) {
          if(BookActivity.isLiveBook != null) {
              // The selected user ID is returned only when isLiveBook is the text "true" and the
              // user type is "4". Every other case, including an unset flag, succeeds with an
              // empty string rather than failing.
              if (BookActivity.isLiveBook.equals("true") && PageWerkzApp.getUserType().equals("4")) {
                  String getSelectedUserID = PageWerkzApp.getSelectedUserID();
                  if (!getSelectedUserID.isEmpty()) {
                      callbackContext.success(getSelectedUserID);
                  } else {
                      callbackContext.success("");
                  }
              } else {
                  callbackContext.success("");
              }
          } else {
              callbackContext.success("");
          }
      } else if (action.equals("isLiveBookView")) {
          // Same test as liveBookUserID, reported as the text "true" or "false"; it never reports
          // an error.
          if (BookActivity.isLiveBook != null) {
              if (BookActivity.isLiveBook.equals("true") && PageWerkzApp.getUserType().equals("4")) {
                  callbackContext.success("true");
              } else {
                  callbackContext.success("false");
              }
          } else {
              callbackContext.success("false");
          }
      }else if(action.equals("checkOnline")) {
          if(BookActivity.checkOnline != null) {
              callbackContext.success(BookActivity.checkOnline);
          } else {
              callbackContext.error("checkOnline Error");
          }
      }
              else if(action.equals("fullscreencloseButton")) {
          final BookActivity ba = PageWerkzApp.getBookActivity();
          ba.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                  ba.closeBook();
              }
          });
      } else if(action.equals("navigationButton")) {
          final BookActivity ba = PageWerkzApp.getBookActivity();
          ba.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                  ba.showTableOfContent();
              }
          });
      } else if (action.equals("openSoundingBoard")) {
          final BookActivity ba = PageWerkzApp.getBookActivity();
          ba.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                  ba.openSoundingBoard();
              }
          });
      } else if (action.equals("closeSoundingBoard")) {
          final BookActivity ba = PageWerkzApp.getBookActivity();
          ba.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                  ba.closeSoundingBoard();
              }
          });
      } else if (action.equals("isAssignOpening")) {
          // Argument is "<topics separated by ':'>,<assignment>"
          String[] valueData = message.split(",");
          // For example, "t1:t2,a5" gives topics {"t1", "t2"} and assignment "a5". With no comma,
          // valueData[1] throws ArrayIndexOutOfBoundsException in this log line before the check
          // runs.
          Timber.i("HAH "+valueData[0]+"XXXX "+valueData[1]);
          String[] topics = valueData[0].split(":");
          Timber.i("HAH "+topics.length);
          String assignArray= PageWerkzApp.checkAssignOpening(topics,valueData[1]);
          Timber.i("HAH "+assignArray);
          // The text "null", in any letter case, means no result and is sent as an error with an
          // empty message.
          if(!assignArray.equalsIgnoreCase("null")) {
              callbackContext.success(assignArray);
          } else {
            callbackContext.error("");
          }

      } else if (action.equals("getSearchKeywords")) {
          String searchWord = PageWerkzApp.getSearchKeywords();
          if(!searchWord.isEmpty()){
              Timber.i("Search Word "+searchWord);
              callbackContext.success(searchWord);
          }else{
              callbackContext.error("Search Word Error");
          }
      } else if (action.equals("isHighLight")) {
          String isHightLight = PageWerkzApp.getPrefHighLight();
            // Only null fails here; an empty string is still returned as success.
            if(isHightLight != null)  {
                callbackContext.success(isHightLight);
            }else{
                callbackContext.error("isHighLight is null");
            }
      }
        else if (action.equals("pageJumpOtherbook")) {
          // The trimmed message is a book ID. Text from getLocalBook that is not valid JSON throws
          // JSONException, which the catch below reports.
          final JSONObject book = new JSONObject(PageWerkzApp.getLocalBook(message.trim()));
          // only a book on this device opens; otherwise the current one stays open
          if (book.length() == 0) {
              return true;
          }
          final BookActivity ba = PageWerkzApp.getBookActivity();
          ba.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                  // The target book is opened from the main screen before the current book screen
                  // is closed, both inside one UI-thread task.
                  PageWerkzApp.getMainActivity().openBookJump(book);
                  ba.closeBook();
              }
          });
      }
      return true;
    } catch (JSONException e) {
      e.printStackTrace();
      callbackContext.error(e.getMessage());
    }
    // Reached only after the catch, so a JSON failure is still returned to Cordova as handled.
    return true;
  }

    @Override
    public void onDestroy() {
    }

}
