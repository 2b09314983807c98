/*
 * Base loader shared by the GET, POST and DELETE loaders. A subclass opens and configures
 * mConnection in onStartLoading and calls forceLoad, then loadInBackground sends mInputJson,
 * checks the status and turns the reply into a JSONObject on a worker thread. Non-2xx replies
 * become an error object from handleError, and other failures end in an empty JSONObject.
 * deliverResult stores each result in mOutputJson, which the subclasses check so they can replay
 * it instead of repeating the request.
 */
package com.aldaza.tert.services;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TertAsyncTaskLoader extends AsyncTaskLoader<JSONObject> {

    private static final String LOG_TAG = TertAsyncTaskLoader.class.getName();

    JSONObject mInputJson;
    HttpsURLConnection mConnection;
    JSONObject mOutputJson;

    TertAsyncTaskLoader(Context context) {
        super(context);
    }

    @Nullable
    @Override
    public JSONObject loadInBackground() {
        Log.v(LOG_TAG, "Started...");

        // Every request writes mInputJson as the body; a write failure is only logged and the
        // response is still read.
        try (OutputStream output = mConnection.getOutputStream()) {
            output.write(mInputJson.toString().getBytes());
            output.flush();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, e.getMessage());
        }

        try {
            int responseCode = mConnection.getResponseCode();

            // Integer division keeps only the status class: 204 / 100 is 2 and is read normally,
            // while 404 / 100 is 4 and goes to handleError.
            if (responseCode / 100 != 2) {
                return handleError(responseCode);
            }

            InputStream input = mConnection.getInputStream();

            Scanner scanner = new Scanner(input);
            // The \\A delimiter matches only at the start of input, so next returns the whole
            // stream as a single string.
            scanner.useDelimiter("\\A");

            if (scanner.hasNext()) {
                String result = scanner.next();

                // A body whose content type does not contain application/json is only logged and
                // falls through to the empty object at the end.
                if (mConnection.getContentType().contains("application/json")) {
                    return new JSONObject(result);
                } else {
                    Log.e(LOG_TAG, "Server returned content type: " + mConnection.getContentType());
                    Log.e(LOG_TAG, "Server returned content:" + result);
                }
            } else {
                Log.w(LOG_TAG, "Server returned nothing");

                return new JSONObject();
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, e.getMessage());
        }

        return new JSONObject();
    }

    /**
     * Wraps the error as {"error": body parsed as JSON, "code": status}; when the body cannot be
     * parsed, the result holds the "code" only.
     */
    private JSONObject handleError(int responseCode) {

        String errorMessage = "Unknown Error";

        InputStream errorStream = mConnection.getErrorStream();

        if (errorStream != null) {
            Scanner scanner = new Scanner(errorStream);
            scanner.useDelimiter("\\A");

            if (scanner.hasNext()) {
                errorMessage = scanner.next();
            }

            Log.e(LOG_TAG, "Server Returned Error Stream: " + errorMessage);
        }

        JSONObject errorResponse = new JSONObject();

        try {
            // code is stored before error so that it survives when the body fails to parse as
            // JSON, which always happens with the default Unknown Error text.
            errorResponse.put("code", responseCode);
            errorResponse.put("error", new JSONObject(errorMessage));
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, e.getMessage());
        }

        return errorResponse;
    }

    @Override
    public void deliverResult(@Nullable JSONObject data) {
        Log.v(LOG_TAG, "Finished!");

        mOutputJson = data;

        super.deliverResult(data);
    }
}
