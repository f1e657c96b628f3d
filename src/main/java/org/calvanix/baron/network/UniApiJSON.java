/*
 * Wraps a JSONObject behind typed getters that log JSON errors and return a default (null, 0 or
 * false) instead of throwing. A JSONArray is stored as an object keyed by index strings, so arrays
 * and objects are read the same way; getObject(int) looks up the keys "0", "1" and so on.
 */
package org.calvanix.baron.network;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UniApiJSON {

    protected JSONObject object = null;

    public UniApiJSON(JSONArray array) {
        this.object = new JSONObject();
        // For example, ["a","b"] becomes {"0":"a","1":"b"}; an element that fails is logged and
        // left out.
        for (int i = 0; i < array.length(); i++) {
            try {
                this.object.put(String.valueOf(i), array.get(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public UniApiJSON(JSONObject object) {
        this.object = object;
    }

    public String getString(String name) {
        try {
            return this.object.getString(name);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A missing or non-numeric value returns 0, which callers cannot tell apart from a stored 0.
     */
    public int getInt(String name) {
        try {
            return this.object.getInt(name);
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public boolean getBoolean(String name) {
        try {
            return this.object.getBoolean(name);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public long getLong(String name) {
        try {
            return this.object.getLong(name);
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public UniApiJSON getObject(String name) {
        try {
            return new UniApiJSON(this.object.getJSONObject(name));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public UniApiJSON getObject(int ix) {
        try {
            return new UniApiJSON(this.object.getJSONObject(String.valueOf(ix)));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the array converted as in the array constructor, so its elements are read with index
     * strings or getObject(int).
     */
    public UniApiJSON getArray(String name) {
        try {
            return new UniApiJSON(this.object.getJSONArray(name));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public int length() {
        // -2 means no object is wrapped, as after construction with a null JSONObject; otherwise
        // the result is the number of keys.
        if( this.object == null ) return -2;
        try {
            return this.object.length();
        } catch (Exception e) {
            return -1;
        }
    }

}
