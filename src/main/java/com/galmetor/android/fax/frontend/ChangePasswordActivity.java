/*
 * Lets a logged-in user change their password. On a click, the fields are checked in order: all
 * filled, the old password equal to the stored one, then the new password equal to the
 * confirmation. An AsyncTask then posts SHA-1/Base64 hashes of the old and new passwords to
 * "customer/reset/password". The X-WSSE header is built from the credentials stored in
 * AppPreferences. Only when the server answers with state true is the new password saved locally
 * and the screen closed. The passwordChanged field carries the result from the background step to
 * onPostExecute.
 */
package com.galmetor.android.fax.frontend;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galmetor.android.fax.R;
import com.galmetor.android.fax.util.FaxHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

public class ChangePasswordActivity extends AppCompatActivity {

    EditText oldPasswordField;
    EditText newPasswordField;
    EditText confirmPasswordField;
    Button changePasswordButton;
    AppPreferences preferences;

    private ProgressDialog progressDialog;
    /**
     * Set in doInBackground and read in onPostExecute; AsyncTask makes the background write
     * visible on the main thread. It stays false on any failure.
     */
    private boolean passwordChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        preferences = new AppPreferences(getApplicationContext());
        oldPasswordField = (EditText) findViewById(R.id.old_password);
        newPasswordField = (EditText) findViewById(R.id.new_password);
        confirmPasswordField = (EditText) findViewById(R.id.confirm_password);
        changePasswordButton = (Button) findViewById(R.id.changePasswordButton);

        progressDialog = new ProgressDialog(ChangePasswordActivity.this);
        // The dialog cannot be cancelled, so the user cannot touch the form while the request
        // runs; onPostExecute is the only place that dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.sending_request));

        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the first failing check shows a toast. For example, with the old password
                // correct, new "abc" and confirm "abd", the mismatch message appears and no
                // request is sent.
                if (oldPasswordField.getText().toString().equalsIgnoreCase("") || newPasswordField.getText().toString().equalsIgnoreCase("")
                        || confirmPasswordField.getText().toString().equalsIgnoreCase(""))
                    Toast.makeText(ChangePasswordActivity.this, getString(R.string.all_fields_are_required), Toast.LENGTH_LONG).show();
                else if(!oldPasswordField.getText().toString().equals(preferences.getUserPassword()))
                    Toast.makeText(ChangePasswordActivity.this, getString(R.string.incorrect_password), Toast.LENGTH_LONG).show();
                else if(!newPasswordField.getText().toString().equals(confirmPasswordField.getText().toString()))
                    Toast.makeText(ChangePasswordActivity.this, getString(R.string.password_not_matching), Toast.LENGTH_LONG).show();
                else
                    changePassword(oldPasswordField.getText().toString(), newPasswordField.getText().toString());
            }
        });
    }

    private void changePassword(final String oldPassword, final String newPassword){
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try{
                    String passwordUrl = FaxHelper.baseUrl + "customer/reset/password";
                    URL url = new URL(passwordUrl);

                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    con.setDoOutput(true);
                    con.setDoInput(true);
                    con.setRequestProperty("Content-Type", "application/json");
                    // The header uses the stored password, which is still the old one at this
                    // point, because the new one is saved only after the server confirms.
                    con.setRequestProperty("X-WSSE", FaxHelper.buildWsseHeader(preferences.getUserMail(), preferences.getUserPassword()));
                    con.setRequestProperty("Accept", "application/json");
                    con.setRequestMethod("POST");

                    // digest(byte[]) resets the MessageDigest after each call, so one instance
                    // gives independent hashes for both passwords.
                    MessageDigest digest = MessageDigest.getInstance("SHA-1");
                    // getBytes() with no argument uses the platform default charset, so the bytes
                    // being hashed depend on that charset.
                    String oldPasswordHash = Base64.encodeToString(digest.digest(oldPassword.getBytes()),Base64.NO_WRAP);
                    String newPasswordHash = Base64.encodeToString(digest.digest(newPassword.getBytes()),Base64.NO_WRAP);

                    JSONObject credJson = new JSONObject();
                    credJson.put("oldPassword", oldPasswordHash);
                    credJson.put("newPassword", newPasswordHash);

                    OutputStreamWriter wr= new OutputStreamWriter(con.getOutputStream());
                    wr.write(credJson.toString());
                    wr.close();

                    StringBuilder sb = new StringBuilder();
                    // getResponseCode() sends the body and blocks until the server answers; any
                    // status other than 200 leaves passwordChanged false.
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
                        // A response without a boolean "state" throws JSONException, which the
                        // catch handles, and the flag stays false.
                        passwordChanged = ob.getBoolean("state");

                        Log.w("jsonstate", ob.getBoolean("state") + "");

                    } else {
                        System.out.println(con.getResponseMessage());
                    }
                }catch(Exception ex){
                    // Network, JSON and hashing failures all end here and lead to the "did not
                    // change" toast.
                    ex.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                progressDialog.dismiss();

                if(passwordChanged){
                    // The local copy is updated only after the server accepts the change, so later
                    // WSSE headers and the old-password check use the new value.
                    preferences.saveString("user_password",newPassword);
                    Toast.makeText(ChangePasswordActivity.this, getString(R.string.password_changed), Toast.LENGTH_LONG).show();
                    finish();
                }
                else
                    Toast.makeText(ChangePasswordActivity.this, getString(R.string.password_did_not_changed), Toast.LENGTH_LONG).show();
            }
        };
        task.execute();
    }
}
