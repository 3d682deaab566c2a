/*
 * Holds one Android View reference in a public field.
 */
package com.obvivik.cleaner.security.applock.model.event;

import android.view.View;

public class ViewHolder {
    public View view;
    public ViewHolder(View view) {
        this.view = view;
    }
}
