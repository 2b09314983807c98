/*
 * Ties each subclassing activity into the app-wide lock. A user touch resets the lock, and
 * resuming shows the lock screen or registers the activity as live and starts the lock counter.
 * Stopping disables the lock and unregisters the activity.
 */
package com.aldaza.tert.components.commons;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity {

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState){
    super.onCreate(savedInstanceState);

  }

  @Override
  public void onUserInteraction(){
    super.onUserInteraction();
    TertApp.instance.lockAuth.resetLock();
  }

  @Override
  protected void onResume (){
    super.onResume();
    if(TertApp.instance.lockAuth.isLocked()){
      TertApp.instance.lockAuth.showLockScreen(this);
    } else {
      TertApp.instance.onActivityLive(BaseActivity.this);
      TertApp.instance.lockAuth.initiateLockCounter();
    }
  }

  @Override
  protected void onStop(){
   super.onStop();
   TertApp.instance.lockAuth.disableLock();
   TertApp.instance.onActivityDead(BaseActivity.this);
  }
}
