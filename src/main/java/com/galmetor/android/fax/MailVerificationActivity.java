package com.galmetor.android.fax;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galmetor.android.fax.frontend.RegisterationActivity;

/**
 * Tells the user to verify the mailed link for the address, after registering ("registration")
 * or because login found it unverified ("login"), and leads to the login screen.
 */
public class MailVerificationActivity extends AppCompatActivity {

    TextView verificationText;
    Button loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_verification);

        String email = getIntent().getExtras().getString("email");
        String status = getIntent().getExtras().getString("status");
        verificationText = (TextView) findViewById(R.id.verification_text);
        loginButton = (Button) findViewById(R.id.loginButton);

        if (status.equalsIgnoreCase("registration"))
            verificationText.setText(getString(R.string.verify_mail_registration, email));
        else
            verificationText.setText(getString(R.string.verify_mail_login, email));

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent loginIntent = new Intent(MailVerificationActivity.this, RegisterationActivity.class);
                loginIntent.putExtra("status", "login");
                startActivity(loginIntent);
                finish();
            }
        });
    }
}
