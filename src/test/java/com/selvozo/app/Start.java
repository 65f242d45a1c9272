/*
 * Runs the stub server, points the app's base URL at it, runs LauncherTest through JUnit and exits
 * with 0 on success or 1 on failure, printing each failure's stack trace first.
 */
package com.selvozo.app;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.io.File;

/**
 * The program's start: runs the stubs/ service on 127.0.0.1, points the app's base URL at it,
 * launches the manifest's launcher activity in Robolectric (LauncherTest) and leaves a PNG of the
 * screen at the path given as the first argument (default start.png).
 */
public class Start {
  public static void main(String[] args) throws Exception {
    // The base URL is built from getPort, so it follows whatever port the server actually listens
    // on.
    stubserver.StubServer server = stubserver.StubServer.start(0);
    // Both properties must be set before runClasses, because the app and LauncherTest read them
    // during the run.
    System.setProperty("com.selvozo.baseUrl", "http://127.0.0.1:" + server.getPort());
    String png = new File(args.length > 0 ? args[0] : "start.png").getAbsolutePath();
    System.setProperty("com.selvozo.screenshot", png);
    Result result = JUnitCore.runClasses(LauncherTest.class);
    // The server is stopped before the exit call, whether or not the test passed.
    server.stop();
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    System.out.println(result.wasSuccessful() ? "screen written to " + png : "start failed");
    System.exit(result.wasSuccessful() ? 0 : 1);
  }
}
