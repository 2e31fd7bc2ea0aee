/*
 * Checks the static name helpers directly with plain JUnit: how a name is cleaned and shortened,
 * how the extension is read, and how a MIME type is chosen.
 */
package com.pelmevio.shop;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FileNameRulesTest {
  @Test
  public void cleanNameReplacesReservedCharactersDropsLeadingDotsAndKeepsTheExtension() {
    assertEquals("a_b_c__.apk", FileDownloaderPlugin.cleanName("a/b:c*?.apk"));
    assertEquals("oculto", FileDownloaderPlugin.cleanName("..oculto"));
    assertEquals("archivo", FileDownloaderPlugin.cleanName(" "));
    // A 150-character name, 146 x's plus ".apk", becomes 120 characters: 116 x's with the
    // extension kept.
    String cut = FileDownloaderPlugin.cleanName("x".repeat(146) + ".apk");
    assertEquals("x".repeat(116) + ".apk", cut);
  }

  @Test
  public void extOfIsTheLowerCasedTextAfterAnInnerDot() {
    assertEquals("apk", FileDownloaderPlugin.extOf("Setup.APK"));
    // A trailing dot or a single leading dot gives no extension.
    assertEquals("", FileDownloaderPlugin.extOf("a."));
    assertEquals("", FileDownloaderPlugin.extOf(".bashrc"));
  }

  @Test
  public void mimeForPrefersTheExtensionAndTakesOnlyATypeLikeHint() {
    assertEquals("application/vnd.android.package-archive",
        FileDownloaderPlugin.mimeFor("app.apk", "text/plain"));
    assertEquals("text/plain", FileDownloaderPlugin.mimeFor("archivo", "text/plain"));
    // "binario" has no slash, so it is not used as a hint and the result falls back to
    // octet-stream.
    assertEquals("application/octet-stream", FileDownloaderPlugin.mimeFor("archivo", "binario"));
  }
}
