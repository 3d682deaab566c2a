/*
 * Turns a byte count and elapsed time into a per-second rate and formats rates as text, handing
 * size formatting to FormatUtils with the application context from ApplicationEx.
 */
package com.obvivik.cleaner.security.applock.util;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.obvivik.cleaner.security.applock.app.ApplicationEx;

public class SpeedFormatter {

    public static long bytesPerSecondSpeed(long callRxBytes, long costTime) {
        // A zero duration returns 0 rather than dividing by zero.
        if(costTime == 0){
            return 0;
        }
        // costTime is taken as milliseconds: 5000 bytes in 2000 ms gives 5000*1000/2000 = 2500;
        // integer division truncates.
        return callRxBytes * 1000L / costTime;
    }

    public static String speedToString(long speed) {
        return FormatUtils.formatFileSize(ApplicationEx.getInstance().getApplicationContext(), speed, "0B") + "/s";
    }

    public static String speedToStringCeil(long speed) {
        return FormatUtils.formatSizeByteNoPoint(ApplicationEx.getInstance().getApplicationContext(), speed, true) + "/s";
    }

    // 速度数值后接以指定颜色显示的单位文字
    public static SpannableStringBuilder speedToStringForColor(long speed, final int color) {
        final Context context = ApplicationEx.getInstance().getApplicationContext();

        String[] arr = FormatUtils.formatSizeByteToArray(context, speed, true);
        String mbps = arr[1];
        arr[1] = mbps + "/s";

        SpannableStringBuilder test = new SpannableStringBuilder();
        SpannableString sp0 = new SpannableString(arr[1]);
        // The ClickableSpan is used only for its drawing hook: onClick does nothing, and
        // updateDrawState sets the colour and drops the underline.
        sp0.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View widget) {
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // color is read as a colour resource id, not a packed ARGB value.
                ds.setColor(context.getResources().getColor(color));
                ds.setUnderlineText(false);
            }
        }, 0, sp0.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        test.append(arr[0] + " ").append(sp0);

        return test;
    }

}
