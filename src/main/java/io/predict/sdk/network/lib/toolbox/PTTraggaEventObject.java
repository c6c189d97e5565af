package io.predict.sdk.network.lib.toolbox;

import org.json.JSONObject;

/**
 * One event for the API server: where it goes, its fields, and the tag that wraps them.
 */
public class PTTraggaEventObject {

    private String mUrl;
    private JSONObject mParameters;
    private String mParentJsonTag;

    public PTTraggaEventObject() {
    }

    public PTTraggaEventObject(String url, JSONObject parameters, String parentJsonTag) {
        mUrl = url;
        mParameters = parameters;
        mParentJsonTag = parentJsonTag;
    }

    public String getUrl() {
        return mUrl;
    }

    public JSONObject getParameters() {
        return mParameters;
    }

    public String getParentJsonTag() {
        return mParentJsonTag;
    }
}
