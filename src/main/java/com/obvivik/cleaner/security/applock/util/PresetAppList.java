package com.obvivik.cleaner.security.applock.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Apps that are usually worth locking (messaging, social, mail, photos, contacts, settings, app
 * stores), and two layout heights of the main screen that MainActivity sets.
 */
public class PresetAppList {

    public static final Set<String> recommendedPackages = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            // messaging
            "com.whatsapp",
            "com.facebook.orca",
            "com.tencent.mm",
            "com.tencent.mobileqq",
            "jp.naver.line.android",
            "com.viber.voip",
            "org.telegram.messenger",
            "com.skype.raider",
            "com.kakao.talk",
            "com.snapchat.android",
            "com.google.android.apps.messaging",
            "com.android.mms",
            "com.samsung.android.messaging",
            // social
            "com.facebook.katana",
            "com.instagram.android",
            "com.twitter.android",
            "com.sina.weibo",
            "com.zhiliaoapp.musically",
            // mail
            "com.google.android.gm",
            "com.android.email",
            "com.microsoft.office.outlook",
            // photos and gallery
            "com.google.android.apps.photos",
            "com.android.gallery3d",
            "com.sec.android.gallery3d",
            "com.miui.gallery",
            // contacts and phone
            "com.android.contacts",
            "com.google.android.contacts",
            // settings and stores
            "com.android.settings",
            "com.android.vending"
    )));

    /**
     * The same apps, under the name AppListManager reads.
     */
    public static final Set<String> recommendedLockApps = recommendedPackages;

    /**
     * Height in px of the header stub above each page's cards.
     */
    public static int stubHeight;

    /**
     * Minimum height in px of a page's card area.
     */
    public static int minCardHeight;
}
