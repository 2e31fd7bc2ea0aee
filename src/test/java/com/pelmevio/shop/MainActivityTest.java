/*
 * Starts MainActivity through WebPage, checks that both plugin names are registered on the bridge,
 * and checks what getInfo answers.
 */
package com.pelmevio.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsWithBothPluginsAndAnswersGetInfo() throws Exception {
    WebPage page = new WebPage().start();
    assertNotNull(page.activity.getBridge().getPlugin("FileDownloader"));
    assertNotNull(page.activity.getBridge().getPlugin("ApkUpdater"));
    page.post("{\"callbackId\":\"1\",\"pluginId\":\"FileDownloader\",\"methodName\":\"getInfo\",\"options\":{}}");
    page.await(5000);
    // getInfo is the only call posted, so the first payload seen is its answer.
    JSONObject answer = new JSONObject(page.seen.get(0));
    assertEquals(true, answer.getBoolean("success"));
    JSONObject info = answer.getJSONObject("data");
    assertEquals("Descargas/PelmevioShop", info.getString("folder"));
    assertEquals(35, info.getInt("sdk"));
    assertEquals(1, info.getInt("version"));
    // The shadow package manager has not been told installs may be requested, so canInstall is
    // false.
    assertEquals(false, info.getBoolean("canInstall"));
  }
}
