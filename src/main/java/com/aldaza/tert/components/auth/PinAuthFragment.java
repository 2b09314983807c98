/*
 * Binds the PIN entry screen's views inside a given root view and gives the hosting activity small
 * methods to drive them. Typing four characters into the PIN field passes a digits-only PIN to the
 * listener's onPinEntered and shows a snackbar for anything else. Forgot-PIN clicks go to the
 * listener, while logout goes through a confirmation dialog that logs out through TertApp and
 * finishes the activity. The user's first name and profile picture follow the app's user LiveData,
 * and the biometric setting is read from and written to TertApp's LockAuth.
 */
package com.aldaza.tert.components.auth;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.material.snackbar.Snackbar;
import com.aldaza.tert.R;
import com.aldaza.tert.components.commons.PinEntryEditTextView;
import com.aldaza.tert.components.commons.TertApp;
import com.aldaza.tert.models.TertUser;

public class PinAuthFragment {

    private PinEntryEditTextView pinTv;
    private TextView nameTv;
    private Button forgotPinBtn;
    private ImageView fingerprintImg;
    private Button logoutBtn;
    private TextView titleTv;
    private TextView errorTv;
    private ProgressBar loader;
    private ImageView lockImage;
    private Drawable unlockedDrawable;
    private Activity activity;


