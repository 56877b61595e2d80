/*
 * Reads only version and remoteManifestUrl from a JSON file, with no existence check before
 * parsing.
 */
package com.cyviren.rgx;

import org.json.JSONObject;

public class VMInfo {
    public String path;
    public String version;
    public String remoteManifestUrl;
    public VMInfo(String filePath) {
        path = filePath;
        JSONObject obj = rgxTools.getJsonObjectFromFile(path);
        version = obj.optString("version");
        remoteManifestUrl = obj.optString("remoteManifestUrl");
    }

}
