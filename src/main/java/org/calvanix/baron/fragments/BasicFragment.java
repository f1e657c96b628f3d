/*
 * Support-library fragment that keeps a string-to-string map across recreation. setData and
 * getData read and write the map. onSaveInstanceState stores it in the bundle under "data", and
 * onViewStateRestored puts it back and then calls the dataUpdate hook, which subclasses override
 * to refresh from it.
 */
package org.calvanix.baron.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.HashMap;

public class BasicFragment extends Fragment {

    protected HashMap<String, String> data = new HashMap<>();

    protected String getData(String name) {
        return data.get(name);
    }

    /**
     * A key that is missing and a key stored with a null value both yield defValue.
     */
    protected String getData(String name, String defValue) {
        String result = getData(name);
        return result != null ? result : defValue;
    }

    protected BasicFragment setData(String name, String value) {
        this.data.put(name, value);
        return this;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putSerializable("data", this.data);
    }

    @Override
    public void onViewStateRestored(Bundle bundle) {
        super.onViewStateRestored(bundle);
        if (null == bundle) {
            return;
        }
        // The restored map replaces the current one instead of merging with it, so values set
        // before the restore are dropped.
        this.data = (HashMap<String, String>) bundle.getSerializable("data");
        this.dataUpdate();
    }

    protected void dataUpdate() {
    }
}
