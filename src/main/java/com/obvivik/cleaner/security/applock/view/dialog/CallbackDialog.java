/*
 * Base dialog that passes cancel and OK outcomes to an optional listener. Subclasses call
 * responseCancel or responseOk first and hideDialog after it, because hideDialog dismisses and
 * then clears the listener, which turns any later response into a no-op.
 */
package com.obvivik.cleaner.security.applock.view.dialog;

import android.app.Dialog;
import android.content.Context;

public class CallbackDialog extends Dialog {
    protected CallbackListener listener;

    public CallbackDialog(Context context, CallbackListener listener) {
        super(context);
        this.listener = listener;
    }

    protected final void responseCancel() {
        if (listener != null)
            listener.onCancel();
    }

    protected final void responseOk() {
        if (listener != null)
            listener.onOk();
    }

    protected final void hideDialog() {
        dismiss();
        listener = null;
    }

    public interface CallbackListener {
        void onCancel();

        void onOk();
    }
}
