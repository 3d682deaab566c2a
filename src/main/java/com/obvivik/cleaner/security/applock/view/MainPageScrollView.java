package com.obvivik.cleaner.security.applock.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.HashMap;
import java.util.Map;

/**
 * The main pages' card scroller. Its content starts with a transparent stub over the page header
 * and continues with the cards. The listener hears each scroll with state 4 once the content is
 * scrolled past half of that stub (down to the cards) and 3 while it is above (back at the top);
 * the last argument is true on the scroll that crosses from one state to the other. Taps on stub
 * views in the content are passed on to the real header views bound to them.
 */
public class MainPageScrollView extends ScrollView {

    public interface ScrollListener {
        void onScroll(int offset, int state, boolean inBound);
    }

    private static final int STATE_TOP = 3;
    private static final int STATE_CARDS = 4;

    private ScrollListener listener;
    private ViewGroup content;
    private View shadowBrotherView;
    private int lastState = STATE_TOP;

    public MainPageScrollView(Context context) {
        super(context);
    }

    public MainPageScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(ScrollListener listener) {
        this.listener = listener;
    }

    /** Makes content the only child of this scroller. */
    public void prepareContent(Activity activity, ViewGroup content) {
        this.content = content;
        removeAllViews();
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        lastState = STATE_TOP;
    }

    /** A view (the header's shadow) that fades in as the content scrolls over the stub. */
    public void setShadowBrotherView(View view) {
        shadowBrotherView = view;
        updateShadow(getScrollY());
    }

    /** Maps the id of a stub view in the content to the real view its taps go to. */
    public void bindStubAction(HashMap<Integer, View> stubs) {
        for (Map.Entry<Integer, View> entry : stubs.entrySet()) {
            View stub = getStubView(entry.getKey());
            final View target = entry.getValue();
            if (stub == null || target == null) {
                continue;
            }
            stub.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    target.performClick();
                }
            });
        }
    }

    public View getStubView(int id) {
        return content == null ? null : content.findViewById(id);
    }

    public <T extends View> T findViewById(Class<T> cls, int id) {
        return cls.cast(findViewById(id));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        updateShadow(t);
        int state = t >= threshold() ? STATE_CARDS : STATE_TOP;
        boolean crossed = state != lastState;
        lastState = state;
        if (listener != null) {
            listener.onScroll(t, state, crossed);
        }
    }

    private int threshold() {
        int stubHeight = 0;
        if (content != null && content.getChildCount() > 0) {
            stubHeight = content.getChildAt(0).getHeight();
        }
        if (stubHeight <= 0) {
            stubHeight = getHeight() / 2;
        }
        return Math.max(1, stubHeight / 2);
    }

    private void updateShadow(int offset) {
        if (shadowBrotherView != null) {
            shadowBrotherView.setAlpha(Math.min(1f, offset / (float) threshold()));
        }
    }
}
