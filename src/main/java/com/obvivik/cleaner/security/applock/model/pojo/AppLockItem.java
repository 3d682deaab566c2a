/*
 * Serializable lock entry for one package; new entries start enabled with zero count.
 */
package com.obvivik.cleaner.security.applock.model.pojo;

import java.io.Serializable;

public class AppLockItem implements Serializable {
    public String packageName;
    public long lastTime;
    public int count;
    public boolean enabled = true;
}
