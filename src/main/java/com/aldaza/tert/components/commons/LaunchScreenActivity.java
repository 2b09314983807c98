/*
 * Picks the first screen. With a stored auth token and PIN it opens the dashboard and finishes
 * itself; otherwise it shows a get-started button. The button runs on-boarding once, recorded by
 * the "on_boarding" preference, and then sign-in. Each step is started for a result, and
 * onActivityResult chains them together.
 */
package com.aldaza.tert.components.commons;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.aldaza.tert.R;
import com.aldaza.tert.components.dashboard.DashboardActivity;
import com.aldaza.tert.components.get_started.GetStartedActivity;
import com.aldaza.tert.components.on_boarding.OnBoardingActivity;

public class LaunchScreenActivity extends AppCompatActivity {

  private final int ON_BOARD = 1;
  private final int ON_SIGN_IN = 2;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    String authToken = TertApp.instance.lockAuth.getAuthToken();
    String pin = TertApp.instance.lockAuth.getPin();

    // Both a token and a PIN are needed to skip straight to the dashboard; if either is missing,
    // the get-started screen is shown.
    if(authToken == null || pin == null){
      setContentView(R.layout.activity_launch_screen);
      Button button = findViewById(R.id.main_button);
      button.setOnClickListener(v -> this.onGetStarted());
    } else {
      startHomeActivity();
    }
  }

  public void onGetStarted (){
    SharedPreferences defaultPreference = TertApp.getDefaultPreference();
    boolean onBoarding = defaultPreference.getBoolean("on_boarding", false);

    if(!onBoarding){
      Intent onBoardingIntent = new Intent(LaunchScreenActivity.this, OnBoardingActivity.class);
      startActivityForResult(onBoardingIntent, ON_BOARD);
    } else {
      signIn();
    }
  }

  public void signIn (){
    Intent onSignInIntent = new Intent(LaunchScreenActivity.this, GetStartedActivity.class);
    startActivityForResult(onSignInIntent, ON_SIGN_IN);
  }

  private void startHomeActivity (){
    Intent homeIntent = new Intent(LaunchScreenActivity.this, DashboardActivity.class);
    startActivity(homeIntent);
    finish();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode){
      case ON_BOARD:
        // The flag is saved only on RESULT_OK, so a cancelled on-boarding runs again next time,
        // but sign-in still follows either way.
        if(resultCode == RESULT_OK){
          SharedPreferences defaultPreference = TertApp.getDefaultPreference();
          SharedPreferences.Editor edit = defaultPreference.edit();
          edit.putBoolean("on_boarding", true);
          edit.apply();
        }
        signIn();
        break;
      case ON_SIGN_IN:
        // A cancelled sign-in leaves the user on this screen with the button still available.
        if(resultCode == RESULT_OK){
          startHomeActivity();
        }
        break;
    }
  }
}
