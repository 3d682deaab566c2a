// Stand-in for the Play services mobile-ads library (not served here): an ad request with the targeting
// values the callers set. Nothing sends it anywhere; loads with it end in no-fill.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.Date;

public final class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    public static final int GENDER_UNKNOWN = 0;
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;

    private final int gender;
    private final Date birthday;
    private final boolean childDirected;

    private AdRequest(Builder builder) {
        gender = builder.gender;
        birthday = builder.birthday;
        childDirected = builder.childDirected;
    }

    /** No ad network is reachable: tells the listener, later on the main thread, that nothing filled. */
    static void postNoFill(final AdListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
            }
        });
    }

    public static final class Builder {
        private int gender = GENDER_UNKNOWN;
        private Date birthday;
        private boolean childDirected;

        public Builder setGender(int gender) {
            this.gender = gender;
            return this;
        }

        public Builder setBirthday(Date birthday) {
            this.birthday = birthday;
            return this;
        }

        public Builder tagForChildDirectedTreatment(boolean childDirected) {
            this.childDirected = childDirected;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
