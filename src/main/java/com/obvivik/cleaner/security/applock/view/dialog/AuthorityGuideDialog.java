/*
 * Shows a guide dialog with a transparent window background whose only action is to close it,
 * through the confirm view or the back key.
 */
package com.obvivik.cleaner.security.applock.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.obvivik.cleaner.security.applock.R;

public class AuthorityGuideDialog extends AlertDialog implements View.OnClickListener {

    public AuthorityGuideDialog(Context context) {
        super(context, R.style.Transparent);

        // The window background is cleared in the constructor, before onCreate inflates the
        // layout, so only the layout's own drawing shows around the content.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setWindowAnimations(R.style.dialog_animation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_setting_guide_authority);

        findViewById(R.id.tv_confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // onCreate registers this listener only on tv_confirm, so the default branch is never
        // expected to run.
        switch (view.getId()) {
            case R.id.tv_confirm:
                dismiss();
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        dismiss();
    }
}
