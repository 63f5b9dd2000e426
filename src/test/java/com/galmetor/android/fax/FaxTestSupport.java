/*
 * Base class for the Robolectric tests. Before each test it makes sure one local fax API server is
 * running and that the fax.api.url system property points at it, then takes the application
 * context. On top of that it offers helpers that register a verified account on that server and
 * save its credentials and balance in the app's preferences. Other helpers write PDFs of a set
 * page count, serve the billing service to the app's bind, and poll the main looper until a
 * condition holds. Tests call loggedInUser before opening screens that send or show the balance.
 */
package com.galmetor.android.fax;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.UnpaidBillingService;
import com.galmetor.android.fax.frontend.AppPreferences;
import com.galmetor.android.fax.util.FaxHelper;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.Callable;

import faxapi.FaxApiServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: one fax API stand-in for the run, which the app's fax.api.url points at
 * before FaxHelper loads, and the few steps that many tests take.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FaxTestSupport {

    /**
     * Static, so a single server lives for the whole run and is shared by every test class; the
     * null check in startServer starts it only once.
     */
    protected static FaxApiServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        // The first test starts the server and sets the property. Later tests reuse both, so a URL
        // that FaxHelper has already read stays valid.
        if (server == null) {
            server = FaxApiServer.start(0);
            System.setProperty("fax.api.url", server.getBaseUrl());
        }
        // The context is taken afresh for every test, since each Robolectric test gets its own
        // application.
        context = RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, while background tasks and the server work. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // There are 500 rounds, each with a 20 ms sleep, giving the roughly 10 s the failure
        // message names. Each round first drains queued main-thread work, so results posted by
        // background tasks arrive before the condition is read.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        // One last check after the loop lets a condition that turned true during the final sleep
        // still pass; otherwise the test fails with the message.
        assertTrue("condition not met in 10 s", condition.call());
    }

    /** A new verified account on the stand-in with the given balance, saved as the app's user. */
    protected String loggedInUser(int balance) throws Exception {
        // The first 8 characters of a random UUID keep every account distinct on the server shared
        // across tests.
        String email = "user" + UUID.randomUUID().toString().substring(0, 8) + "@mail.test";
        HttpURLConnection con = (HttpURLConnection) new URL(FaxHelper.baseUrl
                + "app/register/customer?register_balance=" + balance).openConnection();
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        // The registration request carries the X-WSSE header built by FaxHelper.buildWsseHeader.
        con.setRequestProperty("X-WSSE", FaxHelper.buildWsseHeader("API_USER_PLACEHOLDER", "API_PASSWORD_PLACEHOLDER"));
        try (OutputStream out = con.getOutputStream()) {
            // The server is sent the Base64 SHA-1 of "secret1", while the preferences below keep
            // the plain text, which SendFaxTest later swaps for a wrong value to provoke a
            // refusal.
            out.write(("{\"email\":\"" + email + "\",\"password\":\"" + sha1("secret1") + "\"}").getBytes("UTF-8"));
        }
        assertTrue(con.getResponseCode() == 200);
        // Verification is applied to the server object directly, not through an HTTP call.
        server.verify(email);
        AppPreferences preferences = new AppPreferences(context);
        preferences.saveString("user_mail", email);
        preferences.saveString("user_password", "secret1");
        // The local balance is set to the same value the account was registered with on the
        // server, so both sides start equal.
        preferences.setBalance(balance);
        return email;
    }

    protected static String sha1(String text) throws Exception {
        // NO_WRAP leaves out the line breaks Base64 would otherwise add, so the digest can sit
        // inside the JSON string above.
        return android.util.Base64.encodeToString(java.security.MessageDigest.getInstance("SHA-1")
                .digest(text.getBytes()), android.util.Base64.NO_WRAP);
    }

    /** A PDF of the given number of pages in the app's cache folder. */
    protected File pdf(int pages) throws Exception {
        // The file is put in the app's cache folder, where the screens under test read it and
        // where the SharingProvider in SendFaxTest serves files from.
        File file = File.createTempFile("doc", ".pdf", context.getCacheDir());
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        for (int i = 0; i < pages; i++) {
            // Every page after the first is begun with newPage, so pdf(3) has exactly three pages,
            // each holding its own "Page n" paragraph.
            if (i > 0)
                document.newPage();
            document.add(new Paragraph("Page " + (i + 1)));
        }
        document.close();
        return file;
    }

    /** Serves the unpaid billing stand-in to the app's billing bind, as the host does. */
    protected UnpaidBillingService serveBilling() {
        UnpaidBillingService billing = new UnpaidBillingService();
        // Robolectric answers a bindService for this action and package by connecting the given
        // service object, so the app's billing bind reaches it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        return billing;
    }
}
