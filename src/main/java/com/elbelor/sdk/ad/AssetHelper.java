/*
 * Works out the disk location of each Asset and fetches assets that aren't already present.
 * cacheAssetAfter wraps a caller's CacheResultListener in a ResponseAssetCacheListener, and
 * cacheAsset(asset, listener) then either reports done at once or starts a VPHttpClient.Get
 * download. On success the wrapper rewrites a file-backed asset's src to its local file URI before
 * forwarding the result. clearAssets removes the process and impression scopes and leaves
 * permanent assets.
 */
package com.elbelor.sdk.ad;

import android.content.Context;
import android.os.Environment;

import com.elbelor.sdk.util.SdkUtils;
import com.elbelor.sdk.util.VPLog;
import com.elbelor.sdk.util.vphttpclient.CacheResultListener;
import com.elbelor.sdk.util.vphttpclient.ResponseAssetCacheListener;
import com.elbelor.sdk.util.vphttpclient.VPHttpClient;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Caches ad assets on disk under .ElbeLor/assets, in external storage when usable and in the
 * app cache dir otherwise.
 */
public final class AssetHelper {

    private static final String TAG = AssetHelper.class.getSimpleName();
    private static final String CACHE_BASE_DIRNAME = ".ElbeLor";

    private final Context context;

    public AssetHelper(Context context) {
        this.context = context;
    }

    /**
     * All four checks must pass for external storage; if any fails, for example a revoked
     * permission, the base moves under context.getCacheDir(). That means the same asset can
     * resolve to different paths across runs.
     */
    private static File getAssetBasePath(Context context) {
        final String state = Environment.getExternalStorageState();

        File dir = null;
        File externalDir = Environment.getExternalStorageDirectory();
        if (Environment.MEDIA_MOUNTED.equals(state) &&
                SdkUtils.CheckPermissionGranted(context, "android.permission.WRITE_EXTERNAL_STORAGE") &&
                SdkUtils.CheckPermissionGranted(context, "android.permission.READ_EXTERNAL_STORAGE") &&
                externalDir != null && externalDir.canWrite()) {
            dir = new File(Environment.getExternalStorageDirectory(), CACHE_BASE_DIRNAME);
        } else {
            dir = new File(context.getCacheDir(), CACHE_BASE_DIRNAME);
        }

        return new File(dir, "assets");
    }

    /**
     * Builds the path by scope: permanent gives permanent/id/version, process gives process/id,
     * and impression gives impression/impId/index/id. For example, id "logo" with version 3 maps
     * to assets/permanent/logo/3. Any other scope, including null, throws.
     */
    private File getLocalDirectory(Asset asset) throws Impression.ImpressionCacheException {
        File dir = getAssetBasePath(context);

        if (dir == null) {
            throw new Impression.ImpressionCacheException("Needs WRITE_EXTERNAL_STORAGE permission", null);
        } else {
            String scopeDir;
            if ("permanent".equals(asset.getScope())) {
                scopeDir = String.format("%s/%s/%s", asset.getScope(), asset.getId(), asset.getVersion());
            } else if ("process".equals(asset.getScope())) {
                scopeDir = String.format("%s/%s", asset.getScope(), asset.getId());
            } else if ("impression".equals(asset.getScope())) {
                scopeDir = String.format("%s/%s/%s/%s", asset.getScope(), asset.getImpId(), asset.getIndex(), asset.getId());
            } else {
                throw new Impression.ImpressionCacheException("Unknown Scope '" + asset.getScope() + "'", null);
            }

            File localDir = new File(dir, scopeDir);
            // Rejects a built path whose canonical form leaves the assets base, for example an id
            // of "../x".
            if (!isInsideDirectory(dir, localDir)) {
                throw new Impression.ImpressionCacheException("Invalid asset path '" + scopeDir + "'", null);
            }
            return localDir;
        }
    }

