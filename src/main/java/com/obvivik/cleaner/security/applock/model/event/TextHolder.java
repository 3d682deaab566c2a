/*
 * Holds one public text string, null until assigned.
 */
package com.obvivik.cleaner.security.applock.model.event;

public class TextHolder {
    public String text;
}
