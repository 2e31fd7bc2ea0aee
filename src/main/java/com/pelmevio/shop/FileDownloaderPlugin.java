/*
 * Downloads an https URL on a background thread into Downloads/PelmevioShop through MediaStore on
 * Android 10+, or into the app's own downloads folder on older versions. While it runs it sends
 * "progress" events to listeners, and when it finishes it resolves with the saved file's uri,
 * name, mime, size and folder. Each running job is a cancel flag in a concurrent map keyed by id:
 * cancel only raises flags, and the download loop checks them between chunks and between attempts.
 * A dropped connection is resumed with Range requests, up to MAX_RETRIES times, with growing
 * pauses between tries. Any failed or cancelled download has its partial file deleted. A
 * MediaStore entry stays pending until the file is fully written and closed.
 */
package com.pelmevio.shop;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Descargador + instalador de archivos, en una sola pieza.
 *
 * `download` guarda el archivo en Descargas/PelmevioShop/ (Android 10+) y emite
 * progreso. `open` lo abre con la app que corresponda (el instalador si es APK).
 * Si el servidor responde 403/404/410 el enlace se da por caducado (código
 * "EXPIRED") y no se reintenta.
 */
@CapacitorPlugin(name = "FileDownloader")
public class FileDownloaderPlugin extends Plugin {

  /**
   * Subfolder name used both in the MediaStore relative path and in the folder labels reported to
   * the caller.
   */
  private static final String SUB = "PelmevioShop";
  /**
   * Maps each running job id to its cancel flag. putIfAbsent in download rejects a repeated id as
   * BUSY. Every exit of the worker thread removes the entry, which frees the id for reuse; cancel
   * never removes it.
   */
  private final ConcurrentHashMap<String, AtomicBoolean> jobs = new ConcurrentHashMap<>();

  // ---------------------------------------------------------------- helpers

  /** Nombre seguro para el sistema de archivos, conservando la extensión. */
  static String cleanName(String raw) {
    // Null becomes empty. Path separators, reserved characters and control characters become
    // underscores, then the result is trimmed.
    String s = raw == null ? "" : raw;
    s = s.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
    while (s.startsWith(".")) s = s.substring(1); // nada de archivos ocultos
    // Input that cleans down to nothing, such as "  " or "..", falls back to "archivo".
    if (s.isEmpty()) s = "archivo";
    // Cuts long names to exactly 120 characters and keeps an extension of up to 10 characters
    // after the dot. For example, a 200-character name ending in ".pdf" keeps its first 116
    // characters plus ".pdf". With a longer or missing extension the name is simply cut.
    if (s.length() > 120) {
      int dot = s.lastIndexOf('.');
      String ext = (dot > 0 && s.length() - dot <= 11) ? s.substring(dot) : "";
      s = s.substring(0, 120 - ext.length()) + ext;
    }
    return s;
  }

  /**
   * Returns the lowercased text after the last dot, or empty when there is no dot, only a leading
   * dot, or a trailing dot: "Foto.JPG" gives "jpg" and ".bashrc" gives "".
   */
  static String extOf(String name) {
    int dot = name.lastIndexOf('.');
    return (dot > 0 && dot < name.length() - 1)
        ? name.substring(dot + 1).toLowerCase(Locale.ROOT)
        : "";
  }

  /**
   * MIME probable. La extensión manda sobre lo que diga el servidor; el valor
   * del servidor solo se usa si la extensión no da un tipo conocido.
   */
  static String mimeFor(String name, String serverHint) {
    String ext = extOf(name);
    String mime = null;
    if (!ext.isEmpty()) {
      // APKs get the package-archive type directly; open compares against this exact string to
      // choose the installer path.
      if (ext.equals("apk")) {
        mime = "application/vnd.android.package-archive";
      } else {
        mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
      }
    }
    // The server hint counts only if it contains a slash. For a name "data", the hint "text/plain"
    // is used, while the hint "pdf" gives application/octet-stream.
    if (mime == null || mime.isEmpty()) {
      mime = (serverHint != null && serverHint.contains("/")) ? serverHint : "application/octet-stream";
    }
    return mime;
  }

