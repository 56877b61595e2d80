/*
 * Loads a manifest JSON file into public fields: the version, three remote URLs, a list of search
 * paths and a map from each asset key to its JSON object. The file is parsed only when
 * rgxTools.isFileExist(path) is true. Otherwise only path is set and every other field stays null.
 */
package com.cyviren.rgx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PMInfo {
    public String path;
    public String version;
    public String remoteManifestUrl;
    public String remoteVersionUrl;
    public String packageUrl;
    public List<String> searchPaths;
    public Map<String, JSONObject> assets;
    public PMInfo(String filePath) {
        path = filePath;
        if (rgxTools.isFileExist(path)) {
            JSONObject obj = rgxTools.getJsonObjectFromFile(path);
            // optString yields an empty string for a missing key, so absent URLs become "" rather
            // than null.
            version = obj.optString("version");
            remoteManifestUrl = obj.optString("remoteManifestUrl");
            remoteVersionUrl = obj.optString("remoteVersionUrl");
            packageUrl = obj.optString("packageUrl");
            // The value is read as text and parsed again as an array. For example, ["res/","src/"]
            // gives two entries. A missing key gives "", whose parse error is logged and leaves an
            // empty list.
            searchPaths = getInfoFromString(obj.optString("searchPaths"));
            assets = getAssertInfoFromJSONObject(obj.optJSONObject("assets"));
        }
    }
    public static Map<String, JSONObject> getAssertInfoFromJSONObject(JSONObject obj) {
        Map<String, JSONObject> info = new HashMap<String, JSONObject>();
        if (obj == null) {
            return info;
        }
        Iterator<String> iterator = obj.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // optJSONObject gives null for a value that is not an object, so such keys are stored
            // with a null value.
            JSONObject value = obj.optJSONObject(key);
            info.put(key, value);
        }
        return info;
    }
    /**
     * Never returns null; elements are converted with optString, so numbers become their text.
     */
    public static List<String> getInfoFromString(String json) {
        List<String> info = new ArrayList<String>();
        try {
            JSONArray array = new JSONArray(json);
            int len  = array.length();
            for(int i = 0; i < len; i++) {
                info.add(array.optString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }
}
