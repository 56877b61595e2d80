/*
 * Stand-in for Alibaba's OSS client, v1 API (no registry serves it): a small working client whose
 * objects are PUT to http://<global default host id>/<bucket>/<key> (see OSSData), signed by the
 * token generator it is given, within the client configuration's timeouts.
 */
package com.alibaba.sdk.android.oss;

import android.content.Context;

import com.alibaba.sdk.android.oss.model.AccessControlList;
import com.alibaba.sdk.android.oss.model.AuthenticationType;
import com.alibaba.sdk.android.oss.model.ClientConfiguration;
import com.alibaba.sdk.android.oss.model.TokenGenerator;
import com.alibaba.sdk.android.oss.storage.OSSBucket;
import com.alibaba.sdk.android.oss.storage.OSSData;

public class OSSService {

    private Context applicationContext;
    private String hostId;
    private AccessControlList acl;
    private AuthenticationType authenticationType;
    private TokenGenerator tokenGenerator;
    private long timeOffsetSec = 0;
    private ClientConfiguration configuration = new ClientConfiguration();

    public void setApplicationContext(Context context) {
        applicationContext = context;
    }

    public void setGlobalDefaultHostId(String hostId) {
        this.hostId = hostId;
    }

    public void setGlobalDefaultACL(AccessControlList acl) {
        this.acl = acl;
    }

    public void setAuthenticationType(AuthenticationType type) {
        authenticationType = type;
    }

    public void setGlobalDefaultTokenGenerator(TokenGenerator generator) {
        tokenGenerator = generator;
    }

    // The service's time, from which the Date of each request is taken.
    public void setCustomStandardTimeWithEpochSec(long epochSec) {
        timeOffsetSec = epochSec - System.currentTimeMillis() / 1000;
    }

    public void setClientConfiguration(ClientConfiguration conf) {
        configuration = conf;
    }

    public OSSBucket getOssBucket(String bucketName) {
        return new OSSBucket(bucketName);
    }

    public OSSData getOssData(OSSBucket bucket, String key) {
        return new OSSData(bucket, key, hostId, tokenGenerator, configuration,
                System.currentTimeMillis() + timeOffsetSec * 1000);
    }
}
