/*
 * Loader that sends a DELETE to a fixed HTTPS URL with caller-supplied headers and hands the reply
 * to the shared handling in TertAsyncTaskLoader. onStartLoading opens and configures mConnection,
 * then forceLoad runs the base loadInBackground on a worker thread. A delivered result is cached
 * and replayed on later starts.
 */
package com.aldaza.tert.services;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class DeleteAsyncTaskLoader extends TertAsyncTaskLoader {

    private static final String LOG_TAG = DeleteAsyncTaskLoader.class.getName();

    private final URL mURL;
    private final HashMap<String, String> mRequestProperties;

    /**
     * The header map is kept by reference, not copied, so entries the caller changes before
     * loading starts are the ones sent. No key or value may be null.
     */
    public DeleteAsyncTaskLoader(@NonNull Context context, URL url, HashMap<String, String> requestProperties) {
        super(context);

        mURL = url;
        mRequestProperties = requestProperties;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        Log.v(LOG_TAG, "Making Delete request to " + mURL);

        if (mOutputJson == null) {
            try {
                if (mConnection != null) {
                    mConnection.disconnect();
                }

                mConnection = (HttpsURLConnection) mURL.openConnection();
                mConnection.setRequestMethod("DELETE");

                for (Map.Entry<String, String> entry : mRequestProperties.entrySet()) {
                    if (entry.getKey() != null && entry.getValue() != null) {
                        mConnection.setRequestProperty(entry.getKey(), entry.getValue());
                    } else {
                        throw new NullPointerException("Request Entry cannot be null");
                    }
                }

                forceLoad();
            } catch (IOException e) {
                Log.i(LOG_TAG, e.getMessage());
                e.printStackTrace();
            }
        } else {
            Log.i(LOG_TAG, "Returning Cached Result...");
            deliverResult(mOutputJson);
        }
    }

}