    private static boolean isInsideDirectory(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            // Appending the separator keeps a sibling such as "assets2" from matching "assets",
            // and it means the base itself doesn't count as inside. A canonicalization IOException
            // counts as outside.
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public File getLocalPath(Asset asset) throws URISyntaxException, Impression.ImpressionCacheException {
        URI srcuri = new URI(asset.getSrc());
        VPLog.v(TAG, asset.getSrc());
        if (srcuri.getScheme().equals("file")) {
            return new File(srcuri.getPath());
        } else {
            return new File(getLocalDirectory(asset), new File(srcuri.getPath()).getName());
        }
    }


    /**
     * Only the process and impression scopes are deleted; the log line shows whether each
     * directory still exists afterwards.
     */
    public void clearAssets() throws Impression.ImpressionCacheException {
        File dir = getAssetBasePath(context);

        if (dir == null) {
            throw new Impression.ImpressionCacheException("Needs WRITE_EXTERNAL_STORAGE permission", null);
        } else {
            File processDir = new File(dir, "process");
            SdkUtils.deleteRecursive(processDir);
            VPLog.v(TAG, "delete " + processDir + " exists:" + processDir.exists());

            File impressionDir = new File(dir, "impression");
            SdkUtils.deleteRecursive(impressionDir);
            VPLog.v(TAG, "delete " + impressionDir + " exists:" + impressionDir.exists());
        }
    }

    /**
     * Passes no follow-up listener, so the download result isn't reported to anyone.
     */
    public void cacheAsset(Asset asset) {
        if (asset == null) {
            VPLog.i(TAG, "asset is null");
            return;
        }

        cacheAssetAfter(asset, null);
    }


    public void cacheAssetAfter(Asset asset, final CacheResultListener after) {
        if (asset == null) {
            VPLog.i(TAG, "asset is null");
            return;
        }

        VPLog.v(TAG, "cacheAssetAfter " + this + "," + after);

        // On success, a file-backed asset's src is replaced with its local file URI, and a base64
        // asset's src is left alone. If the path can't be resolved, the wrapper reports
        // onCachedFail instead.
        ResponseAssetCacheListener cacheListener = new ResponseAssetCacheListener(context, asset) {
            @Override
            public void onCachedDone(Asset asset) {
                if (asset.isUseBase64() && asset.getSrcBase64() != null) {
                    VPLog.v(TAG, "cacheAssetAfter scope:" + asset.getScope() + " base64 from " + asset.getSrc() );
                } else {
                    File localPath;
                    try {
                        localPath = AssetHelper.this.getLocalPath(asset);
                    } catch (URISyntaxException e) {
                        VPLog.v(TAG, "Asset Local Path is invalid.");
                        onCachedFail(asset);
                        return;
                    } catch (Impression.ImpressionCacheException e) {
                        VPLog.v(TAG, "Asset Local Path is not writable.");
                        onCachedFail(asset);
                        return;
                    }

                    // Once src uses the file scheme, a later getLocalPath returns this same file,
                    // so a repeated cacheAsset finds it already present.
                    asset.setSrc(localPath.toURI().toString());
                    VPLog.v(TAG, "cacheAssetAfter scope:" + asset.getScope() + " localpath : " + localPath.toURI().toString());
                }

                if (after != null) {
                    after.onCachedDone(asset);
                }
            }

            @Override
            public void onCachedFail(Asset asset) {
                if (after != null) {
                    after.onCachedFail(asset);
                }
            }
        };

        cacheAsset(asset, cacheListener);
    }

    /**
     * A base64 asset counts as cached once its base64 source is set; otherwise it is downloaded. A
     * file asset counts as cached when its local path exists; otherwise it is downloaded.
     */
    public void cacheAsset(Asset asset, ResponseAssetCacheListener cacheListener) {
        if (asset == null) {
            VPLog.i(TAG, "asset is null");
            return;
        }

        try {
            if (asset.isUseBase64()) {
                if (asset.getSrcBase64() != null) {
                    VPLog.v(TAG, "Already cached base64 - " + asset.getId() + " :  " + this);
                    cacheListener.onCachedDone(asset);
                } else {
                    VPLog.v(TAG, "Start to cache base64 - " + asset.getId() + " : " + asset.getSrc() + " Try to download " + this);
                    VPHttpClient.Get(asset.getSrc(), null, null, cacheListener);
                }
            } else {
                File localPath = getLocalPath(asset);

                if (localPath.exists()) {
                    VPLog.v(TAG, "Already cached - " + asset.getId() + " : " + asset.getSrc() + " " + localPath.getName() + " " + this);
                    if (cacheListener != null) {
                        cacheListener.onCachedDone(asset);
                    }
                } else {
                    VPLog.v(TAG, "Start to cache - " + asset.getId() + " : " + asset.getSrc() + " Try to download " + this);
                    VPHttpClient.Get(asset.getSrc(), null, null, cacheListener);
                }
            }

        } catch (URISyntaxException e) {
            VPLog.v(TAG, "Asset Src is invalid.");
            if (cacheListener != null) {
                cacheListener.onCachedFail(asset);
            }
        } catch (Impression.ImpressionCacheException e) {
            VPLog.v(TAG, "Asset Src is not writable.");
            if (cacheListener != null) {
                cacheListener.onCachedFail(asset);
            }
        }
    }
}
