/*
 * Holds a long-press flag, false by default; its setter returns this for chaining.
 */
package com.obvivik.cleaner.security.applock.model.event;

public class TouchState {
    public boolean longPress = false;
    public TouchState setLongPress(boolean longPress) {
        this.longPress = longPress;
        return this;
    }
}
