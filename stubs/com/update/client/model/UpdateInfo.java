// Stand-in for the app-update client library (not served here): one newer version offered by the update
// endpoint (see com.updater.sdk.core.AdBanner for the request and the JSON it reads).
package com.update.client.model;

public class UpdateInfo {
    private final int versionCode;
    private final String title;
    private final String description;
    private final String url;
    private final boolean googlePlay;

    public UpdateInfo(int versionCode, String title, String description, String url, boolean googlePlay) {
        this.versionCode = versionCode;
        this.title = title;
        this.description = description;
        this.url = url;
        this.googlePlay = googlePlay;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public boolean isGooglePlay() {
        return googlePlay;
    }
}
