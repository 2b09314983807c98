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
    // Both run before super.onCreate so the key store and the backend are ready as the app starts.
    AndroidKeyStoreProvider.install();
    Backend.start();
    // On a phone each start is a new process with fresh statics; Robolectric keeps a sandbox's
    // classes from test to test, so what an earlier test left behind is forgotten: a sync still
    // running, a snackbar still showing (later ones queue behind it in a process-wide manager) and
    // the grading system Settings caches.
    forget(CloudApp.class.getName(), "syncing", false);
    forget("com.google.android.material.snackbar.SnackbarManager", "snackbarManager", null);
    Settings.setGradingSystem(null);
    super.onCreate();
  }

  /**
   * Sets a static field by name; any lookup failure stops the run, so a renamed field cannot leave
   * an earlier test's state in place.
   */
  private static void forget(String className, String field, Object value) {
    try {
      Field declared = Class.forName(className).getDeclaredField(field);
      declared.setAccessible(true);
      declared.set(null, value);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
