/*
 * Shows a grade prompt with back and confirm buttons, built on CallbackDialog. The back button, a
 * touch outside and the back key all report cancel, and confirm reports OK. Each path then calls
 * hideDialog, which dismisses the dialog and clears the listener.
 */
package com.obvivik.cleaner.security.applock.view.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.manager.TypefaceHelper;

public class GradeGuideDialog extends CallbackDialog implements DialogInterface.OnCancelListener, View.OnClickListener {

    public GradeGuideDialog(Context context, CallbackListener listener) {
        super(context, listener);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setWindowAnimations(R.style.lokerGuideDialogWindowAnim);
        // Both settings send outside touches and the back key through the cancel path, which ends
        // in onCancel below.
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_guide_grade);

        Button backBtn = (Button) findViewById(R.id.btn_gp_guide_grade_back);
        Button enableBtn = (Button) findViewById(R.id.btn_gp_guide_grade_confirm);

        backBtn.setOnClickListener(this);
        enableBtn.setOnClickListener(this);

        setOnCancelListener(this);

        TypefaceHelper.setFontTypeTransation(getWindow().getDecorView(), new int[]{
                R.id.tv_gp_guide_grade_title, R.id.tv_gp_guide_grade_content});

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_gp_guide_grade_back:
                responseCancel();
                // The callback fires before hideDialog because hideDialog clears the listener. In
                // the reverse order the response would find no listener and do nothing.
                hideDialog();
                break;
            case R.id.btn_gp_guide_grade_confirm:
                responseOk();
                hideDialog();
                break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel has already closed the dialog, so hideDialog here mainly drops the listener.
        responseCancel();
        hideDialog();
    }

}
