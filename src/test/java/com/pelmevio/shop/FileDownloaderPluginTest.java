/*
 * Drives the downloader plugin through the WebPage harness against an HTTPS MockWebServer, then
 * checks the saved bytes, MediaStore rows, rejection codes, cancellation and the activities it
 * starts. setUp creates a certificate, serves TLS with it and installs it as the default
 * HttpsURLConnection trust; tearDown puts the old factory back. The dispatcher chooses a behaviour
 * from the request path and records every Range header into ranges. Each test posts its calls,
 * waits in page.await until every call has a final answer, and then reads those answers from
 * page.seen.
 */
package com.pelmevio.shop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderPluginTest {
  /**
   * The static block fills these 200,000 bytes from Random(1), so they are the same on every run;
   * saved files are compared to them byte for byte, and /cut breaks off at half of them, 100,000.
   */
  private static final byte[] BODY = new byte[200_000];
  private final MockWebServer server = new MockWebServer();
  /**
   * Holds one "path range" string for each request that sent a Range header; the resume offset is
   * checked against these entries.
   */
  private final List<String> ranges = new ArrayList<>();
  /**
   * Read when the test object is built, before setUp replaces it, so tearDown can restore the
   * JVM-wide default for later tests.
   */
  private final SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
  private WebPage page;

  static {
    new Random(1).nextBytes(BODY);
  }

  @Before
  public void setUp() throws Exception {
    // The subject alternative name is the server's host name, so hostname verification passes on
    // the test connection.
    HeldCertificate cert = new HeldCertificate.Builder()
        .addSubjectAlternativeName(server.getHostName()).build();
    // The false argument makes the server speak TLS itself instead of acting as a tunnelling
    // proxy.
    server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build()
        .sslSocketFactory(), false);
    // The client trusts only this one certificate, and the setting applies to every
    // HttpsURLConnection until tearDown.
    HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
        .addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
    // /404, /500: that status; /cut: half the body, then the rest on a Range request; /whole:
    // half the body, then the whole again; /slow: a trickle.
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest r) {
        String path = r.getPath();
        // A numeric path such as "/404" is answered with that status and no body.
        if (path.matches("/\\d+")) return new MockResponse().setResponseCode(Integer.parseInt(path.substring(1)));
        String range = r.getHeader("Range");
        // Recorded before any branch, so both the /cut resume and a Range request on /whole appear
        // in the list.
        if (range != null) ranges.add(path + " " + range);
        if (range != null && path.equals("/cut")) {
          // Removes every non-digit, so "bytes=100000-" gives 100000; the 206 reply carries BODY
          // from that offset to the end.
          int from = Integer.parseInt(range.replaceAll("\\D", ""));
          return new MockResponse().setResponseCode(206)
              .setBody(new Buffer().write(BODY, from, BODY.length - from));
        }
        MockResponse whole = new MockResponse().setBody(new Buffer().write(BODY));
        // 1024 bytes every 100 ms comes to about 20 s for the whole body, which leaves time for
        // the cancel test to act.
        if (path.equals("/slow")) return whole.throttleBody(1024, 100, TimeUnit.MILLISECONDS);
        // A first request to any path not ending in .apk is cut off partway through the body. A
        // later Range request on a path other than /cut gets a plain 200 with the whole body, and
        // .apk paths always get the full body.
        return range == null && !path.endsWith(".apk")
            ? whole.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY) : whole;
      }
    });
    page = new WebPage().start();
  }

  @After
  public void tearDown() throws Exception {
    HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
    server.shutdown();
  }

  /**
   * Builds the bridge message by concatenation; options is inserted unquoted, so it must already
   * be JSON text.
   */
  private void call(String callbackId, String plugin, String method, String options) throws Exception {
    page.post("{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"" + plugin
        + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
  }

  /**
   * id is the plugin's own download id, which cancel and the busy check go by; the file name is
   * always app.apk.
   */
  private void download(String callbackId, String id, String path) throws Exception {
    call(callbackId, "FileDownloader", "download",
        "{\"url\":\"" + server.url(path) + "\",\"name\":\"app.apk\",\"id\":\"" + id + "\"}");
  }

  /**
   * Goes through seen in order and returns the first JSON payload for this callbackId whose save
   * is false, which is the final answer and not a listener event; the "{" check skips the
   * "activity ..." entries.
   */
  private JSONObject answer(String callbackId) throws Exception {
    for (String s : page.seen) {
      if (s.startsWith("{")) {
        JSONObject o = new JSONObject(s);
        if (o.getString("callbackId").equals(callbackId) && !o.getBoolean("save")) return o;
      }
    }
    throw new AssertionError("no answer to " + callbackId + " in " + page.seen);
  }

  private String error(String callbackId) throws Exception {
    return answer(callbackId).getJSONObject("error").getString("code");
  }

  /**
   * Queries every column of the URI through the Robolectric application's resolver; the caller
   * must close the cursor.
   */
  private Cursor rows(Uri uri) {
    return RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
  }

  @Test
  public void downloadSavesIntoDownloadsWithProgressOrIntoTheAppFolderBefore29() throws Exception {
    // WebPage does not wait on addListener; its events are why seen begins with a "start" stage.
    call("1", "FileDownloader", "addListener", "{\"eventName\":\"progress\"}");
    download("2", "a", "/app.apk");
    page.await(20_000);
    JSONObject data = answer("2").getJSONObject("data");
    assertEquals("app.apk", data.getString("name"));
    assertEquals("application/vnd.android.package-archive", data.getString("mime"));
    assertEquals(BODY.length, data.getInt("size"));
    assertEquals("Descargas/PelmevioShop", data.getString("folder"));
    try (Cursor c = rows(Uri.parse(data.getString("uri")))) {
      assertTrue(c.moveToFirst());
      // IS_PENDING 0 shows the row was made visible once writing finished.
      assertEquals(0, c.getInt(c.getColumnIndexOrThrow(MediaStore.Downloads.IS_PENDING)));
      assertArrayEquals(BODY, Files.readAllBytes(new File(c.getString(c.getColumnIndexOrThrow("_data"))).toPath()));
    }
    assertTrue(page.seen.get(0).contains("\"stage\":\"start\""));
    // The final answer is the last entry, so size-2 is the last progress event before it.
    assertTrue(page.seen.get(page.seen.size() - 2).contains("\"stage\":\"saving\""));

    // Setting SDK_INT to 28 selects the pre-29 path. finally restores 35 even if await throws, so
    // later tests see the usual SDK.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
    try {
      download("3", "b", "/app.apk");
      page.await(20_000);
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }
    data = answer("3").getJSONObject("data");
    // Before 29 the file goes into the app's external Downloads folder and comes back as a
    // FileProvider URI, not a MediaStore row.
    assertEquals("content://com.pelmevio.shop.cfs.fileprovider/downloads/app.apk", data.getString("uri"));
    File saved = new File(RuntimeEnvironment.getApplication()
        .getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app.apk");
    assertArrayEquals(BODY, Files.readAllBytes(saved.toPath()));
  }

  @Test
  public void failuresRejectWithTheirCodeAndLeaveNoRow() throws Exception {
    // A plain http URL with no name or id is expected to be rejected as BAD_URL.
    call("1", "FileDownloader", "download", "{\"url\":\"http://example.com/a.apk\"}");
    download("2", "404", "/404");
    download("3", "500", "/500");
    // /whole's retry gets a 200 with the whole body again and ends in NETWORK, while /cut resumes
    // at 100,000 and succeeds.
    download("4", "whole", "/whole");
    download("5", "cut", "/cut");
    page.await(30_000);
    assertEquals("BAD_URL", error("1"));
    assertEquals("EXPIRED", error("2"));
    assertEquals("HTTP", error("3"));
    assertEquals("NETWORK", error("4"));
    assertEquals(BODY.length, answer("5").getJSONObject("data").getInt("size"));
    assertTrue(ranges.contains("/cut bytes=" + BODY.length / 2 + "-"));
    try (Cursor c = rows(MediaStore.Downloads.EXTERNAL_CONTENT_URI)) {
      // Only /cut succeeded, so the failed downloads must have left no row behind.
      assertEquals(1, c.getCount());
    }
  }

  @Test
  public void cancelStopsOneByIdOrAllAndASecondCallForARunningIdIsBusy() throws Exception {
    download("1", "a", "/slow");
    download("2", "b", "/slow");
    // Reuses id "a" while the first download is still running, so it is expected to reject as
    // BUSY.
    download("3", "a", "/slow");
    Thread.sleep(1000);
    call("4", "FileDownloader", "cancel", "{\"id\":\"a\"}");
    // Calls 1, 3 and 4 answer within this time; call 2 is still in waiting, so await runs until
    // the 2 s are up.
    page.await(2000);
    assertEquals("CANCELLED", error("1"));
    assertEquals("BUSY", error("3"));
    assertEquals(3, page.seen.size()); // b still runs
    // Empty options cancel every download still running.
    call("5", "FileDownloader", "cancel", "{}");
    page.await(10_000);
    assertEquals("CANCELLED", error("2"));
    try (Cursor c = rows(MediaStore.Downloads.EXTERNAL_CONTENT_URI)) {
      assertEquals(0, c.getCount());
    }
  }

  @Test
  public void openStartsTheInstallerOrItsPermissionAndShowFolderTheDownloads() throws Exception {
    String apk = "{\"uri\":\"content://media/external/downloads/1\",\"name\":\"app.apk\"}";
    // Robolectric does not allow package installs by default, so this call answers needsPermission
    // and opens the unknown-sources settings screen.
    call("1", "FileDownloader", "open", apk);
    call("2", "FileDownloader", "open", "{\"uri\":\"\"}");
    call("3", "FileDownloader", "showFolder", "{}");
    page.await(5000);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
    call("4", "ApkUpdater", "open", apk);
    page.await(5000);
    // With checkActivities on, starting an intent that nothing resolves throws, which is what
    // leads to NO_APP for the PDF.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    call("5", "FileDownloader", "open", "{\"uri\":\"content://media/external/downloads/2\",\"name\":\"a.pdf\"}");
    page.await(5000);
    assertTrue(answer("1").getJSONObject("data").getBoolean("needsPermission"));
    assertEquals("NO_FILE", error("2"));
    assertEquals("NO_APP", error("5"));
    assertTrue(page.seen.contains(
        "activity android.settings.MANAGE_UNKNOWN_APP_SOURCES package:com.pelmevio.shop null flags=0x10000000"));
    assertTrue(page.seen.contains("activity android.intent.action.VIEW_DOWNLOADS null null flags=0x10000000"));
    // 0x10000001 is FLAG_ACTIVITY_NEW_TASK together with the read-URI grant, so the installer can
    // read the content URI.
    assertTrue(page.seen.contains("activity android.intent.action.VIEW content://media/external/downloads/1 "
        + "application/vnd.android.package-archive flags=0x10000001"));
  }
}
