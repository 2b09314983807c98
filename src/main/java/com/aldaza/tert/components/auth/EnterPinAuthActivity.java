/*
 * Locks the app behind a PIN screen and, when the lock settings allow it, behind a biometric
 * prompt. onCreate builds a PinAuthFragment on the layout root and sends entered PINs to
 * verifyPin. verifyPin checks the PIN through lockAuth on a new thread and reports the result
 * through LiveData. A biometric match or a correct PIN both reach finishUnlockingApp, which
 * unlocks and closes the screen. Biometric callbacks run on the single-thread executor, so they
 * post their view changes to viewGroup.
 */
package com.aldaza.tert.components.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.lifecycle.MutableLiveData;

import com.aldaza.tert.R;
import com.aldaza.tert.components.commons.TertApp;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EnterPinAuthActivity extends AppCompatActivity {
    PinAuthFragment lock;
    ViewGroup viewGroup;
    /**
     * Runs the BiometricPrompt callbacks; it is shut down in onDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pin_auth_layout);

        PinAuthFragment.PinAuthFragmentInteractionListener listener = new PinAuthFragment.PinAuthFragmentInteractionListener() {
            @Override
            public void onPinEntered(String pin) {
                EnterPinAuthActivity.this.onPinEntered(pin);
            }

            @Override
            public void forgotPin(View view) {
                EnterPinAuthActivity.this.forgotPin();
            }
        };

        // The first child of the content view is the root of the inflated layout; the fragment is
        // built into it, and UI updates are posted through it.
        viewGroup = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        lock = new PinAuthFragment(this, listener, viewGroup);

        lock.setTitle("Enter Your Pin");
        lock.showFingerprintIcon(true);
        // Tapping the fingerprint icon opens the prompt again.
        lock.setFingerprintCallback(view ->setUpBiometricPrompt());
    }

    private void setUpBiometricPrompt () {
        if (!TertApp.instance.lockAuth.isBiometricAuthEnabled()) {
            return;
        }

        // The icon stays hidden while the prompt is open. It shows again when the user cancels,
        // picks "Use Pin" or fails a match.
        lock.showFingerprintIcon(false);

        BiometricPrompt prompt = new BiometricPrompt(this, getExecutor(), new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // This callback runs on the executor thread, so view changes are posted to the
                // main thread.
                viewGroup.post(() -> {
                    lock.showLoader();
                    lock.enablePinTv(false);
                });
                finishUnlockingApp();
            }

            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // Other error codes leave the fingerprint icon hidden.
                if (errorCode == BiometricPrompt.ERROR_USER_CANCELED || errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                    viewGroup.post(() -> lock.showFingerprintIcon(true));
                }
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                viewGroup.post(() -> lock.showFingerprintIcon(true));
            }
        });

        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Unlock")
                .setNegativeButtonText("Use Pin")
                .build();

        prompt.authenticate(promptInfo);
    }

    private Executor getExecutor() {
        // Every prompt of this screen shares one single-thread executor, shut down at destroy.
        return executor;
    }

    private void onPinEntered(String pin) {
        lock.showLoader();
        lock.enablePinTv(false);
        verifyPin(pin).observe(this, result -> {
            lock.closeLoader(result);
            // null is ignored. true needs no handling here, because the verify thread has already
            // unlocked the app and finished the screen.
            if (result != null) {
                if (!result) {
                    lock.enablePinTv(true);
                    lock.updateLoaderText("Enter Your Pin");
                    lock.setError(true, "Invalid Pin");
                }
            }
        });
    }

    private MutableLiveData<Boolean> verifyPin(String pin) {
        lock.updateLoaderText("Verifying Pin");
        MutableLiveData<Boolean> result = new MutableLiveData<>();

        // On success the app is unlocked before the result is posted; postValue then hands the
        // result to the observer on the main thread.
        Runnable verifyRunnable = () -> {
            boolean res = TertApp.instance.lockAuth.verifyPin(pin);
            if (res) {
                finishUnlockingApp();
            }

            result.postValue(res);
        };

        Thread thread = new Thread(verifyRunnable);
        thread.start();
        return result;
    }

    /**
     * Called from the verify thread and from the biometric success callback; unLock runs before
     * finish.
     */
    final void finishUnlockingApp() {
        lock.updateLoaderText("Unlocking App");
        TertApp.instance.lockAuth.unLock();
        lock.updateLoaderText("Unlocked Successfully");
        finish();
    }

    private void forgotPin() {
        startActivity(new Intent(this, ForgotPinActivity.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The prompt opens each time the screen resumes, as long as biometric auth is enabled.
        setUpBiometricPrompt();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }
}
