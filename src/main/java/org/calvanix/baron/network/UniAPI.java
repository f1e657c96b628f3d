/*
 * Calls a remote controller method over HTTP through JSONAsyncTask. Callers set the controller
 * with c, the method with m, and parameters and optional auth, then fetch the result.
 * getObjectAsync builds a new task for each call and posts the password, controller, method,
 * location and the parameters as JSON under key "0". Without a listener it blocks for the reply;
 * with one it returns at once. processResult copies the reply's status, message and content into
 * lastStatus, lastMessage and lastResult, which the blocking getters return.
 */
package org.calvanix.baron.network;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class UniAPI {

    /**
     * onResult receives lastResult, which is null after a parse failure and keeps an earlier value
     * when the reply is missing or not OK.
     */
    public static class UniAPIonResult {
        public void onResult(UniApiJSON result) {}
    }

    protected String UniApiURL = "http://baron.example";
    protected String UniApiPassword = "";

    protected String authLogin;
    protected String authPassword;

    protected String location = "AndroidApp";
    protected String controller;
    protected String method;
    protected UniAPIParam params;

    protected Context context = null;
    protected String progressTitle = "Processing...";

    public String lastStatus;
    public String lastMessage;
    public UniApiJSON lastResult;

    protected JSONAsyncTask task;
    private UniAPIonResult listenerOnResult;

    /**
     * One instance serves every async call; it reads the response of whichever task is currently
     * stored in task, i.e. the latest one started.
     */
    private JSONAsyncTask.JSONAsyncTaskPostExecuted onPostExecuted = new JSONAsyncTask.JSONAsyncTaskPostExecuted() {
        @Override
        public void onPostExecute(boolean value) {
            UniAPI.this.processResult(UniAPI.this.task.getLastResponse());
            if (UniAPI.this.listenerOnResult != null) {
                UniAPI.this.listenerOnResult.onResult(UniAPI.this.lastResult);
            }
        }
    };

    public UniAPI(String UniApiURL, String UniApiPassword) {
        this.UniApiURL = UniApiURL;
        this.UniApiPassword = UniApiPassword;
        // Parameters accumulate across requests, since nothing here clears them after a call.
        params = new UniAPIParam();
    }

    public UniAPI setAuth(String login, String password) {
        this.authLogin = login;
        this.authPassword = password;
        return this;
    }

    public UniAPI c(String controller) {
        this.controller = controller;
        return this;
    }
    public UniAPI m(String method) {
        this.method = method;
        return this;
    }

    public UniAPI param(String name, String value) {
        params.param(name, value);
        return this;
    }

    public UniAPI param(String name, UniAPIParam value) {
        params.param(name, value);
        return this;
    }

    public UniAPI param(String name, int value) {
        params.param(name, value);
        return this;
    }

    public UniAPI setLocation(String value) {
        this.location = value;
        return this;
    }

    public UniAPI setProgressLayer(Context context){
        this.context = context;
        return this;
    }

    public UniAPI setProgressLayer(Context context, String progressTitle){
        this.progressTitle = progressTitle;
        return setProgressLayer(context);
    }

    public UniApiJSON getObject(){
        getObjectAsync(null);
        return lastResult;
    }

    public UniApiJSON getObjectSync(){
        getObjectAsync(null, true);
        return lastResult;
    }

    public boolean getObjectAsync(UniAPIonResult listenerOnResult) {
        return getObjectAsync(listenerOnResult, false);
    }

    public boolean getObjectAsync(UniAPIonResult listenerOnResult, boolean sync){
        this.listenerOnResult = listenerOnResult;

        // Auth and progress-dialog settings carry over to the task, and UniAPI=run is added as a
        // query parameter.
        task = new JSONAsyncTask(UniApiURL)
                .setAuth(this.authLogin, this.authPassword)
                .addGet("UniAPI", "run")
                .setProgressLayer(this.context, this.progressTitle);

        JSONStringer stringer = new JSONStringer();
        try {
            // Produces {"0":{...}}, e.g. param("id", 5) gives {"0":{"id":"5"}}.
            stringer.object();
            stringer.key("0").object();
            this.params.fillJSON(stringer);
            stringer.endObject();
            stringer.endObject();
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        String json = stringer.toString();

        Log.d("Baron", json);

        task.addPost("password", UniApiPassword)
                .addPost("controller", this.controller)
                .addPost("method", this.method)
                .addPost("arguments", json)
                .addPost("location", this.location);

        // Without a listener the call blocks: getArraySync runs on the current thread when sync is
        // true, otherwise getArray waits on the AsyncTask; the outcome is then in lastResult.
        if( listenerOnResult == null ) {
            JSONObject result = sync ? task.getArraySync() : task.getArray();
            processResult(result);
            return true;
        }

        // With a listener the method returns at once, and the result is delivered later through
        // onPostExecuted on the UI thread.
        task.onPostExecuted(onPostExecuted).execute();

        // Returns true once the request has started or finished; it returns false only when the
        // arguments could not be serialized.
        return true;
    }

    protected UniApiJSON processResult(JSONObject result) {

        try {
            // A null reply leaves lastStatus, lastMessage and lastResult unchanged.
            if( result == null ) return null;
            this.lastStatus = result.getString("status");
            // Any status other than OK stores the message and returns null, while lastResult keeps
            // the previous successful value.
            if( !this.lastStatus.equals("OK") ) {
                this.lastMessage = result.getString("message");
                return null;
            }
            // content must be a JSON object; a missing key or any other type goes to the catch,
            // which clears lastResult.
            this.lastResult = new UniApiJSON(result.getJSONObject("content"));

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("Baron", "UniAPI.getObject.result.JSONException");
            this.lastResult = null;
        }

        return this.lastResult;
    }

}
