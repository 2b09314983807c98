package com.aldaza.tert.components.commons;

import com.aldaza.tert.components.commons.cloud.CloudApp;
import com.aldaza.tert.stubs.backend.Backend;
import com.aldaza.tert.stubs.keystore.AndroidKeyStoreProvider;

import java.lang.reflect.Field;

/**
 * TertApp as the Robolectric runs start it: the host's part first, as a phone's framework and
 * network would have it before the app runs. It installs the key store providers and brings the
 * backend stand-in up, then starts the app itself.
 */
public class TestTertApp extends TertApp {

  @Override
  public void onCreate() {
    AndroidKeyStoreProvider.install();
    Backend.start();
    forgetEarlierSync();
    forgetEarlierSnackbar();
    // Settings caches the grading system in a static, fresh in each process on a phone.
    Settings.setGradingSystem(null);
    super.onCreate();
  }

  /**
   * On a phone each start is a new process with fresh statics; Robolectric keeps the classes of a
   * sandbox from test to test, so a sync an earlier test left running is forgotten here.
   */
  private static void forgetEarlierSync() {
    try {
      Field syncing = CloudApp.class.getDeclaredField("syncing");
      syncing.setAccessible(true);
      syncing.setBoolean(null, false);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Snackbars queue behind the one showing in a process-wide manager; one an earlier test left
   * showing would hold back every later one, so the manager is forgotten too.
   */
  private static void forgetEarlierSnackbar() {
    try {
      Field manager = Class.forName("com.google.android.material.snackbar.SnackbarManager")
          .getDeclaredField("snackbarManager");
      manager.setAccessible(true);
      manager.set(null, null);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
