package com.aldaza.tert.components.dashboard;

/**
 * A fragment that reloads what it shows once a cloud sync has finished.
 */
public interface SyncableFragment {
    /**
     * Called on the main thread, only while the fragment has a view.
     */
    void onSynced();
}
