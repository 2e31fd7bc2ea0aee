package com.pelmevio.shop;

import com.getcapacitor.annotation.CapacitorPlugin;

/** Actualizador: el mismo descargador + instalador, bajo el nombre que usa la página. */
@CapacitorPlugin(name = "ApkUpdater")
public class ApkUpdaterPlugin extends FileDownloaderPlugin {}
