/*
 * Looks up the newest firmware image in an OSS bucket and downloads it, reporting each step by
 * broadcast. The constructor reads the endpoint, the bucket, and the object-name prefix and suffix
 * from resources. initOSSClient must run next, because both network methods use the client it
 * builds. chkBinaryFile lists the bucket, keeps the highest x.y.z version and stores it in
 * mVersion with its key in mKey, and downloadBinaryFile then fetches that key. Both calls return
 * at once and report later from the SDK's completion callbacks.
 */
package com.quadetec.osm.android.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.ListObjectsRequest;
import com.alibaba.sdk.android.oss.model.ListObjectsResult;
import com.alibaba.sdk.android.oss.model.OSSObjectSummary;
import com.quadetec.osm.android.R;
import com.quadetec.osm.android.constants.Constant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Finds and downloads firmware images from the OSS bucket named in the app's resources. The
 * images are public objects named oss_object_prefix + "x.y.z" + oss_object_suffix; the newest
 * version wins. Results come back as the ACTION_OTA_SEARCHED and ACTION_OTA_DOWNLOADED broadcasts
 * that SettingFragment handles.
 */
public class Aliyun {
    private static final String TAG = Aliyun.class.getSimpleName();

    private Context mContext;
    private String mEndpoint;
    private String mBucket;
    private String mPrefix;
    private String mSuffix;
    private OSS mOss;
    private String mVersion;
    private String mKey;

    public Aliyun(Context context) {
        mContext = context;
        Resources res = context.getResources();
        mEndpoint = res.getString(R.string.oss_endpoint);
        mBucket = res.getString(R.string.oss_bucket);
        mPrefix = res.getString(R.string.oss_object_prefix);
        mSuffix = res.getString(R.string.oss_object_suffix);
    }

    public void initOSSClient() {
        ClientConfiguration conf = new ClientConfiguration();
        // endpoint/bucket/key, so that any OSS-compatible endpoint can serve the bucket
        conf.setPathStyleAccessEnable(true);
        // With no retries, one failed request goes straight to onFailure, so a search or download
        // reports result 1 after a single attempt.
        conf.setMaxErrorRetry(0);
        // The firmware objects are public: requests go unsigned and the keys stay unused.
        mOss = new OSSClient(mContext, mEndpoint, new OSSPlainTextAKSKCredentialProvider("", ""), conf);
    }

    /**
     * Lists the firmware objects and broadcasts the newest version as "x.y.z", or search result 1
     * when the bucket holds none or cannot be reached.
     */
    public void chkBinaryFile() {
        ListObjectsRequest request = new ListObjectsRequest(mBucket);
        // The server-side prefix only narrows the listing. The loop below still checks both ends
        // of each key, because the suffix is not filtered here.
        request.setPrefix(mPrefix);
        request.setIsAuthorizationRequired(false);
        mOss.asyncListObjects(request, new OSSCompletedCallback<ListObjectsRequest, ListObjectsResult>() {
            @Override
            public void onSuccess(ListObjectsRequest request, ListObjectsResult result) {
                String newest = null;
                String newestKey = null;
                for (OSSObjectSummary summary : result.getObjectSummaries()) {
                    String key = summary.getKey();
                    // Keys that lack the suffix are skipped here, and keys whose middle is not
                    // three dot-separated numbers are skipped below, so other objects under the
                    // prefix are never chosen.
                    if (!key.startsWith(mPrefix) || !key.endsWith(mSuffix)) {
                        continue;
                    }
                    // Strips the prefix and the suffix: the key prefix + "2.10.0" + suffix yields
                    // "2.10.0".
                    String version = key.substring(mPrefix.length(), key.length() - mSuffix.length());
                    // Versions compare as numbers, so "2.10.0" beats "2.9.4" even though it sorts
                    // earlier as text. On a tie, the key seen first stays.
                    if (version.matches("\\d+\\.\\d+\\.\\d+")
                            && (newest == null || compareVersions(version, newest) > 0)) {
                        newest = version;
                        newestKey = key;
                    }
                }
                // Both fields are replaced on every successful listing and become null when
                // nothing matched. onFailure leaves them as they were.
                mVersion = newest;
                mKey = newestKey;
                Intent intent = new Intent(Constant.ACTION_OTA_SEARCHED);
                // 0 means a version was found and its "x.y.z" rides along. 1 means none was found,
                // and the version extra is null.
                intent.putExtra(Constant.KEY_OTA_SEARCH_RESULT, newest == null ? 1 : 0);
                intent.putExtra(Constant.KEY_NEW_VERSION, newest);
                mContext.sendBroadcast(intent);
            }

            @Override
            public void onFailure(ListObjectsRequest request, ClientException clientException,
                    ServiceException serviceException) {
                Log.e(TAG, "chkBinaryFile() - " + clientException + ", " + serviceException);
                Intent intent = new Intent(Constant.ACTION_OTA_SEARCHED);
                intent.putExtra(Constant.KEY_OTA_SEARCH_RESULT, 1);
                mContext.sendBroadcast(intent);
            }
        });
    }

    /**
     * Downloads the image that chkBinaryFile found and broadcasts its bytes, or download result 1.
     */
    public void downloadBinaryFile() {
        // mKey comes from the last successful chkBinaryFile, so that search must have found a
        // version before this call.
        GetObjectRequest request = new GetObjectRequest(mBucket, mKey);
        request.setIsAuthorizationRequired(false);
        mOss.asyncGetObject(request, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                Intent intent = new Intent(Constant.ACTION_OTA_DOWNLOADED);
                try (InputStream in = result.getObjectContent()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    // Reads 4 KB at a time until end of stream. The whole image is held in memory
                    // and sent as one byte-array extra.
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                    intent.putExtra(Constant.KEY_OTA_DOWNLOAD_RESULT, 0);
                    intent.putExtra(Constant.KEY_OTA_DOWNLOAD_CONTENT, out.toByteArray());
                } catch (IOException e) {
                    Log.e(TAG, "downloadBinaryFile()", e);
                    intent.putExtra(Constant.KEY_OTA_DOWNLOAD_RESULT, 1);
                }
                mContext.sendBroadcast(intent);
            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientException,
                    ServiceException serviceException) {
                Log.e(TAG, "downloadBinaryFile() - " + clientException + ", " + serviceException);
                Intent intent = new Intent(Constant.ACTION_OTA_DOWNLOADED);
                intent.putExtra(Constant.KEY_OTA_DOWNLOAD_RESULT, 1);
                mContext.sendBroadcast(intent);
            }
        });
    }

    /**
     * Null until a search finds a version, and null again after a search that finds none.
     */
    public String getVersion() {
        return mVersion;
    }

    /**
     * Compares the three numeric parts from the left and returns the first difference, so "1.2.10"
     * against "1.2.9" is positive at the third part. Both inputs must already match the x.y.z
     * pattern, which the caller checks first.
     */
    private static int compareVersions(String a, String b) {
        String[] as = a.split("\\.");
        String[] bs = b.split("\\.");
        for (int i = 0; i < 3; i++) {
            int diff = Integer.compare(Integer.parseInt(as[i]), Integer.parseInt(bs[i]));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }
}
