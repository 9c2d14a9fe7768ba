// Stand-in for Account Kit's sign-in screen (see com.facebook.accountkit.AccountKit): one field with
// the phone number (after +84) or the email, and a button that makes it the current account.
// Back cancels.
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.PhoneNumber;

public class AccountKitActivity extends Activity {
    public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "AccountKitConfiguration";

    public enum ResponseType {
        CODE,
        TOKEN
    }

    EditText input;
    Button confirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AccountKitConfiguration configuration = getIntent().getParcelableExtra(ACCOUNT_KIT_ACTIVITY_CONFIGURATION);
        final boolean phone = configuration.loginType == LoginType.PHONE;
        input = new EditText(this);
        input.setInputType(phone ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        input.setHint(phone ? "Số điện thoại" : "Email");
        if (phone && configuration.initialPhoneNumber != null) {
            input.setText(configuration.initialPhoneNumber.getPhoneNumber());
        } else if (!phone && configuration.initialEmail != null) {
            input.setText(configuration.initialEmail);
        }
        confirm = new Button(this);
        confirm.setText("Tiếp tục");
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = input.getText().toString().trim();
                if (value.isEmpty()) {
                    input.setError(phone ? "Nhập số điện thoại" : "Nhập email");
                    return;
                }
                // The country is fixed to +84 and a leading 0 is dropped (0912345678 gives
                // 912345678), whereas Account Kit lets the user pick the country and checks the
                // number by SMS.
                Account account = phone
                        ? new Account("sms:" + value, new PhoneNumber("+84", value.replaceFirst("^0", ""), "VNM"), null)
                        : new Account("email:" + value, null, value);
                Intent result = new Intent();
                // A token comes back here even when ResponseType.CODE was asked for, where Account
                // Kit would give an authorization code.
                result.putExtra(AccountKitLoginResult.RESULT_KEY, new AccountKitLoginResult(AccountKit.logIn(account)));
                setResult(RESULT_OK, result);
                finish();
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(input);
        layout.addView(confirm);
        setContentView(layout);
    }

    @Override
    public void onBackPressed() {
        Intent result = new Intent();
        result.putExtra(AccountKitLoginResult.RESULT_KEY, new AccountKitLoginResult(null));
        setResult(RESULT_CANCELED, result);
        finish();
    }
}
