package com.garvirex.snapsave.api;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.garvirex.snapsave.R;
import com.garvirex.snapsave.Timber;
import com.garvirex.snapsave.model.server.ServerResponse;
import com.garvirex.snapsave.util.AsyncTask;

import java.util.List;

/**
 * One POST to the server, off the main thread. Subclasses give the path, the params and a name
 * for the logs, and react in the hooks: onSuccessAsync / onFailAsync on the background thread,
 * then onSuccess / onFail / on401Code on the main thread.
 *
 * Any 2xx answer succeeds, unless its JSON says {@code "logged": false}. A failure's message is
 * the answer's "message" when it has one, otherwise a generic connection problem. A 401 (the
 * request token was refused) goes to on401Code, which by default is a failure like any other.
 */
public abstract class RequestTask extends AsyncTask<String, Void, ServerResponse> {

    protected Context mContext;
    /**
     * Set when the server answered 401; onPostExecute then calls on401Code instead of onFail.
     */
    protected boolean m401Error = false;
    /**
     * The message handed to onFail. Stays null while the request succeeds.
     */
    protected String mFailureMessage;

    public RequestTask(Context context) {
        mContext = context;
    }

    protected abstract String getPath();

    protected abstract Bundle getParams();

    protected abstract String getTaskName();

    @Override
    protected ServerResponse doInBackground(String... nothing) {
        ServerResponse result = null;

        Bundle bundle = SnapchatServer.makeRequest(getPath(), getParams(), SnapchatServer.POST, mContext);
        String jsonResult = bundle.getString("resultData");
        int responseCode = bundle.getInt("statusCode");

        String log = String.format("result json = %s and result = %s", jsonResult, bundle.toString());
        List<String> actualLogs = Timber.splitString(log);
        for (String ac : actualLogs) {
            Timber.d("%s: %s", getTaskName(), ac);
        }

        JsonObject json = parseObject(jsonResult);
        boolean hasBody = jsonResult != null && !jsonResult.trim().equals("");
        if (responseCode >= 200 && responseCode < 300 && (json != null || !hasBody) && !isLoggedFalse(json)) {
            try {
                result = json != null ? new Gson().fromJson(json, ServerResponse.class) : new ServerResponse();
                onSuccessAsync(result);
                return result;
            } catch (JsonParseException e) {
                Timber.e("%s: unreadable answer: %s", getTaskName(), e.getMessage());
            }
        }

        // Whatever else: a refused token, an error status, {"logged": false} or an unreadable body
        m401Error = responseCode == 401;
        JsonElement message = json != null ? json.get("message") : null;
        mFailureMessage = message != null && message.isJsonPrimitive() ? message.getAsString()
                : mContext != null ? mContext.getString(R.string.problem_connecting) : null;
        Timber.w("%s failed (%d): %s", getTaskName(), responseCode, mFailureMessage);
        onFailAsync(mFailureMessage);
        return null;
    }

    /**
     * Dispatches on what doInBackground found: on401Code after a 401, onFail after any other
     * failure (a null result), onSuccess otherwise.
     */
    @Override
    protected void onPostExecute(ServerResponse result) {
        if (m401Error) {
            on401Code();
        } else if (result == null) {
            onFail(mFailureMessage);
        } else {
            onSuccess(result);
        }
    }

    /**
     * Background thread, right after a successful answer was read.
     */
    protected void onSuccessAsync(ServerResponse result) {
    }

    /**
     * Background thread, right after the request failed.
     */
    protected void onFailAsync(String failureMessage) {
    }

    protected void onSuccess(ServerResponse result) {
    }

    protected void onFail(String failureMessage) {
    }

    /**
     * The server refused the request token. Handled as a plain failure unless overridden.
     */
    protected void on401Code() {
        onFail(mFailureMessage);
    }

    private static boolean isLoggedFalse(JsonObject json) {
        JsonElement logged = json != null ? json.get("logged") : null;
        return logged != null && logged.isJsonPrimitive() && !logged.getAsBoolean();
    }

    /**
     * The body as a JSON object, or null when it is empty or not a JSON object.
     */
    private static JsonObject parseObject(String body) {
        if (body == null || body.trim().equals("")) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(body);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (JsonParseException e) {
            return null;
        }
    }
}
