package com.galmetor.android.fax;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.galmetor.android.fax.frontend.AppPreferences;
import com.galmetor.android.fax.frontend.ChangePasswordActivity;
import com.galmetor.android.fax.frontend.RegisterationActivity;
import com.galmetor.android.fax.util.FaxHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends FaxTestSupport {

    // Registering creates an unverified account and opens the verification screen; the
    // address's domain may have capitals, digits, hyphens and subdomains.
    @Test
    public void registerOpensMailVerification() throws Exception {
        String email = "new" + UUID.randomUUID().toString().substring(0, 8) + "@Mail-2.example.test";
        Intent next = submit(screen(RegisterationActivity.class, "status", "register"), email, "secret1");
        assertEquals(MailVerificationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(email, next.getStringExtra("email"));
        assertEquals("registration", next.getStringExtra("status"));
        assertNotNull(server.balanceOf(email));
        assertFalse(server.isVerified(email));
    }

    // A login stores the mail, the password and the server's balance.
    @Test
    public void loginStoresAccount() throws Exception {
        String email = loggedInUser(7);
        context.getSharedPreferences("fax_preference", 0).edit().clear().commit();
        Activity login = screen(RegisterationActivity.class, "status", "login");
        type(login, R.id.user_mail, email);
        type(login, R.id.user_password, "secret1");
        login.findViewById(R.id.registerButton).performClick();
        waitFor(login::isFinishing);
        AppPreferences preferences = new AppPreferences(context);
        assertEquals(email, preferences.getUserMail());
        assertEquals("secret1", preferences.getUserPassword());
        assertEquals(7, preferences.getBalance());
    }

    // Login's 401 and unverified branches.
    @Test
    public void loginRejectsWrongPasswordAndUnverifiedAccount() throws Exception {
        String email = "new" + UUID.randomUUID().toString().substring(0, 8) + "@mail.test";
        submit(screen(RegisterationActivity.class, "status", "register"), email, "secret1");
        Activity login = screen(RegisterationActivity.class, "status", "login");
        Intent next = submit(login, email, "secret1");
        assertEquals(MailVerificationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("login", next.getStringExtra("status"));

        type(login, R.id.user_password, "wrong1");
        login.findViewById(R.id.registerButton).performClick();
        waitForToast(R.string.login_failed);
        assertEquals("", new AppPreferences(context).getUserMail());
    }

    // The verification screen names the address and leads to the login screen.
    @Test
    public void mailVerificationLeadsToLogin() throws Exception {
        Intent intent = new Intent(context, MailVerificationActivity.class)
                .putExtra("email", "a@mail.test").putExtra("status", "registration");
        Activity activity = Robolectric.buildActivity(MailVerificationActivity.class, intent).setup().get();
        assertEquals(context.getString(R.string.verify_mail_registration, "a@mail.test"),
                ((TextView) activity.findViewById(R.id.verification_text)).getText().toString());
        activity.findViewById(R.id.loginButton).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegisterationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("login", next.getStringExtra("status"));
        assertTrue(activity.isFinishing());
    }

    // The login screen's link opens the forgot password screen, which gets a new password mailed.
    @Test
    public void forgotPasswordMailsNewPassword() throws Exception {
        String email = loggedInUser(0);
        Activity login = screen(RegisterationActivity.class, "status", "login");
        login.findViewById(R.id.forgotPasswordText).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ForgotPasswordActivity.class.getName(), next.getComponent().getClassName());
        Activity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, next).setup().get();

        forgot.findViewById(R.id.forgotPasswordButton).performClick();
        assertEquals(context.getString(R.string.all_fields_are_required), ShadowToast.getTextOfLatestToast());
        type(forgot, R.id.forgot_mail, "someone@mail");
        forgot.findViewById(R.id.forgotPasswordButton).performClick();
        assertEquals(context.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());

        type(forgot, R.id.forgot_mail, email);
        forgot.findViewById(R.id.forgotPasswordButton).performClick();
        waitForToast(R.string.new_password_sent);
        assertTrue(server.lastMail(email).startsWith("Your new password: "));
        assertTrue(forgot.isFinishing());
    }

    // A password change reaches the server, which then accepts the new password.
    @Test
    public void changePasswordUpdatesServer() throws Exception {
        String email = loggedInUser(0);
        Activity activity = changePassword("secret1", "secret2", "secret2");
        waitForToast(R.string.password_changed);
        assertTrue(activity.isFinishing());
        assertEquals("secret2", new AppPreferences(context).getUserPassword());
        HttpURLConnection con = (HttpURLConnection) new URL(FaxHelper.baseUrl + "customer/get/balance").openConnection();
        con.setRequestProperty("X-WSSE", FaxHelper.buildWsseHeader(email, "secret2"));
        assertEquals(200, con.getResponseCode());
    }

    // Password change rules: empty fields, incorrect old password, new and confirm mismatch.
    @Test
    public void changePasswordRejectsBadInput() throws Exception {
        loggedInUser(0);
        changePassword("secret1", "", "");
        assertEquals(context.getString(R.string.all_fields_are_required), ShadowToast.getTextOfLatestToast());
        changePassword("secret9", "secret2", "secret2");
        assertEquals(context.getString(R.string.incorrect_password), ShadowToast.getTextOfLatestToast());
        Activity activity = changePassword("secret1", "secret2", "secret3");
        assertEquals(context.getString(R.string.password_not_matching), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals("secret1", new AppPreferences(context).getUserPassword());
    }

    // fetchBalance stores the server's balance and announces it, or shows a refusal.
    @Test
    public void fetchBalanceStoresAndBroadcasts() throws Exception {
        loggedInUser(5);
        final AppPreferences preferences = new AppPreferences(context);
        preferences.setBalance(0);
        FaxHelper.fetchBalance(context);
        waitFor(() -> {
            for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
                if ("com.galmetor.android.fax.UPDATE_BALANCE".equals(intent.getAction()))
                    return true;
            return false;
        });
        assertEquals(5, preferences.getBalance());

        preferences.saveString("user_password", "wrong1");
        FaxHelper.fetchBalance(context);
        waitForToast(R.string.network_error);
    }

    private Activity screen(Class<? extends Activity> type, String key, String value) {
        return Robolectric.buildActivity(type, new Intent(context, type).putExtra(key, value)).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Submits the login or register form and returns the activity it starts. */
    private static Intent submit(final Activity activity, String email, String password) throws Exception {
        type(activity, R.id.user_mail, email);
        type(activity, R.id.user_password, password);
        activity.findViewById(R.id.registerButton).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private Activity changePassword(String oldPassword, String newPassword, String confirm) {
        Activity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(activity, R.id.old_password, oldPassword);
        type(activity, R.id.new_password, newPassword);
        type(activity, R.id.confirm_password, confirm);
        activity.findViewById(R.id.changePasswordButton).performClick();
        return activity;
    }

    private void waitForToast(final int text) throws Exception {
        waitFor(() -> context.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }
}
