package com.galmetor.android.fax;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galmetor.android.fax.util.FaxHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity {

    EditText emailField;
    Button forgotPasswordButton;

    private ProgressDialog progressDialog;
    private boolean responded = false;
    private boolean passwordSent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        emailField = (EditText) findViewById(R.id.forgot_mail);
        forgotPasswordButton = (Button) findViewById(R.id.forgotPasswordButton);

        progressDialog = new ProgressDialog(ForgotPasswordActivity.this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.sending_request));

        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (emailField.getText().toString().equalsIgnoreCase(""))
                    Toast.makeText(ForgotPasswordActivity.this, getString(R.string.all_fields_are_required), Toast.LENGTH_LONG).show();
                else if (!emailField.getText().toString().matches("[a-zA-Z0-9._-]+@([a-zA-Z0-9-]+\\.)+[a-zA-Z]+"))
                    Toast.makeText(ForgotPasswordActivity.this, getString(R.string.invalid_email), Toast.LENGTH_LONG).show();
                else
                    sendNewPassword(emailField.getText().toString());
            }
        });
    }

    private void sendNewPassword(final String email) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                responded = false;
                passwordSent = false;
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    String forgotUrl = FaxHelper.baseUrl + "customer/forgot/password";
                    URL url = new URL(forgotUrl);

                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    con.setDoOutput(true);
                    con.setDoInput(true);
                    con.setRequestProperty("Content-Type", "application/json");
                    con.setRequestProperty("X-WSSE", FaxHelper.buildWsseHeader("API_USER_PLACEHOLDER", "API_PASSWORD_PLACEHOLDER"));
                    con.setRequestProperty("Accept", "application/json");
                    con.setRequestMethod("POST");

                    JSONObject mailJson = new JSONObject();
                    mailJson.put("email", email);

                    OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
                    wr.write(mailJson.toString());
                    wr.close();

                    StringBuilder sb = new StringBuilder();
                    int HttpResult = con.getResponseCode();
                    if (HttpResult == HttpURLConnection.HTTP_OK) {
                        try (BufferedReader br = new BufferedReader(
                                new InputStreamReader(con.getInputStream(), "utf-8"))) {
                            String line = null;
                            while ((line = br.readLine()) != null) {
                                sb.append(line + "\n");
                            }
                        }
                        System.out.println("result" + sb.toString());

                        JSONObject ob = new JSONObject(sb.toString());
                        passwordSent = ob.getBoolean("state");
                        responded = true;
                        Log.w("jsonstate", ob.getBoolean("state") + "");
                    } else {
                        System.out.println(con.getResponseMessage());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                progressDialog.dismiss();

                if (passwordSent) {
                    Toast.makeText(ForgotPasswordActivity.this, getString(R.string.new_password_sent), Toast.LENGTH_LONG).show();
                    finish();
                } else if (responded)
                    Toast.makeText(ForgotPasswordActivity.this, getString(R.string.new_password_not_sent), Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(ForgotPasswordActivity.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
            }
        };
        task.execute();
    }
}
