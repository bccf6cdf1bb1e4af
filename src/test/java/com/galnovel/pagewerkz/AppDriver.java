package com.galnovel.pagewerkz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.activity.BookActivity;
import com.galnovel.pagewerkz.activity.MainActivity;
import com.galnovel.pagewerkz.activity.MyDetailActivity;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import server.Server;
import timber.log.Timber;

/**
 * Plays the part of the system for the app in Robolectric: starts the activities the app asks
 * for, keeps their back stack, hands results back, lets time pass on the main looper, and reads
 * and works the screen (the top activity and the dialogs over it) as a user would.
 */
public class AppDriver {
  /**
   * Controllers of the started activities, bottom first. startedBy holds the request that started
   * each one at the same index, or null for the launcher.
   */
  private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
  private final List<ShadowActivity.IntentForResult> startedBy = new ArrayList<>();
  /**
   * Activities already paused and stopped because another was started over them, so pop does not
   * stop them twice.
   */
  private final java.util.Set<Activity> stopped = new java.util.HashSet<>();
  /**
   * Keys of snackbars already reported (view identity plus text), so a snackbar that stays on
   * screen is listed once.
   */
  private final java.util.Set<String> snackbarsSeen = new java.util.HashSet<>();
  private final List<String> snackbars = new ArrayList<>();
  /**
   * Controls numbered by the last screen(); find reads a number as a 1-based index into this list.
   */
  private final List<View> listed = new ArrayList<>();
  /**
   * Toasts already printed, compared with ShadowToast's running count.
   */
  private int toastsSeen;
  /** Intents the app sent outside itself (browser, store...). */
  public final List<Intent> external = new ArrayList<>();

  public static AppDriver launch() {
    AppDriver driver = new AppDriver();
    driver.relaunch();
    return driver;
  }

  /** The home screen, past the onboarding, signed out. */
  public static AppDriver signedOutHome() {
    PageWerkzApp.setFirstTimeLunch("yes");
    PageWerkzApp.setUUID("test-device");
    return launch();
  }

  /**
   * Logs in from the signed-out home's Account tab, and returns with the home screen on top; what
   * it then shows (the signed-in tabs, a chooser...) is the caller's to wait for.
   */
  public static AppDriver signIn(String email, String password) {
    AppDriver app = signedOutHome();
    app.type("#et_email", email);
    app.type("#et_password", password);
    app.tap("#btn_login");
    app.waitFor(() -> app.top() instanceof MainActivity);
    return app;
  }

  /** Leaves every screen and opens the app again from its launcher (its files and settings stay). */
  public void relaunch() {
    close();
    start(new Intent(Intent.ACTION_MAIN).setClassName("com.galnovel.pagewerkz", MainActivity.class.getName()), null);
    settle();
  }

  public Activity top() {
    return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
  }

  @SuppressWarnings("unchecked")
  public <T extends Activity> T top(Class<T> type) {
    Activity activity = top();
    if (!type.isInstance(activity)) {
      throw new AssertionError("on " + (activity == null ? "no screen" : activity.getClass().getSimpleName())
          + ", not " + type.getSimpleName() + "\n" + screen());
    }
    return (T) activity;
  }

