package com.ellevel.myairberlink;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.ellevel.myairberlink.rss.RSSManager;

/**
 * The login screen that ItemListActivity opens while no user is logged in.
 * No sign-in server is named anywhere in the app, so this screen accepts the credentials that
 * are entered; only an empty field is refused. Back leaves RESULT_CANCELED, which closes the app.
 */
public class LoginActivity extends Activity {

    private EditText mUserName;
    private EditText mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mUserName = (EditText) findViewById(R.id.user_name);
        mPassword = (EditText) findViewById(R.id.password);

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        // With an empty user name the password is not checked, so only the first empty field is
        // marked.
        if (isEmpty(mUserName) || isEmpty(mPassword))
            return;

        // Written at once, so the list already sees the user as logged in when the result arrives.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(SettingsActivity.PREF_LOGGED_IN, true)
                .commit();
        // the list fills when this sync finishes
        RSSManager.ForceSync(this);

        setResult(RESULT_OK);
        finish();
    }

    /**
     * Marks the field with an error when it is empty, as a side effect of the check.
     */
    private boolean isEmpty(EditText field) {
        if (TextUtils.isEmpty(field.getText())) {
            field.setError(getString(R.string.field_required));
            return true;
        }
        return false;
    }
}