  /**
   * Before Android 8 there is no per-app install permission to check, so this returns true; from
   * Android 8 on it asks the PackageManager.
   */
  private boolean canInstall() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
    return getContext().getPackageManager().canRequestPackageInstalls();
  }

  private void progress(String id, String stage, long done, long total, long speed) {
    JSObject o = new JSObject();
    o.put("id", id);
    o.put("stage", stage); // start | downloading | retry | saving
    o.put("done", done);
    o.put("total", total);
    // Integer percent, capped at 100 and 0 when the total is unknown. For example, 1,500,000 of
    // 3,000,000 bytes gives 50. The cap covers a byte count that runs past a size estimated from
    // the caller's hint.
    o.put("pct", total > 0 ? Math.min(100, (int) (done * 100 / total)) : 0);
    o.put("speed", speed);
    notifyListeners("progress", o);
  }

  // ---------------------------------------------------------------- destino

  /** Dónde se guarda: Descargas/PelmevioShop en Android 10+, carpeta de
      descargas propia de la app en versiones viejas. */
  private Target createTarget(String name, String mime) throws DlError {
    Context ctx = getContext();
    Target t = new Target();
    t.mime = mime;
    try {
      // On Android 10+ the Downloads row is inserted with IS_PENDING set, and publish clears the
      // flag once the bytes are written.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Downloads.DISPLAY_NAME, name);
        v.put(MediaStore.Downloads.MIME_TYPE, mime);
        v.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + SUB);
        v.put(MediaStore.Downloads.IS_PENDING, 1);
        Uri uri = ctx.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
        if (uri == null) throw new DlError("DISK", "No pude crear el archivo en Descargas.");
        t.uri = uri;
        t.pending = true;
        t.name = name;
        String dn = displayName(uri);
        if (dn != null && !dn.isEmpty()) t.name = dn; // MediaStore puede renombrar por colisión
        t.folder = "Descargas/" + SUB;
      } else {
        // Before Android 10 the app-specific external downloads folder is used, or internal files
        // when that folder is unavailable (null).
        File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) dir = ctx.getFilesDir();
        if (!dir.exists() && !dir.mkdirs()) {
          throw new DlError("DISK", "No pude crear la carpeta de descargas.");
        }
        File f = new File(dir, name);
        // Avoids overwriting an existing file: if "report.pdf" exists it tries "report (1).pdf",
        // then "report (2).pdf", and so on, up to suffix 499.
        int n = 1;
        String ext = extOf(name);
        String base = ext.isEmpty() ? name : name.substring(0, name.length() - ext.length() - 1);
        while (f.exists() && n < 500) {
          f = new File(dir, base + " (" + n + ")" + (ext.isEmpty() ? "" : "." + ext));
          n++;
        }
        t.file = f;
        t.name = f.getName();
        // This content URI, not the raw path, is what gets returned to the caller and later handed
        // to other apps by open.
        t.uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".cfs.fileprovider", f);
        t.folder = "Descargas de la app";
      }
      return t;
    } catch (DlError e) {
      throw e;
    } catch (Exception e) {
      throw new DlError("DISK", "No pude preparar el archivo: " + e.getMessage());
    }
  }

  /**
   * Reads back the name MediaStore actually stored. Returns null if the query fails or finds no
   * row, in which case createTarget keeps the requested name.
   */
  private String displayName(Uri uri) {
    Cursor c = null;
    try {
      c = getContext().getContentResolver().query(
          uri, new String[] { MediaStore.Downloads.DISPLAY_NAME }, null, null, null);
      if (c != null && c.moveToFirst()) return c.getString(0);
    } catch (Exception ignore) {
      // cosmético: si no se puede leer, el nombre que ya teníamos sirve.
    } finally {
      if (c != null) c.close();
    }
    return null;
  }

  private OutputStream openOut(Target t) throws IOException {
    // Plain files are opened without append, so they start empty; MediaStore entries are opened in
    // "w" mode.
    if (t.file != null) return new FileOutputStream(t.file, false);
    OutputStream os = getContext().getContentResolver().openOutputStream(t.uri, "w");
    if (os == null) throw new IOException("No pude abrir el archivo para escribir.");
    return os;
  }

  /** Borra el archivo a medio bajar. */
  private void discard(Target t) {
    try {
      // For MediaStore targets, deleting the row removes the pending entry together with its
      // bytes.
      if (t.file != null) t.file.delete();
      else if (t.uri != null) getContext().getContentResolver().delete(t.uri, null, null);
    } catch (Exception ignore) {}
  }

  private void publish(Target t) {
    // Only MediaStore targets that are still pending are touched. A failed update is ignored, and
    // the entry is marked not pending either way.
    if (t.file == null && t.uri != null && t.pending) {
      try {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Downloads.IS_PENDING, 0);
        getContext().getContentResolver().update(t.uri, v, null, null);
      } catch (Exception ignore) {}
      t.pending = false;
    }
  }

  // ---------------------------------------------------------------- métodos

  @PluginMethod
  public void download(final PluginCall call) {
    // Missing options default to empty or 0. The size is only a first estimate of the total, until
    // a Content-Length arrives.
    String url = call.getData().optString("url", "");
    String rawName = call.getData().optString("name", "");
    String hint = call.getData().optString("mime", "");
    long expected = call.getData().optLong("size", 0L);
    final String id = call.getData().optString("id", "");
    // Without an id a random UUID is used; the caller then sees it only in progress events and in
    // the result.
    final String jobId = id.isEmpty() ? UUID.randomUUID().toString() : id;

    // Non-https addresses are rejected before any job is registered.
    if (!url.startsWith("https://")) {
      call.reject("La dirección de descarga debe ser https.", "BAD_URL");
      return;
    }
    final AtomicBoolean flag = new AtomicBoolean(false);
    // putIfAbsent is atomic, so two calls with the same id cannot both start; the second one gets
    // back the existing flag and is rejected.
    if (jobs.putIfAbsent(jobId, flag) != null) {
      call.reject("Ese archivo ya se está descargando.", "BUSY");
      return;
    }
    // Name cleaning and type detection happen on the calling thread, before the worker starts.
    final String name = cleanName(rawName);
    final String mime = mimeFor(name, hint);
    // La descarga corre en su propio hilo.
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          // Every outcome removes the job before settling the call, so the same id can be
          // downloaded again right away.
          JSObject result = doDownload(jobId, url, name, mime, expected, flag);
          jobs.remove(jobId);
          call.resolve(result);
        } catch (DlError e) {
          jobs.remove(jobId);
          call.reject(e.getMessage(), e.code);
        } catch (Throwable e) {
          jobs.remove(jobId);
          call.reject("Error inesperado: " + e, "OTHER");
        }
      }
    }, "cfs-file-download").start();
  }

  /** Tope de reintentos por descarga ante cortes de red. */
  private static final int MAX_RETRIES = 6;

  private JSObject doDownload(String id, String url, String name, String mime,
                             long expected, AtomicBoolean cancel) throws Exception {
    // The first event uses the caller's size hint as its total.
    progress(id, "start", 0, expected, 0);
    Target t = createTarget(name, mime);
    OutputStream out = null;
    boolean ok = false;
    try {
      out = openOut(t);
      long done = 0;
      long total = expected;
      long speed = 0;
      long tickAt = System.currentTimeMillis();
      long tickBytes = 0;
      // Counts failures across the whole download and is never reset after a successful resume.
      int fails = 0;
      byte[] buf = new byte[64 * 1024];

      while (true) {
        // Cancellation is checked before each connection attempt, including retries.
        if (cancel.get()) throw new DlError("CANCELLED", "Descarga cancelada.");
        HttpURLConnection c = null;
        InputStream in = null;
        try {
          c = (HttpURLConnection) new URL(url).openConnection();
          c.setConnectTimeout(15000);
          c.setReadTimeout(20000);
          c.setInstanceFollowRedirects(true);
          // identity = los bytes tal cual, sin compresión, para que el
          // contador cuadre con el tamaño que informa el servidor.
          c.setRequestProperty("Accept-Encoding", "identity");
          // A resume asks for the rest of the file: after 1,048,576 bytes it sends
          // "bytes=1048576-".
          if (done > 0) c.setRequestProperty("Range", "bytes=" + done + "-");

          // 403, 404 and 410 end the download as EXPIRED, and any other status except 200 or 206
          // ends it as HTTP. Both are DlErrors, which the catch below rethrows instead of
          // retrying.
          int code = c.getResponseCode();
          if (code == HttpURLConnection.HTTP_FORBIDDEN || code == HttpURLConnection.HTTP_NOT_FOUND
              || code == HttpURLConnection.HTTP_GONE) {
            // Enlace caducado o inválido: no se reintenta.
            throw new DlError("EXPIRED", "El enlace de descarga caducó. Vuelve a tocar «Descargar».");
          }
          if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
            throw new DlError("HTTP", "El servidor respondió " + code + ".");
          }
          if (code == HttpURLConnection.HTTP_OK && done > 0) {
            // Si no aceptó el Range no hay manera de CONTINUAR sin bajarlo de
            // nuevo: se avisa con claridad en vez de guardar basura.
            throw new DlError("NETWORK", "Se cortó la conexión y el servidor no permite continuar. Vuelve a intentarlo.");
          }

          // On a 206 the length covers only the remaining bytes, hence the sum: with 4 MB already
          // saved and 6 MB left, the total becomes 10 MB.
          long len = c.getContentLengthLong();
          if (len > 0) total = done + len; // importa en el resume
          in = c.getInputStream();
          int n;
          while ((n = in.read(buf)) > 0) {
            if (cancel.get()) throw new DlError("CANCELLED", "Descarga cancelada.");
            out.write(buf, 0, n);
            done += n;
            long now = System.currentTimeMillis();
            // Speed is the bytes received since the last event, divided by the elapsed time. For
            // example, 600,000 bytes in 200 ms gives 3,000,000 bytes per second.
            if (now - tickAt >= 150) { // ~6-7 eventos/s
              speed = (done - tickBytes) * 1000 / Math.max(1, now - tickAt);
              tickAt = now;
              tickBytes = done;
              progress(id, "downloading", done, total, speed);
            }
          }
          if (total > 0 && done < total) {
            // La conexión cerró a mitad sin error: se reanuda.
            throw new IOException("Descarga incompleta (" + done + " de " + total + ")");
          }
          break; // llegó al final de verdad
        } catch (DlError e) {
          throw e;
        } catch (IOException e) {
          // An I/O error after cancel is reported as a cancellation and does not count as a
          // failure.
          if (cancel.get()) throw new DlError("CANCELLED", "Descarga cancelada.");
          fails++;
          // Six retries are allowed; the seventh failure ends the download as NETWORK.
          if (fails > MAX_RETRIES) {
            throw new DlError("NETWORK", "Se cortó la conexión. Vuelve a intentarlo.");
          }
          progress(id, "retry", done, total, 0);
          try {
            // Waits 1.2 s times the failure count, capped at 8 s. For the six retries this gives
            // 1.2, 2.4, 3.6, 4.8, 6.0 and 7.2 s, so the cap is never reached.
            Thread.sleep(Math.min(8000, 1200L * fails)); // backoff: 1.2s, 2.4s, …
          } catch (InterruptedException ie) {
            // An interrupted wait is treated as a cancellation.
            throw new DlError("CANCELLED", "Descarga cancelada.");
          }
          // Restarts the speed window so the pause is not counted in the next speed reading.
          tickAt = System.currentTimeMillis();
          tickBytes = done;
        } finally {
          // Every attempt closes its stream and connection, whether it succeeds or fails.
          if (in != null) try { in.close(); } catch (IOException ignore) {}
          if (c != null) c.disconnect();
        }
      }
      // With no size known from the caller or the server, the bytes received become the total, so
      // the final events show 100.
      if (total <= 0) total = done;

      // Sends a final downloading event with the exact count, then "saving" with done equal to
      // total, so it shows 100 percent.
      progress(id, "downloading", done, total, speed);
      progress(id, "saving", done, done, 0);
      // The stream is flushed and closed before publish, so the entry is complete before it stops
      // being pending. Setting out to null avoids a second close in finally, and ok is set only
      // after publish.
      out.flush();
      out.close();
      out = null;
      publish(t);
      ok = true;

      JSObject ret = new JSObject();
      ret.put("id", id);
      // This is the MediaStore URI or the FileProvider URI, depending on the Android version.
      ret.put("uri", t.uri.toString());
      ret.put("name", t.name);
      ret.put("mime", t.mime);
      ret.put("size", done);
      ret.put("folder", t.folder);
      return ret;
    } finally {
      // Closes the stream on the failure path before the partial file is removed.
      if (out != null) try { out.close(); } catch (IOException ignore) {}
      // Cancelar o fallar NO deja media descarga en Descargas.
      if (!ok) discard(t);
    }
  }

  /** Cancelar. {id} vacío = todas. */
  @PluginMethod
  public void cancel(PluginCall call) {
    // An empty id flags every running job, and an unknown id changes nothing; the call always
    // resolves. A flagged download stops at its next check and its download call is rejected as
    // CANCELLED.
    String id = call.getData().optString("id", "");
    if (id.isEmpty()) {
      for (AtomicBoolean f : jobs.values()) f.set(true);
    } else {
      AtomicBoolean f = jobs.get(id);
      if (f != null) f.set(true);
    }
    call.resolve();
  }

  /**
   * Abrir. Un APK dispara el instalador; si la app aún no puede instalar
   * paquetes, se abre el ajuste de "instalar apps desconocidas" para ella.
   */
  @PluginMethod
  public void open(PluginCall call) {
    try {
      Context ctx = getContext();
      String sUri = call.getData().optString("uri", "");
      String name = call.getData().optString("name", "");
      // The type is worked out again from the name, with the caller's mime only as a fallback.
      String mime = mimeFor(name, call.getData().optString("mime", ""));
      if (sUri.isEmpty()) {
        call.reject("No encuentro el archivo.", "NO_FILE");
        return;
      }
      Uri uri = Uri.parse(sUri);

      // When installs are not allowed, this opens the app's unknown-sources setting and resolves
      // with needsPermission; the installer is not launched in this call.
      if (mime.equals("application/vnd.android.package-archive") && !canInstall()) {
        Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + ctx.getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
        JSObject r = new JSObject();
        r.put("needsPermission", true);
        call.resolve(r);
        return;
      }

      Intent i = new Intent(Intent.ACTION_VIEW);
      i.setDataAndType(uri, mime);
      // The read grant lets the receiving app read the content URI; NEW_TASK is needed because the
      // start uses the context rather than an activity.
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      try {
        ctx.startActivity(i);
      } catch (ActivityNotFoundException e) {
        call.reject("No hay una app que abra este tipo de archivo.", "NO_APP");
        return;
      }
      JSObject r = new JSObject();
      r.put("opened", true);
      call.resolve(r);
    } catch (SecurityException e) {
      // El URI ya no resuelve (archivo borrado de Descargas).
      call.reject("El archivo ya no está disponible (¿lo borraste de Descargas?).", "NO_FILE");
    } catch (Exception e) {
      call.reject("No pude abrir el archivo: " + e.getMessage(), "OTHER");
    }
  }

  @PluginMethod
  public void showFolder(PluginCall call) {
    try {
      // Opens the system's downloads screen; any failure is reported as OTHER.
      Intent i = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(i);
      call.resolve();
    } catch (Exception e) {
      call.reject("No pude abrir Descargas.", "OTHER");
    }
  }

  @PluginMethod
  public void getInfo(PluginCall call) {
    JSObject o = new JSObject();
    // Uses the same folder labels as createTarget. version is a fixed value of 1.
    o.put("folder", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "Descargas/" + SUB : "Descargas de la app");
    o.put("canInstall", canInstall());
    o.put("sdk", Build.VERSION.SDK_INT);
    o.put("version", 1);
    call.resolve(o);
  }

  /**
   * Carries the code used as the rejection code: DISK, EXPIRED, HTTP, NETWORK or CANCELLED.
   */
  private static class DlError extends Exception {
    private static final long serialVersionUID = 1L;
    final String code;

    DlError(String code, String msg) {
      super(msg);
      this.code = code;
    }
  }

  /**
   * uri is set in both cases. A null file marks a MediaStore target, and openOut, discard and
   * publish branch on that.
   */
  private static class Target {
    File file;
    Uri uri;
    String name;
    String mime;
    String folder;
    boolean pending;
  }
}
