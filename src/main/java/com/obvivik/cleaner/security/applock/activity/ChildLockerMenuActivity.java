/*
 * Settings menu for the app locker. From one screen the user can open the illegal-access list,
 * pick a password input type from a dialog, or turn the same screen into an email form that saves
 * a security address. Taps on the bound views go to onClick, which dispatches by view id. onCreate
 * builds the password-type choices once into pwdTypes, and both the dialog adapter and the
 * item-click listener index that list by position, so list order decides which LockTimer.InputType
 * a row selects. Choosing a type writes the static LockTimer.inputType, sets result code 1 and
 * finishes; saving a valid email stores it in LockPreferences and finishes.
 */
package com.obvivik.cleaner.security.applock.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.lock.LockTimer;
import com.obvivik.cleaner.security.applock.manager.TypefaceHelper;
import com.obvivik.cleaner.security.applock.util.ResourceUtils;
import com.obvivik.cleaner.security.applock.util.StringUtils;
import com.obvivik.cleaner.security.applock.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import thirdparty.locker.util.LockPreferences;

public class ChildLockerMenuActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Rows of the password-type dialog; an item's index here is both its adapter position and the
     * index read back on click.
     */
    private List<PwdTypeItem> pwdTypes = new ArrayList<>();

    /**
     * Pairs a display label with the lock input type that row selects.
     */
    private class PwdTypeItem {
        private String languageName;
        private LockTimer.InputType shortName;

        public PwdTypeItem(String languageName, LockTimer.InputType shortName) {
            this.languageName = languageName;
            this.shortName = shortName;
        }

        public String getLanguageName() {
            return languageName;
        }

        public LockTimer.InputType getShortName() {
            return shortName;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_child_locker_menu);
        findViewById(TextView.class, R.id.tv_title).setText(R.string.app_locker_setting);
        TypefaceHelper.setFontTypeTransation(getWindow().getDecorView(), new int[]{R.id.tv_change_pwd});
        // rootView is bound along with the four action ids, but onClick has no case for it, so a
        // tap on it reaches default and does nothing.
        bindClicks(new int[]{R.id.rootView, R.id.layout_change_password, R.id.layout_illegal_access_entry, R.id.layout_change_email,R.id.set_security_email_Confirm},this);
        // Order matters: the 4-digit PIN lands at position 0 and the pattern at position 1, and a
        // dialog row at position p selects pwdTypes.get(p).
        PwdTypeItem pwdTypeItem1 = new PwdTypeItem(ResourceUtils.getString(R.string.lock_dialog_item_number_pw_4), LockTimer.InputType.DIGITS4);
        PwdTypeItem pwdTypeItem2 = new PwdTypeItem(ResourceUtils.getString(R.string.lock_dialog_item_pattern_pw), LockTimer.InputType.PATTERN);
        pwdTypes.add(pwdTypeItem1);
        pwdTypes.add(pwdTypeItem2);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Sends an empty package_name extra to IllegalAccessActivity, then finishes so this menu is
     * gone from the back stack.
     */
    public void onViewIllegalAccessList(View view) {
        Intent intent = new Intent(this, IllegalAccessActivity.class);
        intent.putExtra("package_name", "");
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_illegal_access_entry:
                onViewIllegalAccessList(view);
                break;
            case R.id.layout_change_password:
                showPwdTypeMenu();
                break;
            case R.id.layout_change_email:
                showChangeEmailPanel();
                break;
            case R.id.set_security_email_Confirm:
                Log.d("pwd", "email confirmed.");
                saveSecurityEmail();
                break;
            default:
                break;
        }
    }

    private void saveSecurityEmail() {
        EditText editText1 = (EditText) findViewById(R.id.email_set_1st);
        editText1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText editText2 = (EditText) findViewById(R.id.email_set_2nd);
        editText2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        String s1 = editText1.getText().toString();
        String s2 = editText2.getText().toString();
        if (!StringUtils.isEmail(s1)) {
            ToastUtils.showToast(ResourceUtils.getString(R.string.lock_email_dialog_tips2), Toast.LENGTH_SHORT);
        } else if (!s1.equals(s2)) {
            ToastUtils.showToast(ResourceUtils.getString(R.string.lock_email_dialog_tips3), Toast.LENGTH_SHORT);
        } else {
            Log.d("pwd", editText2.getText().toString());
            final LockPreferences preferences = new LockPreferences(ApplicationEx.getInstance());
            preferences.putString(R.string.pref_key_lock_emailaddr, editText2.getText().toString());
            preferences.apply();
            ToastUtils.showToast(ResourceUtils.getString(R.string.email_set_successfully), Toast.LENGTH_SHORT);
            finish();
        }
    }

    /**
     * Reuses this activity for the email form instead of starting another one: it retitles the
     * screen, hides the menu list and shows the email_set panel.
     */
    private void showChangeEmailPanel() {
        findViewById(TextView.class, R.id.tv_title).setText(ResourceUtils.getString(R.string.change_email));
        findViewById(R.id.locker_menu_items).setVisibility(View.GONE);
        findViewById(R.id.email_set).setVisibility(View.VISIBLE);
    }

    private void showPwdTypeMenu() {
        Log.d("pwd", "showPwdtypechooseMenu() executed.");
        // Returns early so no dialog is built for an activity that is already finishing.
        if (isFinishing()) {
            return;
        }
        final Dialog dialog = new Dialog(this, R.style.dialog);
        View view = View.inflate(this, R.layout.dialog_pwd_type_set, null);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(view);
        ListView listView = (ListView) view.findViewById(R.id.list_of_pwdtype);
        listView.setAdapter(new PwdTypeAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                dialog.dismiss();
                // Writes the shared static selection that the adapter compares against for its
                // check mark, then returns result code 1 to the caller and closes the menu.
                LockTimer.inputType = pwdTypes.get(position).getShortName();
                setResult(1);
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Adapter over pwdTypes; each item id is simply its position.
     */
    private class PwdTypeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return pwdTypes.size();
        }

        @Override
        public Object getItem(int position) {
            return pwdTypes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a fresh row on every call rather than reusing convertView.
            View view = View.inflate(ChildLockerMenuActivity.this, R.layout.layout_lock_pwdtype_choose_item, null);
            TextView textView = (TextView) view.findViewById(R.id.tv_pwdtype);
            ImageView imageView = (ImageView) view.findViewById(R.id.iv_pwdtype_checked);
            textView.setText(pwdTypes.get(position).getLanguageName());
            // Enum identity comparison: only the row whose type equals the current
            // LockTimer.inputType shows the check; if the current type is neither of the two
            // listed, no row is checked.
            if (LockTimer.inputType == pwdTypes.get(position).getShortName()) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }
            return view;
        }
    }
}
