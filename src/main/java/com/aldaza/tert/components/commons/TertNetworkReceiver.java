/*
 * On each connectivity broadcast, re-checks the connection through the app and posts the result to
 * hasConnectionLive. The synced flag is set on the first connected broadcast, and nothing here
 * resets it.
 */
package com.aldaza.tert.components.commons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TertNetworkReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {

    boolean isConnected = TertApp.instance.hasConnection();

    TertApp.instance.hasConnectionLive.postValue(isConnected);

    if (isConnected && !TertApp.instance.synced){
      TertApp.instance.synced = true;
    }
  }
}
