/*
 * Plain holder for an app's label, version code, path, icon, install time and uid.
 */
package com.obvivik.cleaner.security.applock.model.pojo;

import android.graphics.drawable.Drawable;

public class AppDisplayInfo {
    public String label;
    public int versionCode;
    public String path;
    public Drawable icon;

    public long installTime;

    public int uid;

}
