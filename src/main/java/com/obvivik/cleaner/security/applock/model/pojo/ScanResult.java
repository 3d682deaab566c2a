/*
 * Serializable result of one scan check; safe starts true and hasProblem simply negates it, so a
 * new result reports no problem.
 */
package com.obvivik.cleaner.security.applock.model.pojo;

import com.obvivik.cleaner.security.applock.scan.action.ScanCallbacks.ScanAction;

import java.io.Serializable;

public class ScanResult implements Serializable {

    public ScanAction category;
    public boolean safe = true;
    public String label;
    public Object payload;
    public int type;
    public long timestamp;

    public boolean hasProblem() {
        return !safe;
    }
}
