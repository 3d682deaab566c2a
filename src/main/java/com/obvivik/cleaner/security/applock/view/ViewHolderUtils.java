package com.obvivik.cleaner.security.applock.view;

import android.util.SparseArray;
import android.view.View;

/**
 * Looks up a child of a list row once and keeps it in a per-row cache stored as the row's tag.
 */
public class ViewHolderUtils {

    @SuppressWarnings("unchecked")
    public static <T extends View> T get(View row, int id) {
        Object tag = row.getTag();
        SparseArray<View> holder;
        if (tag instanceof SparseArray) {
            holder = (SparseArray<View>) tag;
        } else if (tag == null) {
            holder = new SparseArray<View>();
            row.setTag(holder);
        } else {
            // The row's tag already carries something else: look the child up without caching.
            return (T) row.findViewById(id);
        }
        View child = holder.get(id);
        if (child == null) {
            child = row.findViewById(id);
            holder.put(id, child);
        }
        return (T) child;
    }
}
