package com.galnovel.pagewerkz;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.Server;

/**
 * The start: launches the app from its launcher activity in Robolectric and lets a user work it
 * from the terminal (scripts/start). Each command is followed by what the screen shows.
 * Not a test (its name keeps it out of `mvn test`).
 */
@RunWith(RobolectricTestRunner.class)
public class AppConsole {
  private static final String HELP = "commands: tap <n|#id|text>  type <n|#id|hint> <text>  hold <n|#id|text>  enter <n|#id|hint>  back  wait [seconds]  show  relaunch  quit";

  @Test
  public void run() throws Exception {
    Server stand = null;
    try {
      stand = Server.start(Server.DEFAULT_PORT);
      System.out.println("server stand-in on " + stand.url());
    } catch (java.net.BindException e) {
      System.out.println("using the server already on port " + Server.DEFAULT_PORT);
    }
    // the device's id (Robolectric's device has none)
    android.provider.Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
        android.provider.Settings.Secure.ANDROID_ID, "console-device");
    // the device's free space (Robolectric's reports none)
    org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 1000000, 1000000, 1000000);
    AppDriver app = AppDriver.launch();
    System.out.println(HELP);
    System.out.print(app.screen());
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = prompt(in)) != null; ) {
      // The line is split into at most three parts, so type keeps the spaces in its text.
      String[] words = line.trim().split("\\s+", 3);
      try {
        switch (words[0]) {
          // An empty line only redraws the screen.
          case "": case "show": break;
          case "quit": case "exit": app.close(); if (stand != null) stand.stop(); return;
          // tap, hold and enter take the rest of the line, spaces included; substring skips past
          // the command word.
          case "tap": app.tap(line.trim().substring(4).trim()); break;
          case "type": app.type(words[1], words.length > 2 ? words[2] : ""); break;
          case "hold": app.hold(line.trim().substring(5).trim()); break;
          case "enter": app.enter(line.trim().substring(6).trim()); break;
          case "back": app.back(); break;
          case "relaunch": app.relaunch(); break;
          // Seconds may be fractional, so 1.5 waits 1500 ms. Without a number it waits 3000 ms.
          case "wait": app.settle(words.length > 1 ? (long) (Double.parseDouble(words[1]) * 1000) : 3000); break;
          // continue skips redrawing the screen after the help.
          default: System.out.println(HELP); continue;
        }
      } catch (AssertionError | RuntimeException e) {
        // Only the first line of the message is printed, leaving out any screen dump attached to
        // it.
        System.out.println("! " + e.getMessage().split("\n")[0]);
      }
      // Intents to other apps are printed once and then cleared.
      for (android.content.Intent intent : app.external) System.out.println("(opens outside the app) " + intent);
      app.external.clear();
      System.out.print(app.screen());
    }
    app.close();
  }

  private static String prompt(BufferedReader in) throws java.io.IOException {
    System.out.print("> ");
    System.out.flush();
    return in.readLine();
  }
}
