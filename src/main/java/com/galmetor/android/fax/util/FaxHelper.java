/*
 * Static helpers for the fax client: turning a picked file URI into a filesystem path, reporting a
 * purchase to Google Analytics, building the X-WSSE header, and two background calls that read or
 * credit the customer balance. Both calls use the same AsyncTask pattern. onPreExecute builds the
 * AppPreferences session on the main thread, doInBackground sends a GET to baseUrl with the WSSE
 * header and parses the JSON reply into task fields, and onPostExecute uses those fields to show a
 * Toast or broadcast UPDATE_BALANCE so listening screens refresh.
 */
package com.galmetor.android.fax.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.galmetor.android.fax.R;
import com.galmetor.android.fax.WsseToken;
import com.galmetor.android.fax.frontend.AppPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class FaxHelper {

    // base url
    public static int apiVersion = 2;
    /**
     * Computed once when the class loads, so a later change to apiVersion has no effect; the
     * fax.api.url system property overrides the default host, giving e.g. <host>/v2/ as the prefix
     * for every endpoint.
     */
    public static final String baseUrl = System.getProperty("fax.api.url", "https://api.service.example") + "/v" + apiVersion + "/";

    public static String getPathFromUri(Context context, Uri uri) throws URISyntaxException {
        // For content URIs the path comes from the DATA column of the first row; a null cursor, a
        // missing column or an empty result falls through to uri.getPath() at the end.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = { MediaStore.Files.FileColumns.DATA };
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // File URIs carry the path directly; this branch and the final return give the same
            // result.
            return uri.getPath();
        }
        return uri.getPath();
    }

    public static void trackPurchase(Tracker mTracker, String transactionId, double amount, String productName) {
        Product product = new Product().setId(transactionId).setPrice(amount).setQuantity(1);
        // The product's id receives transactionId while the action's transaction id receives
        // productName; the product is recorded as quantity 1 at price amount.
        ProductAction productAction = new ProductAction("purchase").setTransactionId(productName);

        HitBuilders.ScreenViewBuilder hitBuilder = new HitBuilders.ScreenViewBuilder().addProduct(product).setProductAction(productAction);
        // A screen name set on a Tracker stays set, so later hits from this tracker are also
        // reported under transaction.
        mTracker.setScreenName("transaction");
        mTracker.send(hitBuilder.build());
        Log.d("tracking", "finish");
    }



    public static String buildWsseHeader(String userName, String password) {
        String passwordDigest = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // SHA-1 of the password bytes in the platform default charset, Base64 without line
            // breaks; if SHA-1 were missing, passwordDigest would stay null and be passed to
            // WsseToken as null.
            byte[] hash = digest.digest(password.getBytes());
            passwordDigest = Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        WsseToken wsse = new WsseToken(userName, passwordDigest);
        return wsse.getHeader();
    }

    public static void fetchBalance(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            AppPreferences session;
            // Shown in onPostExecute: a Toast needs the main thread.
            String error;

            @Override
            protected Void doInBackground(Void... voids) {
                // Runs on a worker thread and always returns null, so results reach onPostExecute
                // only through the error field and the stored balance.
                return requestBalance(voids);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                notifyBalanceUpdated(aVoid);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Created on the main thread before doInBackground starts, so requestBalance can
                // read the credentials from it.
                session = new AppPreferences(context);
            }

            protected Void requestBalance(Void[] voids) {
                try {

                    String url = baseUrl + "customer/get/balance";
                    URL urlobject = new URL(url);
                    HttpURLConnection urlConnection = (HttpURLConnection) urlobject.openConnection();
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    // Credentials are read from AppPreferences each time a request is built, so
                    // changed login details apply to the next call.
                    urlConnection.setRequestProperty("X-WSSE", buildWsseHeader(session.getUserMail(), session.getUserPassword()));
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setRequestMethod("GET");
                    StringBuilder result = new StringBuilder();
                    int statusCode = urlConnection.getResponseCode();

                    // Only HTTP 200 reads the body, which is expected to be a JSON object with a
                    // boolean state and either an int balance or a msg string.
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        // write response to a BufferedReader
                        try (BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"))) {
                            String line;
                            while ((line = br.readLine()) != null)
                                result.append(line + "\n");
                        }
                        System.out.println("result" + result.toString());
                        JSONObject jobject = new JSONObject(result.toString());
                        boolean response = jobject.getBoolean("state");
                        Log.w("jsonstate", jobject.getBoolean("state") + "");
                        if (response) {
                            int balance = jobject.getInt("balance");
                            // The balance is written to preferences here on the worker thread,
                            // before the broadcast in onPostExecute tells listeners to read it
                            // again.
                            session.setBalance(balance);
                            Log.d("balance", "" + balance);

                        } else {
                            Log.d("GetBalanceErrorMessage", jobject.getString("msg"));
                        }
                    } else {
                        // A 401 and every other non-200 status set the same network_error text;
                        // only the other statuses also print the response message.
                        if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED)
                            error = context.getString(R.string.network_error);
                        else {
                            error = context.getString(R.string.network_error);
                            System.out.println(urlConnection.getResponseMessage());
                        }
                    }
                } catch (Exception e) {
                    // Network and JSON errors are only printed and leave error null, so no Toast
                    // appears but the broadcast still goes out.
                    e.printStackTrace();
                }

                return null;
            }

            protected void notifyBalanceUpdated(Void aVoid) {
                super.onPostExecute(aVoid);
                if (error != null)
                    Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                // Sent whether or not the request succeeded, so receivers refresh from whatever
                // balance is already stored.
                Intent intent = new Intent("com.galmetor.android.fax.UPDATE_BALANCE");
                context.sendBroadcast(intent);
            }
        }.execute();
    }

    public static void addBalance(final Context context, final int amount, final String PurchaseId, final String PurchaseToken) {
        new AsyncTask<Void, Void, Void>() {
            AppPreferences session;
            // Set on the worker thread and read in onPostExecute: success means the server
            // accepted the purchase, and rejected means it answered 200 with state false; a
            // non-200 status or an exception leaves both false, so nothing is shown.
            boolean success, rejected;
            int balance;

            @Override
            protected Void doInBackground(Void... voids) {
                return sendAddBalanceRequest(voids);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                applyAddedBalance(aVoid);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                session = new AppPreferences(context);
            }

            protected Void sendAddBalanceRequest(Void[] voids) {
                try {
                    // Amount, purchase id and token go into the path and query string without
                    // encoding; amount 10 gives
                    // .../customer/add/balance/10?purchase_id=...&purchase_token=...&os=Android&app_version=10000017.
                    String url = baseUrl + "customer/add/balance/" + amount + "?purchase_id=" + PurchaseId + "&purchase_token=" + PurchaseToken + "&os=Android&app_version=10000017";
                    Log.d("Add balance URL", url);
                    URL urlobject = new URL(url);
                    HttpURLConnection urlConnection = (HttpURLConnection) urlobject.openConnection();
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setRequestProperty("X-WSSE", buildWsseHeader(session.getUserMail(), session.getUserPassword()));
                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setRequestMethod("GET");
                    StringBuilder result = new StringBuilder();
                    int statusCode = urlConnection.getResponseCode();

                    if (statusCode == 200) {
                        // write response to a BufferedReader
                        try (BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"))) {
                            String line;
                            while ((line = br.readLine()) != null)
                                result.append(line + "\n");
                        }
                        System.out.println("result" + result.toString());
                        JSONObject jobject = new JSONObject(result.toString());
                        success = jobject.getBoolean("state");
                        Log.w("jsonstate", jobject.getBoolean("state") + "");
                        if (success) {
                            // The server's balance value replaces the stored balance rather than
                            // being added to it.
                            balance = jobject.getInt("balance");
                            Log.d("balance", "" + balance);

                        } else {
                            // A refusal from the server is the only case that shows the purchase
                            // error Toast.
                            rejected = true;
                        }
                    } else {
                        System.out.println(urlConnection.getResponseMessage());
                        Log.d("Add balance", urlConnection.getResponseMessage());
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            protected void applyAddedBalance(Void aVoid) {
                super.onPostExecute(aVoid);
                if (success) {
                    success = false;
                    // Unlike fetchBalance, the balance is stored here on the main thread, and the
                    // broadcast goes out only on success.
                    session.setBalance(balance);
                    Intent intent = new Intent("com.galmetor.android.fax.UPDATE_BALANCE");
                    context.sendBroadcast(intent);
                } else if (rejected)
                    Toast.makeText(context, "Error in purchasing!!", Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

}
