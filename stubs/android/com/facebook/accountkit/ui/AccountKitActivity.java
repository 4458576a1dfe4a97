// Stand-in for Facebook Account Kit (phone sign-in service): a plain screen with a phone number
// field. Next signs the number in and returns the token the stub server's POST auth accepts; back
// returns a cancelled result.
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.facebook.accountkit.AccessToken;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

public class AccountKitActivity extends Activity {
    public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "AccountKitActivity.configuration";
    static final String RESULT_KEY = "account_kit_log_in_result";

    public enum ResponseType {
        TOKEN
    }

    private AccountKitConfiguration configuration;
    private EditText prefixField;
    private EditText numberField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        configuration = getIntent().getParcelableExtra(ACCOUNT_KIT_ACTIVITY_CONFIGURATION);
        if (configuration != null && configuration.themeId != 0) setTheme(configuration.themeId);
        super.onCreate(savedInstanceState);
        String region = configuration == null || configuration.defaultCountryCode == null ? "" : configuration.defaultCountryCode;
        int prefix = region.isEmpty() ? 0 : PhoneNumberUtil.getInstance().getCountryCodeForRegion(region.toUpperCase(Locale.ROOT));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 48, 48, 48);
        prefixField = field(prefix == 0 ? "" : String.valueOf(prefix), "+");
        numberField = field("", "Phone number");
        Button next = new Button(this);
        next.setText("Next");
        next.setOnClickListener(v -> signIn());
        layout.addView(prefixField);
        layout.addView(numberField);
        layout.addView(next);
        setContentView(layout);
    }

    private EditText field(String text, String hint) {
        EditText field = new EditText(this);
        field.setInputType(InputType.TYPE_CLASS_PHONE);
        field.setHint(hint);
        field.setText(text);
        return field;
    }

    private void signIn() {
        String prefix = prefixField.getText().toString().replaceAll("\\D", "");
        String number = numberField.getText().toString().replaceAll("\\D", "");
        if (prefix.isEmpty() || number.length() < 4) {
            finishWith(RESULT_OK, new AccountKitLoginResult(null, null, AccountKitError.Type.INVALID_PHONE_NUMBER, false));
            return;
        }
        AccessToken token = new AccessToken("accountkit|" + prefix + "|" + number);
        AccountKit.setCurrentAccessToken(token);
        finishWith(RESULT_OK, new AccountKitLoginResult(token, configuration == null ? null : configuration.initialAuthState, null, false));
    }

    @Override
    public void onBackPressed() {
        finishWith(RESULT_CANCELED, new AccountKitLoginResult(null, null, null, true));
    }

    private void finishWith(int resultCode, AccountKitLoginResult result) {
        setResult(resultCode, new Intent().putExtra(RESULT_KEY, result));
        finish();
    }
}
