/*
 * Applies a shared typeface, chosen by an integer font case, to one TextView or to several
 * TextViews found by id under a parent. The table is filled once when the class loads, and the
 * overloads without a case use case 1, its only entry. Null views are ignored; an unknown case
 * logs an error and changes nothing.
 */
package com.obvivik.cleaner.security.applock.manager;

import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.obvivik.cleaner.security.applock.log.Logger;
import com.obvivik.cleaner.security.applock.util.ResourceUtils;

public class TypefaceHelper {

    // font type 1: Product Sans regular
    private static final SparseArray<Typeface> typefaces = new SparseArray<Typeface>() {
        {
            put(1, ResourceUtils.getFontProductScansRegular());
        }
    };

    public static void setFontType(TextView textView) {
        setFontType(textView, 1);
    }

    public static void setFontType(TextView textView, int fontCase) {
        if (textView != null) {
            Typeface typeface = typefaces.get(fontCase);
            if (typeface == null) {
                Logger.error(new Exception("unsupported font type"));
            } else {
                textView.setTypeface(typeface);
            }
        }
    }

    public static void setFontTypeTransation(View parent, int... ids) {
        setFontTypeTransation(parent, ids, 1);
    }

    public static void setFontTypeTransation(View parent, int[] ids, int fontCase) {
        if (parent != null) {
            Typeface typeface = typefaces.get(fontCase);
            if (typeface == null) {
                Logger.error(new Exception("unsupported font type"));
            } else {
                for (int id : ids) {
                    // Each id must resolve to a TextView under parent, since the result is cast
                    // and used without a check.
                    TextView textView = (TextView) parent.findViewById(id);
                    textView.setTypeface(typeface);
                }
            }
        }
    }
}
