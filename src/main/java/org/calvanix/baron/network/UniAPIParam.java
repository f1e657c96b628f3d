/*
 * Tree of named parameters, where each value is a string or a nested UniAPIParam, written out as
 * JSON objects. Entries live in a TreeMap, so fillJSON writes keys in sorted order: as strings by
 * default, or as numbers after compareAsInt. Nested params become nested objects. fillJSON writes
 * only the members, so the caller opens and closes the enclosing object, as toJSONString does.
 */
package org.calvanix.baron.network;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONStringer;

public class UniAPIParam {

    /**
     * Holds either a string or a nested param; a unit built from a null string is neither, and
     * fillJSON writes nothing for it.
     */
    public static class ParamUnit {

        String sValue = null;
        UniAPIParam pValue = null;

        public ParamUnit(String value) {
            this.sValue = value;
        }

        public ParamUnit(UniAPIParam value) {
            this.pValue = value;
        }

        public boolean isString() {
            return this.sValue != null;
        }

        public boolean isParam() {
            return this.pValue != null;
        }

        public String getString() {
            return this.sValue;
        }

        public UniAPIParam getParam() {
            return this.pValue;
        }

    }

    protected TreeMap<String, ParamUnit> params;

    public UniAPIParam() {
        params = new TreeMap<String, ParamUnit>();
    }

    public UniAPIParam compareAsInt() {
        // Replaces the map and drops entries already added, so it must come before param;
        // afterwards keys "10" and "9" order as 9, 10, and putting a non-numeric key throws
        // NumberFormatException.
        params = new TreeMap<String, ParamUnit>(
                (o1, o2) -> Integer.compare( Integer.parseInt(o1), Integer.parseInt(o2) ));
        return this;
    }

    public UniAPIParam param(String name, String value) {
        params.put(name, new ParamUnit(value));
        return this;
    }

    public UniAPIParam param(String name, UniAPIParam value) {
        params.put(name, new ParamUnit(value));
        return this;
    }

    public UniAPIParam param(String name, int value) {
        // Ints are stored as decimal strings, so the JSON value is "5" rather than 5.
        return param(name, String.valueOf(value));
    }

    public boolean fillJSON(JSONStringer stringer) {
        try {
            for (Map.Entry<String, ParamUnit> entry : params.entrySet()) {
                if( entry.getValue().isString() )
                    stringer.key(entry.getKey()).value(entry.getValue().getString());

                if( entry.getValue().isParam() ) {
                    stringer.key(entry.getKey()).object();
                    entry.getValue().getParam().fillJSON(stringer);
                    stringer.endObject();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public String toJSONString() {
        JSONStringer stringer = new JSONStringer();
        try {
            stringer.object();
            if (!this.fillJSON(stringer)) return null;
            stringer.endObject();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return stringer.toString();
    }

}
