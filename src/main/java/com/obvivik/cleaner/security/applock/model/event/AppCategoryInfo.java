/*
 * Pairs a name with one of four AppCategory values: IMPORTANT, SYS, OTHERS or NOTDECISION.
 */
package com.obvivik.cleaner.security.applock.model.event;

public class AppCategoryInfo {
    public enum AppCategory {
        IMPORTANT, SYS, OTHERS, NOTDECISION
    }

    public String name;
    public AppCategory category;

    public AppCategoryInfo(String name, AppCategory category) {
        this.name = name;
        this.category = category;
    }
}
