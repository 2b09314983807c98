package com.aldaza.tert;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.aldaza.tert.components.auth.LockAuth;
import com.aldaza.tert.components.commons.TertApp;
import com.aldaza.tert.components.commons.cloud.CloudApp;
import com.aldaza.tert.models.TertUser;
import com.aldaza.tert.repository.TertRepository;
import com.aldaza.tert.stubs.backend.Backend;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Brings the app to where a user's job starts, and waits for what the backend sends back.
 */
public final class TestSupport {

    public static final String PASSWORD = "password1";

    private TestSupport() {
    }

    /**
     * Retrofit calls back on OkHttp's threads and CloudEvent delivers to the main looper, so the
     * main looper is idled until the condition holds, for thirty seconds at most.
     */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            SystemClock.sleep(20);
        }
    }

    /**
     * An account with names and a PIN on the backend, signed in on this phone with its token, PIN
     * and PIN token stored and the app unlocked, as after sign-in and PIN entry.
     */
    public static TertUser signInUnlocked(String email, String pin) {
        String userName = email.substring(0, email.indexOf('@'));
        Backend.addAccount(email, PASSWORD, "Ada", "Lovelace", userName, pin);

        TertUser user = new TertUser();
        user.setEmail(email);
        user.setFirstName("Ada");
        user.setLastName("Lovelace");
        user.setUserName(userName);
        TertRepository.saveUser(user);
        TertApp.instance.setUser(user);

        TertApp.instance.setToken(Backend.signIn(email));
        LockAuth lockAuth = TertApp.instance.lockAuth;
        lockAuth.savePin(pin);
        lockAuth.savePinToken(Backend.unlock(email));
        lockAuth.unLock();
        return user;
    }

    /** Idles until the sync a signed-in dashboard started has finished. */
    public static void idleUntilSynced() {
        idleUntil(() -> {
            try {
                Field syncing = CloudApp.class.getDeclaredField("syncing");
                syncing.setAccessible(true);
                return !syncing.getBoolean(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The text of the snackbar the activity shows, or null while none shows. */
    public static String snackbarText(Activity activity) {
        TextView text = activity.getWindow().getDecorView()
                .findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }
}