    public PinAuthFragment(final Activity activity, final PinAuthFragmentInteractionListener callback, final View rootView) {

        this.activity = activity;
        // With no root view, only the activity is kept; no views are looked up and no listeners
        // are attached.
        if (rootView == null) return;
        // Lets vector drawables such as the check icon load from resources on older platform
        // versions; this setting applies to the whole process.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        Resources resources = activity.getResources();
        unlockedDrawable = resources.getDrawable(R.drawable.ic_check_24dp);

        pinTv = rootView.findViewById(R.id.pin_tv_lyt);
        titleTv = rootView.findViewById(R.id.title);
        loader = rootView.findViewById(R.id.loader);
        lockImage = rootView.findViewById(R.id.lock_img);
        forgotPinBtn = rootView.findViewById(R.id.forgot_pin_btn);
        forgotPinBtn.setOnClickListener(callback::forgotPin);
        logoutBtn = rootView.findViewById(R.id.log_out_btn);
        logoutBtn.setOnClickListener(view -> showLogoutDialog(view));
        nameTv = rootView.findViewById(R.id.name_tv);
        errorTv = rootView.findViewById(R.id.error_tv);
        fingerprintImg = rootView.findViewById(R.id.fingerprint_icon);

        // Stays hidden until showFingerprintIcon is called while biometrics are enabled.
        fingerprintImg.setVisibility(View.INVISIBLE);

        // Fills in the name from the current value at once. The observer below keeps it updated
        // and refreshes the profile picture on each user change while the activity's lifecycle is
        // active.
        TertUser user = TertApp.instance.getUserLiveData().getValue();
        if (user != null) nameTv.setText(user.getFirstName());

        TertApp.instance.setUpProfilePic(rootView);

        TertApp.instance.getUserLiveData().observe(((LifecycleOwner)activity), tertUser -> {
            TertApp.instance.setUpProfilePic(rootView);
            if (tertUser != null) {
                nameTv.setText(tertUser.getFirstName());
            }
        });

        pinTv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit clears the previous error message.
                setError(false, "");
                // Acts only at exactly four characters. For example, "12a4" fails the digits check
                // and shows the snackbar, while "1234" is sent to the listener.
                if (s.length() == 4) {
                    if (s.toString().matches("\\d+")) {
                        callback.onPinEntered(pinTv.getText().toString());
                    } else if (rootView != null) {
                        Snackbar.make(rootView, R.string.invalid_pin_content_message,
                                Snackbar.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    public void setTitle(final String title) {
        // Posting to the view runs the update on the UI thread, so this method and
        // updateLoaderText can be called from background callbacks.
        titleTv.post(() -> titleTv.setText(title));
    }

    public void updateLoaderText(final String message) {
        titleTv.post(()-> titleTv.setText(message));
    }

    public void showLoader() {
        lockImage.setVisibility(View.INVISIBLE);
        loader.setVisibility(View.VISIBLE);
    }

    /**
     * With false, the lock view keeps whatever image it already shows; with true, the check icon
     * replaces it.
     */
    public void closeLoader(final Boolean unlock) {
        lockImage.setVisibility(View.VISIBLE);
        if (unlock) {
            lockImage.setImageDrawable(unlockedDrawable);
        }
        loader.setVisibility(View.INVISIBLE);
    }

    public void enablePinTv(final boolean isEnabled) {
        pinTv.setEnabled(isEnabled);
        pinTv.requestFocus();
    }

    public void setError(final boolean displayIt, final String errorMsg) {
        if (displayIt) {
            errorTv.setVisibility(View.VISIBLE);
            errorTv.setText(errorMsg);
        } else {
            errorTv.setVisibility(View.INVISIBLE);
        }
    }

    public void removeForgotPin() {
        forgotPinBtn.setVisibility(View.INVISIBLE);
    }


    private void showLogoutDialog(final View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Confirm");

        final TertUser user = TertApp.instance.getUserLiveData().getValue();
        builder.setMessage(String.format("Are you sure you want to Logout? %s", user == null ? "" : user.getFirstName()));
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        // Confirming logs out through TertApp and closes the hosting activity; Cancel only
        // dismisses the dialog.
        builder.setPositiveButton("Logout", (dialog, which) -> {
            TertApp.instance.logout();
            activity.finish();
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }


    public void showFingerprintIcon(final boolean isShown) {
        // While biometrics are disabled the icon keeps its current visibility, which starts out
        // invisible.
        if (!TertApp.instance.lockAuth.isBiometricAuthEnabled()) {
            return;
        }
        fingerprintImg.setVisibility(isShown ? View.VISIBLE : View.INVISIBLE);
    }

    public void setFingerprintCallback(final View.OnClickListener callback) {
        fingerprintImg.setOnClickListener(callback);
    }

    /**
     * Shows the dialog and returns true only when the device has fingerprint hardware and enrolled
     * fingerprints. Either button stores the choice in LockAuth before forwarding the click to the
     * listener; otherwise it returns false and never calls the listener.
     */
    public boolean showBiometricRequestScreen(final DialogInterface.OnClickListener listener) {
        FingerprintManagerCompat managerCompat = FingerprintManagerCompat.from(this.activity);
        if (managerCompat.hasEnrolledFingerprints() && managerCompat.isHardwareDetected()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setTitle("Enable Biometric Authentication");

            final TertUser user = TertApp.instance.getUserLiveData().getValue();
            builder.setMessage(String.format("If you acknowledge this, you will be able to use biometrics (Fingerprint, Face Unlock...) to unlock your phone %s", user == null ? "" : user.getFirstName()));
            builder.setIcon(R.drawable.ic_fingerprint_black_24dp);
            builder.setPositiveButton("Enable", (dialog, which) -> {
                TertApp.instance.lockAuth.enableBiometricAuth();
                listener.onClick(dialog, which);
            });

            builder.setNegativeButton("Ignore", (dialog, which) -> {
                TertApp.instance.lockAuth.disableBiometricAuth();
                listener.onClick(dialog, which);
            });
            builder.show();
            return true;
        }
        return false;
    }


    /**
     * Implemented by the hosting activity, which must supply only onPinEntered. forgotPin defaults
     * to doing nothing and logout defaults to TertApp's logout, though the logout button here uses
     * its own dialog instead.
     */
    public interface PinAuthFragmentInteractionListener {

        void onPinEntered(final String pin);

        default void logout(final View view) {
            TertApp.instance.logout();
        }

        default void forgotPin(final View view) { }

    }
}