  private void start(Intent intent, ShadowActivity.IntentForResult from) {
    Class<? extends Activity> type;
    try {
      type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
    // CLEAR_TASK empties the stack without resuming anything, so the new activity is left as the
    // only one.
    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
      while (!stack.isEmpty()) pop(false);
    } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
        && stack.stream().anyMatch(controller -> type.isInstance(controller.get()))) {
      // the earlier one and those over it go; the new one takes its place
      while (!type.isInstance(top())) pop(false);
      pop(false);
    }
    // The covered screen is stopped only once; stopped records it so that pop and later starts
    // skip it.
    if (!stack.isEmpty() && !stopped.contains(top())) {
      stack.get(stack.size() - 1).pause().stop();
      stopped.add(top());
    }
    stack.add(Robolectric.buildActivity(type, intent));
    startedBy.add(from);
    // setup() runs create, start, post-create, resume and visible.
    stack.get(stack.size() - 1).setup();
  }

  private void pop(boolean resumeBelow) {
    int last = stack.size() - 1;
    ActivityController<? extends Activity> gone = stack.remove(last);
    // startedBy is kept the same length as stack, so both lose their last entry together.
    ShadowActivity.IntentForResult from = startedBy.remove(last);
    Activity activity = gone.get();
    // finish() comes first so that isFinishing holds during the pause, stop and destroy.
    if (!activity.isFinishing()) activity.finish();
    if (!stopped.remove(activity)) gone.pause().stop();
    gone.destroy();
    if (resumeBelow && !stack.isEmpty()) {
      ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
      // Results go back only for startActivityForResult calls (requestCode 0 or more), and only to
      // a screen that is not itself finishing.
      if (from != null && from.requestCode >= 0 && !below.get().isFinishing()) {
        ShadowActivity shadow = shadowOf(activity);
        shadowOf(below.get()).receiveResult(from.intent, shadow.getResultCode(), shadow.getResultIntent());
      }
      // The uncovered screen runs restart, start and resume, as it does when the screen above it
      // goes.
      below.restart().start().resume();
      stopped.remove(below.get());
    }
  }

  /** Lets the app run: main looper tasks, answers from other threads, started and finished screens. */
  public void settle() {
    // Runs for at least 600 ms.
    settle(600);
  }

  public void settle(long atLeastMillis) {
    ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
    long begin = System.currentTimeMillis();
    long quietSince = begin;
    // Never runs longer than 20 s, even if the app keeps posting work.
    while (System.currentTimeMillis() - begin < 20000) {
      // Busy when the looper has tasks due, or when a screen was started or dropped.
      boolean busy = !looper.isIdle() || follow();
      // Each round advances the looper's clock by 50 ms, so delayed posts come due.
      looper.idleFor(Duration.ofMillis(50));
      busy |= follow();
      noteSnackbars();
      Duration next = looper.getNextScheduledTaskTime();
      // A task due within 2 s of the looper's clock counts as pending work; 0 means nothing is
      // scheduled.
      if (next.toMillis() > 0 && next.toMillis() - SystemClock.uptimeMillis() < 2000) busy = true;
      long now = System.currentTimeMillis();
      if (busy) quietSince = now;
      // Returns once atLeastMillis of wall time has passed and the last 300 ms were quiet. For
      // example, settle(600) with work until 900 ms returns at about 1200 ms.
      if (now - begin >= atLeastMillis && now - quietSince >= 300) break;
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        // Keeps the interrupt flag set for the caller and returns without settling.
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  /** Starts what was asked for and drops finished screens; true when anything changed. */
  private boolean follow() {
    boolean changed = false;
    while (!stack.isEmpty()) {
      // Each started intent is handed out once, oldest first.
      ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
      if (next != null) {
        changed = true;
        // Only intents naming this app's package become screens. The rest, implicit ones included,
        // are recorded in external.
        if (next.intent.getComponent() != null && next.intent.getComponent().getPackageName().equals("com.galnovel.pagewerkz")) {
          start(next.intent, next);
        } else {
          external.add(next.intent);
        }
        continue;
      }
      // A finished top screen goes; the one below resumes and receives any result.
      if (top().isFinishing() || top().isDestroyed()) {
        changed = true;
        pop(true);
        continue;
      }
      break;
    }
    return changed;
  }

  /**
   * The top screen's window, then the windows over it: those added after it, and its dialogs
   * (shown while it started, before its own window was added).
   */
  private List<View> roots() {
    // Every window in the process in the order it was added, with its layout params at the same
    // index.
    List<View> all = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
    List<WindowManager.LayoutParams> params = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mParams");
    List<View> roots = new ArrayList<>();
    View decor = top() == null ? null : top().getWindow().getDecorView();
    // Dialog windows carry their activity's token, which ties them to the top screen even when
    // they were added before its window.
    IBinder token = top() == null ? null : ReflectionHelpers.getField(top(), "mToken");
    // -1 when the top screen's window has not been added, and then every shown window is taken.
    int from = all.indexOf(decor);
    if (from >= 0 && decor.isShown()) roots.add(decor);
    for (int i = 0; i < all.size(); i++) {
      if (i != from && all.get(i).isShown() && (i > from || params.get(i).token == token)) roots.add(all.get(i));
    }
    return roots;
  }

  /** What the screen shows: texts, and numbered controls that can be tapped or typed into. */
  public String screen() {
    StringBuilder out = new StringBuilder();
    // Numbering restarts with every screen(), so numbers from an older one no longer hold.
    listed.clear();
    out.append("== ").append(top() == null ? "(no screen)" : top().getClass().getSimpleName()).append('\n');
    for (View root : roots()) describe(root, out);
    for (String snackbar : snackbars) out.append("(snackbar) ").append(snackbar).append('\n');
    // Snackbars are reported once and then forgotten.
    snackbars.clear();
    while (ShadowToast.shownToastCount() > toastsSeen) {
      toastsSeen++;
      out.append("(toast) ").append(ShadowToast.getTextOfLatestToast()).append('\n');
    }
    return out.toString();
  }

  private void describe(View view, StringBuilder out) {
    if (view.getVisibility() != View.VISIBLE) return;
    String id = idName(view);
    // A control is any text field, or an enabled clickable view that is a TextView or an ImageView
    // or holds text.
    boolean control = view instanceof EditText || (view.isClickable() && view.isEnabled()
        && (view instanceof TextView || view instanceof ImageView || hasText(view)));
    String text = null;
    if (view instanceof EditText) {
      EditText edit = (EditText) view;
      // A field prints its text in brackets and then its hint, as in "[abc] (Email)".
      text = "[" + edit.getText() + "]" + (edit.getHint() == null ? "" : " (" + edit.getHint() + ")");
    } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      text = ((TextView) view).getText().toString().replace('\n', ' ');
      // Switches and check boxes add their state.
      if (view instanceof android.widget.CompoundButton) text += ((Checkable) view).isChecked() ? " (on)" : " (off)";
    } else if (view instanceof WebView) {
      text = "(web page " + ((WebView) view).getUrl() + ")";
    } else if (control && view.getContentDescription() != null) {
      text = "(" + view.getContentDescription() + ")";
    } else if (control && !(view instanceof ViewGroup)) {
      // A control with no text or description is named by its id, or else by its class.
      text = "(" + (id.isEmpty() ? view.getClass().getSimpleName() : id) + ")";
    }
    if (control) {
      listed.add(view);
      out.append('[').append(listed.size()).append("] ");
    }
    if (text != null) out.append(text).append(control && !id.isEmpty() ? "  #" + id : "").append('\n');
    else if (control) out.append("(tap area)").append(id.isEmpty() ? "" : " #" + id).append('\n');
    // A WebView's children are not walked; its page is shown only by URL.
    if (view instanceof ViewGroup && !(view instanceof WebView)) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        View child = group.getChildAt(i);
        // a pager shows only its current page
        if (shownPage(view, child)) describe(child, out);
      }
    }
  }

  /** A pager shows only its current page; any other view shows all its children. */
  private static boolean shownPage(View parent, View child) {
    return !(parent instanceof androidx.viewpager.widget.ViewPager)
        || child.getLeft() == ((androidx.viewpager.widget.ViewPager) parent).getCurrentItem() * parent.getWidth();
  }

  private static boolean hasText(View view) {
    if (view instanceof TextView) return ((TextView) view).getText().length() > 0;
    if (!(view instanceof ViewGroup)) return false;
    ViewGroup group = (ViewGroup) view;
    for (int i = 0; i < group.getChildCount(); i++) if (hasText(group.getChildAt(i))) return true;
    return false;
  }

  private static String idName(View view) {
    // Zero or below means the view has no id.
    if (view.getId() <= 0) return "";
    try {
      return view.getResources().getResourceEntryName(view.getId());
    } catch (RuntimeException e) {
      return "";
    }
  }

  /** A control by its number in the last screen(), its #id, its text, or its hint. */
  public View find(String what) {
    // A number out of range is not an error; it is then matched as text.
    if (what.matches("\\d+")) {
      int n = Integer.parseInt(what);
      if (n >= 1 && n <= listed.size()) return listed.get(n - 1);
    }
    String key = what.startsWith("#") ? what.substring(1) : what;
    List<View> roots = roots();
    // Pass 0 matches ids. Pass 1 matches whole texts, hints or descriptions, ignoring case. Pass 2
    // matches parts of texts or hints. An earlier pass wins in any window.
    for (int pass = 0; pass < 3; pass++) {
      // The topmost window comes first, so a dialog's control wins over one beneath it.
      for (int i = roots.size() - 1; i >= 0; i--) {
        View found = search(roots.get(i), key, pass);
        if (found != null) return found;
      }
    }
    throw new AssertionError("nothing on screen matches \"" + what + "\"\n" + screen());
  }

  private static View search(View view, String key, int pass) {
    if (view.getVisibility() != View.VISIBLE) return null;
    boolean match;
    if (pass == 0) {
      match = key.equals(idName(view));
    } else if (view instanceof EditText) {
      CharSequence hint = ((EditText) view).getHint();
      match = hint != null && (pass == 1 ? hint.toString().equalsIgnoreCase(key) : hint.toString().toLowerCase().contains(key.toLowerCase()));
    } else if (view instanceof TextView) {
      String text = ((TextView) view).getText().toString();
      match = pass == 1 ? text.equalsIgnoreCase(key) : text.toLowerCase().contains(key.toLowerCase());
    } else {
      CharSequence description = view.getContentDescription();
      match = pass > 0 && description != null && description.toString().equalsIgnoreCase(key);
    }
    if (match) return view;
    if (view instanceof ViewGroup && !(view instanceof WebView)) {
      ViewGroup group = (ViewGroup) view;
      // The last child comes first, as it is drawn on top.
      for (int i = group.getChildCount() - 1; i >= 0; i--) {
        if (!shownPage(view, group.getChildAt(i))) continue;
        View found = search(group.getChildAt(i), key, pass);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** Taps a control (or the nearest tappable view around a text) and lets the app run. */
  public void tap(String what) {
    View view = find(what);
    View target = view;
    // Walks up to the nearest clickable ancestor, so tapping a label reaches its row.
    while (target != null && !target.isClickable() && target.getParent() instanceof View) {
      target = (View) target.getParent();
    }
    (target != null && target.isClickable() ? target : view).performClick();
    settle();
  }

  /** Snackbars come and go while time passes: each shown one is kept for the next screen(). */
  private void noteSnackbars() {
    if (top() == null) return;
    for (View root : roots()) {
      View text = root.findViewById(com.google.android.material.R.id.snackbar_text);
      if (text instanceof TextView && text.isShown()) {
        String shown = ((TextView) text).getText().toString();
        // View identity plus text lets the same text in a new snackbar count again.
        if (snackbarsSeen.add(System.identityHashCode(text) + shown)) snackbars.add(shown);
      }
    }
  }

  /** Lets the app run until the condition holds (20 s at most). */
  public void waitFor(java.util.function.BooleanSupplier condition) {
    // The deadline is checked only between rounds, and each settle(100) is itself capped at 20 s.
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out\n" + screen());
      settle(100);
    }
  }

  /** Whether a control or text on screen matches, as find() does. */
  public boolean shows(String what) {
    try {
      find(what);
      return true;
    } catch (AssertionError e) {
      return false;
    }
  }

  /** A long press on a control. */
  public void hold(String what) {
    find(what).performLongClick();
    settle();
  }

  /** The keyboard's action key (search, done...) in a text field. */
  public void enter(String what) {
    View view = find(what);
    if (!(view instanceof EditText)) throw new AssertionError(what + " is no text field");
    // A field with no action set gets IME_ACTION_DONE.
    int action = ((EditText) view).getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION;
    ((EditText) view).onEditorAction(action == 0 ? android.view.inputmethod.EditorInfo.IME_ACTION_DONE : action);
    settle();
  }

  public void type(String what, String text) {
    // setText fires the field's text watchers but sends no key events.
    View view = find(what);
    if (!(view instanceof EditText)) throw new AssertionError(what + " is no text field");
    ((EditText) view).setText(text);
    settle();
  }

  /** The Back key: closes the top dialog, or else goes back from the top screen. */
  public void back() {
    List<View> roots = roots();
    // More than one root means a window sits over the screen; Back goes to the topmost one, as a
    // key down and then a key up.
    if (roots.size() > 1) {
      roots.get(roots.size() - 1).dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
      roots.get(roots.size() - 1).dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
    } else if (top() != null) {
      // With no screen open, Back does nothing.
      top().onBackPressed();
    }
    settle();
  }

  /** Opens a new release of the reading room in the reader, downloading it from its detail first. */
  public BookActivity openBook(String title) {
    // The title is tapped twice: first to open its detail and download it, then, back on the list,
    // to open the reader.
    waitFor(() -> shows(title));
    tap(title);
    top(MyDetailActivity.class);
    tap("#btnDownload");
    // The button text shown once the download is done.
    waitFor(() -> shows("Download again"));
    tap("#btnbackBook");
    tap(title);
    return top(BookActivity.class);
  }

  /**
   * A page's call to the reader's plug-in, through the running reader's Cordova plug-in manager:
   * the answers the plug-in gives the page, as they come.
   */
  public List<String> plugin(String action, String argument) {
    List<String> answers = new ArrayList<>();
    // Read by reflection from the running book activity, so a reader must be open.
    CordovaWebView cordova = ReflectionHelpers.getField(PageWerkzApp.getBookActivity(), "appView");
    try {
      // The argument is the only item in the JSON array the plug-in reads.
      cordova.getPluginManager().getPlugin("PhysicsFirstPlugin").execute(action, new JSONArray().put(argument),
          new CallbackContext("cb1", cordova) {
            @Override
            public void sendPluginResult(PluginResult result) {
              // Every answer is kept, so a plug-in that reports progress gives several.
              answers.add(result.getStrMessage());
            }
          });
    } catch (JSONException e) {
      throw new AssertionError(e);
    }
    // Answers sent later from other threads arrive during this settle.
    settle();
    return answers;
  }

  /** Ends every screen (the app's process stays, as it does when the user leaves it). */
  public void close() {
    while (!stack.isEmpty()) pop(false);
  }

  /**
   * The server stand-in around each test (a JUnit rule): started on a free port with the app
   * pointed at it, on a device with an id, free space and no new books yet; stopped after, and
   * the log trees the test's app planted uprooted.
   */
  public static class StandIn extends ExternalResource {
    public Server server;

    @Override
    protected void before() throws Exception {
      // Port 0 takes any free port, so tests do not clash with the console's fixed port.
      server = Server.start(0);
      PageWerkzApp.setApiBaseUrl(server.url());
      // the device's id, as the app reads it at its first start
      Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
          Settings.Secure.ANDROID_ID, "test-device");
      // the device's storage: 400 MB free (Robolectric's reports none)
      ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
      // Each test starts with no new books.
      PageWerkzApp.newBooks = new JSONArray();
    }

    @Override
    protected void after() {
      server.stop();
      // Removes the Timber trees the app planted, so they do not pile up across tests in one
      // process.
      Timber.uprootAll();
    }
  }
}
