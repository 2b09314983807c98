/*
 * Application singleton holding shared state: the static instance, lock authentication, a live
 * connection flag and the current user as LiveData. onCreate builds these in order: it locks the
 * app, opens the repository, builds the cloud client, loads the stored user and registers a
 * connectivity receiver. Activities report themselves through onActivityLive and onActivityDead,
 * and when the last live one stops, the lock registers sleep. Logout deletes the database and lock
 * data, reopens the repository and restarts at the launch screen.
 */
package com.aldaza.tert.components.commons;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;

import com.aldaza.tert.R;
import com.aldaza.tert.components.auth.LockAuth;
import com.aldaza.tert.components.commons.cloud.CloudApp;
import com.aldaza.tert.models.TertUser;
import com.aldaza.tert.repository.TertRepository;

import java.util.HashSet;
import java.util.Set;

public class TertApp extends Application implements LifecycleObserver {

  private static final String LOG_TAG = TertApp.class.getName();
  /**
   * Assigned in onCreate, so static helpers such as getDefaultPreference work only after the
   * application has been created.
   */
  public static TertApp instance;
  public MutableLiveData<Boolean> hasConnectionLive;
  public boolean synced;
  public LockAuth lockAuth;

  private Set<Activity> liveActivities;
  private MutableLiveData<TertUser> userLiveData;

  public MutableLiveData<TertUser> getUserLiveData() {
    return userLiveData;
  }

  public void setUser (TertUser user) {
    // postValue delivers the value later on the main thread, so getValue right after this call may
    // still return the old user.
    userLiveData.postValue(user);
  }

  public void onActivityLive (Activity act) {
    liveActivities.add(act);
    instance.lockAuth.resetSleep();
  }

  public static SharedPreferences getDefaultPreference() {
    // The private preferences file also holds the on-boarding flag read by LaunchScreenActivity.
    return instance.getSharedPreferences("tert", MODE_PRIVATE);
  }

  /**
   * Tracks each activity instance, so two instances of one class count apart.
   */
  public void onActivityDead (Activity act){
    // Removing an activity that is not in the set changes nothing.
    liveActivities.remove(act);
    if (liveActivities.isEmpty()) {
      instance.lockAuth.registerSleep();
    }
  }

  public void setToken (String token) {
    lockAuth.saveAuthToken(token);
    CloudApp.build();
    lockAuth.buildCloudService();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    hasConnectionLive = new MutableLiveData<>();
    liveActivities = new HashSet<>();
    // Set before LockAuth is constructed, because the constructor receives instance.
    instance = this;
    synced = false;
    lockAuth = new LockAuth(instance);
    lockAuth.resetSleep();
    // The app locks on every process start, so the first BaseActivity resume shows the lock
    // screen.
    lockAuth.lock();
    initDb();

    CloudApp.build();

    userLiveData = new MutableLiveData<>();
    // Until this posted value arrives, getUserLiveData().getValue() is null and setUpProfilePic
    // shows '?'.
    userLiveData.postValue(TertRepository.getUser());


    IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    BroadcastReceiver networkReceiver = new TertNetworkReceiver();
    this.registerReceiver(networkReceiver, filter);
  }

  public void logout () {

    // If deletion reports failure, lock data is kept and no navigation happens.
    if(TertRepository.deleteDatabase()){
      lockAuth.deleteAll();
      TertRepository.init(this);
      Intent intent = new Intent(this, LaunchScreenActivity.class);
      // NEW_TASK is required when starting an activity from an application context.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
    }

  }

  private void initDb() {
    TertRepository.init(this);
  }

  public boolean hasConnection() {
    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Service.CONNECTIVITY_SERVICE);
    if(connectivityManager == null) {
      return false;
    }
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    // Counts a network that is still connecting as connected.
    return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
  }

  public int getConnectionType () {
    ConnectivityManager cm = (ConnectivityManager) getSystemService(Service.CONNECTIVITY_SERVICE);
    // TYPE_DUMMY is returned when there is no connectivity manager or no active network.
    if(cm == null)
      return ConnectivityManager.TYPE_DUMMY;
    NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
    if(activeNetworkInfo == null)
      return ConnectivityManager.TYPE_DUMMY;
    return activeNetworkInfo.getType();
  }

  public void setUpProfilePic (View v) {
    if(v == null)
      return;
    TextView profilePic = v.findViewById(R.id.profile_pic);
    // The initial is set before the background checks, so it shows even when there is no
    // background or no user.
    profilePic.setText(Character.toString(getInitial()));
    Drawable background = profilePic.getBackground();
    if(background == null)
      return;

    TertUser user = getUserLiveData().getValue();

    if(user == null)
      return;

    // mutate keeps the tint from reaching other views that share this drawable.
    background.mutate().setColorFilter(user.getColor(), PorterDuff.Mode.SRC_IN);
  }

  private char getInitial(){
    TertUser user = getUserLiveData().getValue();
    if(user == null)
      return '?';
    return user.getFirstName().charAt(0);
  }

}
