/*
 * Sends one HTTP POST with query parameters, a form-encoded body, optional Basic auth and extra
 * headers, and keeps the response body as text for later JSON parsing. Callers configure it with
 * chained setters, then run it in one of two ways. One is as an AsyncTask, via execute or via
 * getArray, which blocks on the result. The other is directly on the calling thread with
 * getArraySync. doInBackground stores the body in response, and getLastResponse parses it into a
 * JSONObject. onPostExecute notifies the registered listeners and dismisses the progress dialog
 * that onPreExecute may have shown.
 */
package org.calvanix.baron.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;
import org.calvanix.baron.Misc;

public class JSONAsyncTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * The listener receives doInBackground's result: true whenever a status came back, even a
     * non-200 one, and false when an exception occurred.
     */
    public static class JSONAsyncTaskPostExecuted {
        /**
         * Listener called after the task has finished.
         */
        public void onPostExecute(boolean value) {}
    }

    private String URL = "https://baron.example/";

    private HashMap<String, String> getDataParams;
    private HashMap<String, String> postDataParams;
    private HashMap<String, String> headerParams;

    private String authLogin = null;
    private String authPassword = null;

    /**
     * Text of the last 200 response; it is empty before any request and after a non-200 status.
     */
    private String response = "";

    private ProgressDialog mDialog;
    private Context context;
    private String progressTitle = "Processing...";

    private List <JSONAsyncTaskPostExecuted> listenersOnPostExecuted;

    public JSONAsyncTask() {
        init();
    }

    public JSONAsyncTask(String URL){
        init();
        setURL(URL);
    }

    private void init() {
        getDataParams = new HashMap<String, String>();
        postDataParams = new HashMap<String, String>();
        headerParams = new HashMap<String, String>();
        this.listenersOnPostExecuted = new ArrayList<>();
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();
        // Runs on the UI thread before doInBackground; a dialog is shown only if a context was set
        // before execution.
        if( context != null ) {
            mDialog = new ProgressDialog(context);
            mDialog.setMessage(progressTitle);
            mDialog.show();
        }
    }

    public JSONAsyncTask setURL(String URL) {
        this.URL = URL;
        return this;
    }

    public JSONAsyncTask setAuth(String login, String password) {
        this.authLogin = login;
        this.authPassword = password;
        return this;
    }

    public JSONAsyncTask addGet(String key, String value) {
        getDataParams.put(key, value);
        return this;
    }

    public JSONAsyncTask addPost(String key, String value) {
        postDataParams.put(key, value);
        return this;
    }

    public JSONAsyncTask addHeader(String key, String value) {
        headerParams.put(key, value);
        return this;
    }

    public JSONAsyncTask setProgressLayer(Context context){
        this.context = context;
        return this;
    }

    public JSONAsyncTask setProgressLayer(Context context, String progressTitle){
        this.progressTitle = progressTitle;
        return setProgressLayer(context);
    }

    /**
     * Listeners are called in the order they were added.
     */
    public JSONAsyncTask onPostExecuted(JSONAsyncTaskPostExecuted listener) {
        this.listenersOnPostExecuted.add(listener);
        return this;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        URL url;
        try {
            // Misc.getPostDataString encodes the GET parameters after a "?", which is added even
            // when there are no parameters.
            url = new URL(this.URL + "?" + Misc.getPostDataString(getDataParams));
            Log.d("Baron", this.URL + "?" + Misc.getPostDataString(getDataParams));

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // A connect or read that exceeds 15 seconds throws, which makes the method return
            // false.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // Sent only for a non-empty login: "login:password" is Base64-encoded, and the line
            // breaks that Base64.DEFAULT inserts are removed so the header value stays on one
            // line.
            if (this.authLogin != null && this.authLogin.length() > 0) {
                conn.setRequestProperty("Authorization", "Basic " +
                        Base64.encodeToString((this.authLogin + ":" + this.authPassword).getBytes(), Base64.DEFAULT).replace("\n","") );
            }

            // Custom headers are applied after Authorization, so an Authorization entry here
            // replaces the Basic one; a header that fails is logged and skipped.
            for (Map.Entry<String, String> entry : headerParams.entrySet()) {
                try {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            // The body is written and closed before getResponseCode, which completes the exchange.
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(Misc.getPostDataString(postDataParams));

            writer.flush();
            writer.close();
            os.close();

            int responseCode = conn.getResponseCode();

            // Only status 200 reads the body; lines are joined without their line breaks, e.g.
            // "{\n}" becomes "{}".
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                response = "";
                while ((line = br.readLine()) != null) {
                    response += line;
                }
                br.close();
            } else {
                response = "";
            }

            Log.d("Baron", "response = " + response);
            // Any received status counts as success, so callers see a non-200 reply only as an
            // empty response that fails to parse.
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("Baron", "JSONAsyncTask.doInBackground failed");
        return false;
    }

    public JSONObject getArray(){
        JSONObject array = null;
        try {
            // execute then get blocks the calling thread until doInBackground finishes; an
            // AsyncTask runs only once, so a second call on the same instance throws
            // IllegalStateException.
            Boolean get = super.execute().get();
            if (!get.booleanValue()) {
                Log.d("Baron", "JSONAsyncTask.getObject.get = FALSE");
                return null;
            }
            Log.d("Baron", "JSONAsyncTask.getObject.get = TRUE");
            array = this.getLastResponse();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.d("Baron", "JSONAsyncTask.getObject.InterruptedException");
        } catch (ExecutionException e) {
            e.printStackTrace();
            Log.d("Baron", "JSONAsyncTask.getObject.ExecutionException");
        }
        return array;
    }

    public JSONObject getArraySync(){
        // Calls doInBackground on the current thread, so onPreExecute, onPostExecute, the dialog
        // and the listeners are all skipped; on Android's main thread the network access throws
        // and the result is false.
        Boolean get = doInBackground();
        if (!get.booleanValue()) {
            Log.d("Baron", "JSONAsyncTask.doInBackground = FALSE");
            return null;
        }
        Log.d("Baron", "JSONAsyncTask.doInBackground = TRUE");
        return this.getLastResponse();
    }

    public JSONObject getLastResponse() {
        JSONObject array = null;
        try {
            // An empty response, or text that is not a JSON object (an array, say), makes this
            // return null.
            array = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("Baron", "JSONAsyncTask.getObject.JSONException");
        }
        return array;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Log.d("Baron", "finalize");
    }

    @Override
    protected void onPostExecute(Boolean value) {
        Log.d("Baron", "ORIG onPostExecute");
        for (JSONAsyncTaskPostExecuted listener : this.listenersOnPostExecuted) {
            Log.d("Baron", "ORIG onPostExecute listener");
            listener.onPostExecute(value);
        }
        // Listeners run before the dialog is dismissed; without a context no dialog was created.
        if( context == null ) return;
        mDialog.dismiss();
    }

}
