/*
 * Loader that POSTs a JSON object to a fixed HTTPS URL and returns the parsed reply through
 * TertAsyncTaskLoader. onStartLoading opens mConnection, enables output, and sets the JSON headers
 * followed by the caller's extra headers. forceLoad then has the base loadInBackground write
 * mInputJson as the body and read the response on a worker thread.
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

import org.json.JSONObject;

public class PostAsyncTaskLoader extends TertAsyncTaskLoader {

    private static final String LOG_TAG = PostAsyncTaskLoader.class.getName();
    private final URL mURL;
    private final HashMap<String, String> mRequestProperties;

    public PostAsyncTaskLoader(
            @NonNull Context context,
            URL url,
            JSONObject input,
            HashMap<String, String> requestProperties) {
        super(context);

        mInputJson = input;
        mURL = url;
        // Unlike the GET and DELETE loaders, this loader copies the header map, so later changes
        // by the caller do not affect this request.
        mRequestProperties = new HashMap<>(requestProperties);
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        Log.v(LOG_TAG, "Making Post request to " + mURL);

        // Only if there isn't a cached result already
        if (mOutputJson == null) {
            try {
                if (mConnection != null) {
                    mConnection.disconnect();
                }

                mConnection = (HttpsURLConnection) mURL.openConnection();

                mConnection.setRequestMethod("POST");
                // Without output enabled, getOutputStream in loadInBackground would throw instead
                // of sending the body.
                mConnection.setDoOutput(true);
                mConnection.setRequestProperty("Accept-Charset", "UTF-8");
                mConnection.setRequestProperty("Content-Type", "application/json");
                mConnection.setRequestProperty("Origin", "https://app.example");

                // Caller headers are applied after the fixed ones, and setRequestProperty replaces
                // an existing value. A caller entry such as Content-Type therefore overrides the
                // default.
                for (Map.Entry<String, String> entry : mRequestProperties.entrySet()) {
                    if (entry.getKey() != null && entry.getValue() != null) {
                        mConnection.setRequestProperty(entry.getKey(), entry.getValue());
                    } else {
                        throw new NullPointerException("Request Entry cannot be null");
                    }
                }

                forceLoad();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(LOG_TAG, e.getMessage());
            }
        } else {
            deliverResult(mOutputJson);
        }
    }

}
