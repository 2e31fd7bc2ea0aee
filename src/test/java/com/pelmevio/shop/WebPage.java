/*
 * Runs the store page's side of the bridge under Robolectric. start must come first: it builds
 * MainActivity and takes the bridge's WebView. post hands each JSON message to the "androidBridge"
 * JavaScript interface and records its callbackId in waiting. await then works through the main
 * looper and collects each fromNative payload and each started activity into seen, until waiting
 * is empty. run does the same for the lines of a file.
 */
package com.pelmevio.shop;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * La página de la tienda, en pequeño: arranca MainActivity como Android, manda al puente
 * androidBridge los mensajes tal como los manda la página y recoge lo que vuelve.
 *
 * <p>Run: mvn test -Dtest=WebPage -Dcalls=calls.jsonl (one message a line). It prints every
 * window.Capacitor.fromNative(...) payload and every activity the app starts, in order.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPage {
  MainActivity activity;
  WebView webView;
  /** Each fromNative payload, and "activity ..." for each started activity, in order. */
  final List<String> seen = new ArrayList<>();
  /**
   * Holds the callbackIds that have no final answer yet; an answer with save false removes its id.
   */
  private final Set<String> waiting = new HashSet<>();
  /**
   * Keeps the last captured script, so the same string is not counted twice between looper tasks.
   */
  private String lastScript;

  WebPage start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    webView = activity.getBridge().getWebView();
    return this;
  }

  void post(String message) throws Exception {
    JSONObject m = new JSONObject(message);
    // An addListener callback stays open for its events, so waiting on it would hold await until
    // the timeout.
    if (!m.optString("methodName").equals("addListener")) waiting.add(m.getString("callbackId"));
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message);
  }

  /** Runs the main looper until every posted call has its final answer, or the time is up. */
  void await(long millis) throws Exception {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    long end = System.currentTimeMillis() + millis;
    while (!waiting.isEmpty() && System.currentTimeMillis() < end) {
      // An idle looper means background plugin work has not posted back yet; the short sleep keeps
      // the loop from spinning.
      if (looper.isIdle()) {
        Thread.sleep(5);
        continue;
      }
      // Runs one task at a time, so each script is read before a later one replaces it.
      looper.runOneTask();
      // Only the last script is kept, and each answer is a new string: compared by identity.
      String script = shadowOf(webView).getLastEvaluatedJavascript();
      if (script != lastScript && script != null && script.startsWith("window.Capacitor.fromNative(")) {
        lastScript = script;
        // 28 is the length of "window.Capacitor.fromNative("; the closing parenthesis is dropped
        // as well.
        JSONObject answer = new JSONObject(script.substring(28, script.length() - 1));
        // save true marks a kept callback such as a listener event, which is recorded without
        // ending the wait.
        if (!answer.optBoolean("save")) waiting.remove(answer.optString("callbackId"));
        seen.add(answer.toString());
      }
      Intent i;
      // Empties the queue of started activities after each task, so they appear in seen in the
      // order they occurred.
      while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
        seen.add("activity " + i.getAction() + " " + i.getData() + " " + i.getType()
            + " flags=0x" + Integer.toHexString(i.getFlags()));
      }
    }
  }

  @Test
  public void run() throws Exception {
    start();
    // Reads the file named by the calls property, or calls.jsonl, and skips blank lines.
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "calls.jsonl")))) {
      if (!line.isBlank()) post(line);
    }
    await(120_000);
    seen.forEach(System.out::println);
  }
}
