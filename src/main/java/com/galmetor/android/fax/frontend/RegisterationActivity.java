/*
 * A single screen handles both login and registration. The "status" extra picks the starting mode,
 * and the two links switch between modes by changing the button text, which the click handler then
 * reads to decide what to run. Registration posts the email, a SHA-1/Base64 password hash and the
 * local page balance using the app's own API credentials. On success it zeroes the local balance
 * and opens MailVerificationActivity. Login fetches the balance with the typed credentials; on
 * success it stores email, password and balance and closes the screen. Fields shared with the
 * AsyncTasks carry each request's outcome to onPostExecute.
 */
package com.galmetor.android.fax.frontend;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galmetor.android.fax.FaxApplication;
import com.galmetor.android.fax.ForgotPasswordActivity;
import com.galmetor.android.fax.MailVerificationActivity;
import com.galmetor.android.fax.R;
import com.galmetor.android.fax.util.FaxHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

public class RegisterationActivity extends AppCompatActivity {

    TextView alreadyMemberText;
    TextView forgotPasswordText;
    TextView createAccountText;
    Button registerButton;
    EditText emailField;
    EditText passwordField;

    /**
     * Static, so it is shared by every instance of the activity and replaced on each onCreate.
     */
    private static AppPreferences preferences;
    private ProgressDialog progressDialog;

