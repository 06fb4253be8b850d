package db;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;

import qb.PauseController;

/**
 * A Dialogflow (API v1) query: GETs params[0] with "Authorization: Bearer params[1]". Gives the JSON
 * answer; {"ar_error": message} when the service answers an error; null when it can't be reached or
 * its answer is not JSON.
 */
public class DialogflowRequestTask extends AsyncTask<String, Void, JSONObject> {

    @Override
    protected JSONObject doInBackground(String... params) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(params[0]).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Authorization", "Bearer " + params[1]);
            int code = conn.getResponseCode();
            JSONObject json;
            try {
                json = new JSONObject(PauseController.readBody(conn));
            } catch (JSONException e) {
                if (code < 400) {
                    return null;
                }
                json = new JSONObject();
            }
            // The service reports errors in "status": {"code", "errorType", "errorDetails"}.
            JSONObject status = json.optJSONObject("status");
            int statusCode = status != null ? status.optInt("code", code) : code;
            if (code >= 400 || statusCode >= 400) {
                String message = status != null ? status.optString("errorDetails", status.optString("errorType")) : "";
                return new JSONObject().put("ar_error", message.isEmpty() ? "Dialogflow: HTTP " + code : message);
            }
            return json;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
