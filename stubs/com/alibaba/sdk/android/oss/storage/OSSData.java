/*
 * Stand-in for Alibaba's OSS client, v1 API (no registry serves it): one object, uploaded by a PUT
 * of its bytes to http://<host id>/<bucket>/<key> on a thread of its own, with Date, Content-Type
 * and the Authorization the token generator returns for them. It reports onProgress as the bytes
 * go out, then onSuccess(key) on a 2xx answer, else onFailure(key, OSSException).
 */
package com.alibaba.sdk.android.oss.storage;

import com.alibaba.sdk.android.oss.callback.SaveCallback;
import com.alibaba.sdk.android.oss.model.ClientConfiguration;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.model.TokenGenerator;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class OSSData {

    private static final int CHUNK = 8 * 1024;

    private final OSSBucket bucket;
    private final String key;
    private final String hostId;
    private final TokenGenerator tokenGenerator;
    private final ClientConfiguration configuration;
    private final long timeMillis;
    private byte[] data;
    private String type;

    public OSSData(OSSBucket bucket, String key, String hostId, TokenGenerator tokenGenerator,
            ClientConfiguration configuration, long timeMillis) {
        this.bucket = bucket;
        this.key = key;
        this.hostId = hostId;
        this.tokenGenerator = tokenGenerator;
        this.configuration = configuration;
        this.timeMillis = timeMillis;
    }

    public void setData(byte[] data, String type) {
        this.data = data;
        this.type = type;
    }

    public void uploadInBackground(final SaveCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                upload(callback);
            }
        }, "OSSData").start();
    }

    private void upload(SaveCallback callback) {
        HttpURLConnection connection = null;
        try {
            String resource = "/" + bucket.getBucketName() + "/" + key;
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            String date = format.format(new Date(timeMillis));
            connection = (HttpURLConnection) new URL("http://" + hostId + resource).openConnection();
            connection.setConnectTimeout(configuration.getConnectTimeout());
            connection.setReadTimeout(configuration.getSocketTimeout());
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(data.length);
            connection.setRequestProperty("Date", date);
            connection.setRequestProperty("Content-Type", type);
            connection.setRequestProperty("Authorization",
                    tokenGenerator.generateToken("PUT", "", type, date, "", resource));
            OutputStream out = connection.getOutputStream();
            for (int offset = 0; offset < data.length; ) {
                int length = Math.min(CHUNK, data.length - offset);
                out.write(data, offset, length);
                offset += length;
                callback.onProgress(key, offset, data.length);
            }
            out.close();
            int code = connection.getResponseCode();
            if (code / 100 == 2) {
                callback.onSuccess(key);
            } else {
                callback.onFailure(key, new OSSException("HTTP " + code));
            }
        } catch (IOException e) {
            callback.onFailure(key, new OSSException(e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
