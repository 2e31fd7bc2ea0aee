package com.pelmevio.shop;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Actividad principal de Pelmevio Shop.
 * Registra los plugins propios ANTES de super.onCreate() para que Capacitor
 * los encuentre.
 */
public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(ApkUpdaterPlugin.class);
    registerPlugin(FileDownloaderPlugin.class);
    // The bridge is set up inside this call, so plugins registered afterward would be missed.
    super.onCreate(savedInstanceState);
  }
}
