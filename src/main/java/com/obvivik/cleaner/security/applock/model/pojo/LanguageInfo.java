/*
 * Immutable pair of a display name and a short code for a language, set once in the constructor
 * and only readable afterwards.
 */
package com.obvivik.cleaner.security.applock.model.pojo;

public class LanguageInfo {
    private String languageName;

    private String shortName;

    public LanguageInfo(String languageName, String shortName) {
        this.languageName = languageName;
        this.shortName = shortName;
    }

    public String getLanguageName() {
        return languageName;
    }

    public String getShortName() {
        return shortName;
    }
}