    /**
     * Outcome fields written by doInBackground and read by onPostExecute. message is cleared at
     * the start of each request, and unauthorized is cleared after its toast is shown.
     */
    private boolean succeeded = false;
    private String message = "";
    private int balance;
    private boolean unauthorized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registeration);

        preferences = new AppPreferences(getApplicationContext());

        // The launching Intent must have extras; "login" (any case) opens in login mode, and any
        // other value keeps the register layout.
        String status = this.getIntent().getExtras().getString("status");
        alreadyMemberText = (TextView) findViewById(R.id.alreadyMemberText);
        forgotPasswordText = (TextView) findViewById(R.id.forgotPasswordText);
        createAccountText = (TextView) findViewById(R.id.createAccount);
        registerButton = (Button) findViewById(R.id.registerButton);
        emailField = (EditText) findViewById(R.id.user_mail);
        passwordField = (EditText) findViewById(R.id.user_password);

        if(status.equalsIgnoreCase("login")){
            registerButton.setText(getString(R.string.login));
            alreadyMemberText.setVisibility(View.INVISIBLE);
            forgotPasswordText.setVisibility(View.VISIBLE);
            createAccountText.setVisibility(View.VISIBLE);
        }

        // Switches to login mode. The button label set here is what the register button's click
        // handler later checks.
        alreadyMemberText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                registerButton.setText(getString(R.string.login));
                Log.d("text","pressed");
                alreadyMemberText.setVisibility(View.INVISIBLE);
                forgotPasswordText.setVisibility(View.VISIBLE);
                createAccountText.setVisibility(View.VISIBLE);
            }
        });

        createAccountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                registerButton.setText(getString(R.string.register));
                alreadyMemberText.setVisibility(View.VISIBLE);
                forgotPasswordText.setVisibility(View.INVISIBLE);
                createAccountText.setVisibility(View.INVISIBLE);
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(emailField.getText().toString().equalsIgnoreCase("") || passwordField.getText().toString().equalsIgnoreCase("")){
                    Toast.makeText(RegisterationActivity.this, getString(R.string.all_fields_are_required), Toast.LENGTH_LONG).show();
                }else if(!emailField.getText().toString().matches("[a-zA-Z0-9._-]+@([a-zA-Z0-9-]+\\.)+[a-zA-Z]+")){
                    Toast.makeText(RegisterationActivity.this, getString(R.string.invalid_email), Toast.LENGTH_LONG).show();
                }
                else if (registerButton.getText().toString().equalsIgnoreCase(getString(R.string.login)))
                    loginAccount();
                else //if register
                    registerAccount();
            }
        });

        forgotPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent forgotPasswordIntent = new Intent(RegisterationActivity.this , ForgotPasswordActivity.class);
                startActivity(forgotPasswordIntent);
            }
        });

        progressDialog = new ProgressDialog(RegisterationActivity.this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.sending_request));
    }


    //Register Account
    private void registerAccount(){
        message = "";
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try{
                    // The user's unregistered balance moves to the new account. For example, a
                    // stored balance of 3 plus 2 to be added is sent as register_balance=5.
                    int balance = preferences.getBalance() + preferences.getBalanceToBeAdded();

                    String registerUrl = FaxHelper.baseUrl + "app/register/customer?register_balance="+ balance +"&os=Android&app_version="+ FaxApplication.appVersion +"&device_id="+ FaxApplication.deviceId;
                    URL url = new URL(registerUrl);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    con.setDoOutput(true);
                    con.setDoInput(true);
                    con.setRequestProperty("Content-Type", "application/json");
                    // Registration authenticates with the app's fixed API credentials rather than
                    // the user's, since the user is not yet known to the server.
                    con.setRequestProperty("X-WSSE", FaxHelper.buildWsseHeader("API_USER_PLACEHOLDER", "API_PASSWORD_PLACEHOLDER"));
                    con.setRequestProperty("Accept", "application/json");
                    con.setRequestMethod("POST");

                    MessageDigest digest = MessageDigest.getInstance("SHA-1");
                    // The password is sent as a Base64 SHA-1 hash, the same form
                    // ChangePasswordActivity uses for its passwords.
                    String base64EncodedPassword = Base64.encodeToString(digest.digest(passwordField.getText().toString().getBytes()),Base64.NO_WRAP);
                    JSONObject credJson = new JSONObject();
                    credJson.put("email", emailField.getText().toString());
                    credJson.put("password", base64EncodedPassword);

                    OutputStreamWriter wr= new OutputStreamWriter(con.getOutputStream());
                    wr.write(credJson.toString());
                    wr.close();

                    StringBuilder sb = new StringBuilder();
                    int HttpResult = con.getResponseCode();
                    // A status other than 200 leaves succeeded false and message empty, which
                    // leads to the network-error toast.
                    if (HttpResult == HttpURLConnection.HTTP_OK) {
                        try (BufferedReader br = new BufferedReader(
                                new InputStreamReader(con.getInputStream(), "utf-8"))) {
                            String line = null;
                            while ((line = br.readLine()) != null) {
                                sb.append(line + "\n");
                            }
                        }
                        System.out.println("result"+sb.toString());

                        JSONObject ob = new JSONObject(sb.toString());
                        succeeded = ob.getBoolean("state");
                        // "msg" is read only on failure, and its presence is what tells
                        // onPostExecute that the server rejected the data.
                        if(!succeeded) {
                            message = ob.getString("msg");
                        }
                        Log.w("jsonstate", ob.getBoolean("state") + "");

                    } else {
                        System.out.println(con.getResponseMessage());
                        // This prints the stream object, not its contents.
                        System.out.println(con.getErrorStream());
                    }
                }
                catch(Exception ex){
                    ex.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                progressDialog.dismiss();
                if(succeeded){
                    // The local balance was sent as register_balance, so both counters are zeroed
                    // to avoid counting it again.
                    preferences.setBalance(0);
                    preferences.putInt("balance_to_be_added", 0);
                    Intent verifyEmailIntent = new Intent(RegisterationActivity.this, MailVerificationActivity.class);
                    verifyEmailIntent.putExtra("email", emailField.getText().toString());
                    verifyEmailIntent.putExtra("status","registration");
                    startActivity(verifyEmailIntent);

                    finish();
                }
                else if(!message.equalsIgnoreCase(""))
                {
                    Toast.makeText(RegisterationActivity.this, getString(R.string.email_already_in_use), Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(RegisterationActivity.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
            }
        };
        task.execute();
    }

    //Login Account
    private void loginAccount(){
        message = "";
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try{
                    // Login checks the credentials by fetching the balance; a 200 response with
                    // state true counts as a successful login.
                    String passwordUrl = FaxHelper.baseUrl + "customer/get/balance";
                    URL url = new URL(passwordUrl);

                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    con.setRequestProperty("Content-Type", "application/json");
                    // The header is built from the typed email and the typed plain password, not
                    // from the stored values.
                    con.setRequestProperty("X-WSSE", FaxHelper.buildWsseHeader(emailField.getText().toString(), passwordField.getText().toString()));
                    con.setRequestProperty("Accept", "application/json");
                    con.setRequestMethod("GET");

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
                        System.out.println("result"+sb.toString());

                        JSONObject ob = new JSONObject(sb.toString());
                        succeeded = ob.getBoolean("state");
                        Log.w("jsonstate", ob.getBoolean("state") + "");

                        // "balance" is read only on success; on failure "msg" is read instead, and
                        // onPostExecute checks it for "unverified".
                        if(succeeded){
                            balance = ob.getInt("balance");
                            Log.d("balance",balance + "");
                        }
                        else
                            message = ob.getString("msg");
                    } else {
                        // A 401 status sets unauthorized, which onPostExecute turns into the
                        // login-failed toast; other statuses end as a network error.
                        if(HttpResult == HttpURLConnection.HTTP_UNAUTHORIZED) {
                           unauthorized = true;
                            Log.d("HTTP LOGIN", "UNAUTHORIZED");
                        }
                        else
                            System.out.println(con.getResponseMessage());
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                progressDialog.dismiss();
                // The outcomes are checked in this order: success, then "unverified", then 401,
                // and then everything else as a network error.
                if(succeeded){
                    preferences.putString("user_mail", emailField.getText().toString());
                    // The plain typed password is stored here, and ChangePasswordActivity later
                    // compares against it and uses it for its X-WSSE header.
                    preferences.saveString("user_password", passwordField.getText().toString());
                    preferences.setBalance(balance);
                    finish();
                }
                else if(message.equalsIgnoreCase("unverified")) {
                    // This screen is not finished, so returning from verification lands back on
                    // the login form.
                    Intent verifyEmailIntent = new Intent(RegisterationActivity.this, MailVerificationActivity.class);
                    verifyEmailIntent.putExtra("email", emailField.getText().toString());
                    verifyEmailIntent.putExtra("status","login");
                    startActivity(verifyEmailIntent);
                }
                else if(unauthorized){
                    unauthorized = false;
                    Toast.makeText(RegisterationActivity.this,getString(R.string.login_failed), Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(RegisterationActivity.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
                }
            }
        };
        task.execute();
    }
}
