/*
 * Collects the files another app shares into this screen, counts their fax pages, checks them
 * against the stored page balance and hands the send job to a SendFaxDialog. onCreate turns the
 * incoming intent into URIs, then getFileExtensions and collectSupportedFiles keep the PDFs and
 * images that can be read and total their pages into pageCount. updateBalance compares that total
 * with the balance in AppPreferences, and it runs again on resume, on each balance broadcast, on
 * each cover-sheet toggle and after a purchase. When the balance is short, the user can buy pages:
 * prices load in the background and BuyPagesDialog opens, and onActivityResult credits the bought
 * pages. Sending checks the number, the network and the page count, then passes the cover sheet
 * image (if any) and the supported URIs to the dialog.
 */
package com.galmetor.android.fax.frontend.sendfax;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.galmetor.android.fax.FaxApplication;
import com.galmetor.android.fax.R;
import com.galmetor.android.fax.frontend.AppPreferences;
import com.galmetor.android.fax.frontend.BuyPagesDialog;
import com.galmetor.android.fax.frontend.RegisterationActivity;
import com.galmetor.libs.countrycodespicker.CountryCodeDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import com.lowagie.text.pdf.PdfReader;

import org.json.JSONObject;

public class SendFaxActivity extends AppCompatActivity {
    private Context appContext;
    private InputStream currentStream;
    /**
     * Raw strings taken from the launching intent's filePath extra; sendFax only checks that this
     * list is not null, because it starts empty rather than null.
     */
    private ArrayList<String> filePaths;
    private ArrayList<Uri> fileUris;
    private String faxNumber;
    /**
     * The URIs that passed collectSupportedFiles, in the same order as supportedExtensions, so
     * index i of one matches index i of the other.
     */
    private ArrayList<Uri> supportedUris;
    private ArrayList<String> fileExtensions, supportedExtensions;
    /**
     * Total fax pages to send, including one for the cover sheet while the switch is on.
     */
    private int pageCount;
    private EditText faxNumberInput, fromInput, toInput, companyInput, subjectInput, messageInput;
    private TextView pagesNumText, balanceNumText, balanceLabel;
    private MenuItem sendMenuItem;
    private RelativeLayout purchaseLayout;
    private BuyPagesDialog purchaseDialog;
    /**
     * remainingBalance is the stored balance minus pageCount and may go negative; availablePages
     * is the same value clamped at zero for display.
     */
    private int remainingBalance, availablePages;
    private BalanceReceiver balanceReceiver;
    private IInAppBillingService billingService;
    private FaxApplication app;
    private ProgressDialog pendingPurchase;
    private Switch coverSheetSwitch;
    private LinearLayout coverSheetLayout;
    private boolean coverSheetEnabled = false;
    /**
     * Semicolon-joined extensions of the supported files, in the same order as supportedUris.
     */
    private String fileTypes = "";
    private static AppPreferences accountStore;
    private CountryCodeDialog countryCodesDialog;
    /**
     * Reassigned on every onCreate, so after a rotation they point at the new views.
     */
    public static TextView codeText;
    public static ImageView flagImage;
    private CountryCodeDialog.OnCountrySelectedListener countryListener;
    /**
     * Bundle keys shared with SendFaxDialog, which reads the arguments built in showSendingDialog.
     */
    public static String filePathKey = "filePath", filesTypeKey="filesType", pathsKey = "paths", coverSheetFlagKey = "coverSheetFlag";
    public static String faxNumberKey = "fax_number", numberOfPagesKey = "numberOfPages", progressBarKey = "progressBar";
    private String countryCode = "US";
    private boolean pendingPurchaseFlag = false;
    /**
     * Set when the activity is recreated from saved state, so the unsupported-files toast is not
     * shown a second time.
     */
    boolean restored;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_fax);
        app = (FaxApplication) getApplication();

   //code && flag selection
        flagImage = (ImageView) findViewById(R.id.flag_img);
        codeText = (TextView) findViewById(R.id.code);
        LinearLayout flagCodelayout = (LinearLayout) findViewById(R.id.flag_code_layout);
        supportedUris = new ArrayList<>();
        supportedExtensions = new ArrayList<>();

        //Cover sheet
        fromInput = (EditText) findViewById(R.id.from);
        toInput = (EditText) findViewById(R.id.to);
        companyInput = (EditText) findViewById(R.id.company);
        subjectInput = (EditText) findViewById(R.id.subject);
        messageInput = (EditText) findViewById(R.id.message);
        coverSheetLayout = (LinearLayout)findViewById(R.id.coverSheetLayout);
        coverSheetSwitch = (Switch)findViewById(R.id.coverSheetSwitch);
        // The cover sheet is sent as one extra page, so each toggle moves pageCount by one and
        // refreshes the balance display.
        coverSheetSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    coverSheetLayout.setVisibility(View.VISIBLE);
                    pageCount ++;
                    coverSheetEnabled = true;
                    updateBalance();

                }else{
                    coverSheetLayout.setVisibility(View.GONE);
                    pageCount --;
                    coverSheetEnabled = false;
                    updateBalance();
                }
            }
        });


        //Country picker
        countryListener = new CountryCodeDialog.OnCountrySelectedListener() {
            @Override
            public void onCountrySelected(String code, String initials, String name) {
                countryCode = initials;
                codeText.setText("+" + code);
                try (InputStream flag = getAssets().open("Flags/"+initials+".png")) {
                    flagImage.setImageDrawable(
                            Drawable.createFromStream(flag, null));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };

        codeText.setText("+1");
        // After a rotation the fragment manager brings back a dialog that is still open, and it
        // needs the listener attached again because the old listener belonged to the destroyed
        // activity.
        countryCodesDialog = (CountryCodeDialog) getFragmentManager().findFragmentByTag("countryCodesDialog");

        if (countryCodesDialog != null) countryCodesDialog.setOnCountrySelectedListener(countryListener);
        flagCodelayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                countryCodesDialog = new CountryCodeDialog();
                countryCodesDialog.show(getFragmentManager(), "countryCodesDialog");
                countryCodesDialog.setOnCountrySelectedListener(countryListener);
            }
        });

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.sendFax);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        appContext = getApplicationContext();
        pagesNumText = (TextView)findViewById(R.id.pages_num);
        balanceNumText = (TextView)findViewById(R.id.balance_num);
        balanceLabel = (TextView)findViewById(R.id.balance_txt);
        purchaseLayout = (RelativeLayout)findViewById(R.id.purchase);
        faxNumberInput = (EditText)findViewById(R.id.fax_num);
        fileUris = new ArrayList<>();

        faxNumberInput.addTextChangedListener(new TextWatcher() {
            // A number that is just a single "0" is cleared, since the dialing code already
            // supplies the international prefix.
            public void afterTextChanged(Editable s) {

                String text = s.toString().trim();
                if(text.length() == 1)  {
                    if(text.equals("0")) {
                        s.clear();
                    }
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            // sendMenuItem stays null until onCreateOptionsMenu runs, so the check is needed here;
            // sending needs more than one digit and a balance that is not negative, and a disabled
            // icon is dimmed to alpha 50.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (sendMenuItem != null){
                    if(faxNumberInput.getText().toString().length() > 1 && remainingBalance >= 0) {
                        sendMenuItem.setEnabled(true);
                        sendMenuItem.getIcon().setAlpha(255);
                    }else{
                        sendMenuItem.setEnabled(false);
                        sendMenuItem.getIcon().setAlpha(50);
                    }
                }
            }
        });

        filePaths = new ArrayList<>();

        //Handling rotation of screen
        if(savedInstanceState != null){
            restored = true;
            countryCode = savedInstanceState.getString("codeName");

        }

        updateFlagImage();

        //Handling with other applications intents
        Bundle extras = getIntent().getExtras();
        // An in-app launch sends string paths under filePathKey, while other apps share through
        // ACTION_SEND intents; both paths end with the same extension, page and type steps.
        if(extras != null && extras.getStringArrayList(filePathKey) != null){
            filePaths = extras.getStringArrayList(filePathKey);
            for(int i=0;i<filePaths.size();i++) {
                Uri uri = Uri.parse(filePaths.get(i));
                fileUris.add(uri);
            }
            fileExtensions = getFileExtensions(fileUris);
            pageCount = collectSupportedFiles(fileExtensions, fileUris);
            fileTypes = joinWithSemicolons(supportedExtensions);
        }else {
            handleIncomingIntent(getIntent());
            fileExtensions = getFileExtensions(fileUris);
            pageCount = collectSupportedFiles(fileExtensions, fileUris);
            fileTypes = joinWithSemicolons(supportedExtensions);
        }

        // Must run after collectSupportedFiles, because it checks the pageCount it returned; with
        // no files or no readable pages the activity closes.
        finishIfNoFiles();

        // Fewer supported URIs than received ones means some files were dropped; for example, a
        // 3-page PDF, a PNG and a DOCX give 3 URIs, 2 supported and 4 pages.
        if(fileUris.size() > supportedUris.size() && !restored)
            Toast.makeText(appContext, R.string.not_supported_files, Toast.LENGTH_LONG).show();

        updateBalance();

        //handling dialog listener after rotating
        purchaseDialog = (BuyPagesDialog) getFragmentManager().findFragmentByTag("PurchaseDialog");
        // A BuyPagesDialog still open when the screen rotates is rebuilt by the fragment manager
        // and must be pointed at the new activity.
        if (purchaseDialog != null) purchaseDialog.setActivity(this);

        //purchase btn in low balance layout
        purchaseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty stored email means no account, so the user goes to
                // RegisterationActivity in login mode instead of the purchase flow; accountStore
                // is set at the end of onCreate, before any click can arrive.
                if(accountStore.getUserMail().equalsIgnoreCase("")) {
                    Intent intent = new Intent(SendFaxActivity.this, RegisterationActivity.class);
                    intent.putExtra("status", "login");
                    startActivity(intent);
                } else {
                    billingService = app.getBillingService();
                    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    if (activeNetwork == null)
                        Toast.makeText(SendFaxActivity.this, R.string.No_Internet_Connection, Toast.LENGTH_LONG).show();
                    else loadPricesAndShowPurchase();
                }
            }
        });

        // Held in a static field, and read later by the click handlers and the background price
        // loader.
        accountStore = new AppPreferences(getApplicationContext());
        pendingPurchase = new ProgressDialog(this);
        pendingPurchase.setCancelable(false);
        pendingPurchase.setMessage(getString(R.string.updating_balance));
        // Registered in onResume and unregistered in onPause, so the receiver is only active while
        // the screen is in the foreground.
        balanceReceiver = new BalanceReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Balance changes broadcast while the activity was paused are missed by the receiver, so
        // the display is refreshed here before listening again.
        updateBalance();
        registerReceiver(balanceReceiver, new IntentFilter("com.galmetor.android.fax.UPDATE_BALANCE"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(balanceReceiver);
    }

    class BalanceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any UPDATE_BALANCE broadcast re-reads the stored balance; the intent's contents are
            // not used.
            updateBalance();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("rotate", true);
        // Keeps the selected country's initials so onCreate can restore the flag after recreation.
        savedInstanceState.putString("codeName", countryCode);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_send_fax, menu);
        // Kept so the text watcher and updateBalance can enable or disable sending later; it uses
        // the same rule as the watcher, so the state is right when the menu first appears.
        sendMenuItem = menu.findItem(R.id.action_sendFax);
        if(faxNumberInput.getText().toString().length() > 1 && remainingBalance >= 0) {
            sendMenuItem.setEnabled(true);
            sendMenuItem.getIcon().setAlpha(255);
        }else{
            sendMenuItem.setEnabled(false);
            sendMenuItem.getIcon().setAlpha(50);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_sendFax) {
            // Sending needs an account, checked by the same empty-email rule as the purchase
            // button.
            if(accountStore.getUserMail().equalsIgnoreCase("")) {
                Intent intent = new Intent(SendFaxActivity.this, RegisterationActivity.class);
                intent.putExtra("status", "login");
                startActivity(intent);
            } else {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if(activeNetwork==null)
                    Toast.makeText(SendFaxActivity.this,R.string.No_Internet_Connection,Toast.LENGTH_LONG).show();
                else sendFax();
            }
            return true;
        }
        else if (id == android.R.id.home) {
            // The action bar's up arrow behaves like the back button.
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //Sending fax and checking conditions
    public void sendFax() {

        // Hides the soft keyboard from whichever view has focus before any toast or dialog
        // appears.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // The "+" is dropped from the dialing code and "00" put in front; for example "+44" with
        // "2071234567" gives "00442071234567", which passes the check of six or more digits only.
        faxNumber = "00"+ codeText.getText().toString().substring(1) + faxNumberInput.getText().toString();
        if (faxNumber.matches("^[0-9]{6,}$")) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            boolean isConnected = activeNetInfo != null
                    && activeNetInfo.isConnectedOrConnecting();
            // Uses isConnectedOrConnecting, which is stricter than the menu handler's check that
            // only needs some active network.
            if (isConnected) {
                if(filePaths == null || pageCount == 0)
                    Toast.makeText(SendFaxActivity.this, R.string.corrupted_file, Toast.LENGTH_LONG).show();
                else
                    showSendingDialog();
            } else {
                Toast.makeText(SendFaxActivity.this, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(SendFaxActivity.this, R.string.write_fax_num, Toast.LENGTH_LONG).show();
        }

    }

    //send files to service
    public SendFaxDialog showSendingDialog() {
        // The cover sheet URI goes first in the list, and its "jpg" type is placed in front of
        // fileTypes so each path still lines up with its type, for example "jpg;pdf;png".
        SendFaxDialog sendProgressDialog = new SendFaxDialog();
        Bundle bundle = new Bundle();
        ArrayList<String> uris = new ArrayList<>();
        String types = fileTypes;
        if(coverSheetEnabled){
            uris.add(Uri.fromFile(createCoverSheet()).toString());
            bundle.putBoolean(coverSheetFlagKey, true);
            types = "jpg;"+fileTypes;
        }else
            bundle.putBoolean(coverSheetFlagKey, false);
        for (int i=0 ;i< supportedUris.size();i++)
            uris.add(supportedUris.get(i).toString());
        bundle.putStringArrayList(pathsKey, uris);
        bundle.putString(faxNumberKey, faxNumber);
        bundle.putString(filesTypeKey, types);
        // pageCount already includes the cover page, because the switch listener added it.
        bundle.putInt(numberOfPagesKey, pageCount);
        sendProgressDialog.setArguments(bundle);
        sendProgressDialog.show(getSupportFragmentManager(), progressBarKey);
        return sendProgressDialog;
    }

    //handling other apps files
    public void handleIncomingIntent(Intent incomingIntent) {
        String action = incomingIntent.getAction();
        String type = incomingIntent.getType();
        // The type check applies only to the custom SEND_FAX action, because && binds before ||;
        // an intent matching neither branch leaves fileUris empty, and finishIfNoFiles then closes
        // the activity.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            fileUris = getSingleStreamUris(incomingIntent);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) ||action.equals("com.galmetor.android.fax.action.SEND_FAX") && type != null) {
            fileUris = getMultipleStreamUris(incomingIntent);
        }
    }

    private void finishIfNoFiles(){
        if(fileUris.size() == 0 || pageCount == 0) {
            Toast.makeText(SendFaxActivity.this, R.string.corrupted_file, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Wraps the single EXTRA_STREAM URI in a list so both share modes feed the same processing.
     */
    private ArrayList<Uri> getSingleStreamUris(Intent data) {
        ArrayList<Uri> uris = new ArrayList<>();
        Uri uri = data.getParcelableExtra(Intent.EXTRA_STREAM);
        uris.add(uri);
        return uris;
    }

    private ArrayList<Uri> getMultipleStreamUris(Intent data) {
        return data.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    //counting pdf pages
    private int countPdfPages(InputStream stream){
        // Returns 0 when the stream can't be parsed or the document has no pages;
        // collectSupportedFiles treats 0 as an unreadable file.
        int pages = 0;
        try {
            PdfReader reader = new PdfReader(stream);
            Log.d("number of pages : ", "" + reader.getNumberOfPages());
                if (reader.getNumberOfPages() > 0)
                    pages = reader.getNumberOfPages();

            } catch (IOException e) {
            e.printStackTrace();
            Log.d("status", "not valid file");
        }
        return pages;
    }

    //updating balance  number
    public void updateBalance() {
        // The balance is read fresh from preferences on each call; for example, a balance of 5
        // with 7 pages gives -2, which turns the text red, shows the purchase button and displays
        // 0 available.
        pagesNumText.setText("" + pageCount);
        remainingBalance = new AppPreferences(getApplicationContext()).getBalance() - pageCount;
        if (remainingBalance < 0){
            balanceNumText.setTextColor(Color.RED);
            balanceLabel.setTextColor(Color.RED);
            purchaseLayout.setVisibility(View.VISIBLE);
            availablePages = 0;
        }else {
            availablePages = remainingBalance;
            balanceNumText.setTextColor(Color.GRAY);
            balanceLabel.setTextColor(Color.GRAY);
            purchaseLayout.setVisibility(View.INVISIBLE);
            // Only enables sending here; the number-length rule matches the text watcher's.
            if (sendMenuItem != null && faxNumberInput.getText().toString().length()>1) {
                sendMenuItem.setEnabled(true);
                sendMenuItem.getIcon().setAlpha(255);
            }
        }
        balanceNumText.setText(""+ availablePages);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        JSONObject jo;
        String productId = "";
        String purchaseToken = "";
        String orderID = "";
        double price = 0;
        switch (requestCode) {
            // Results returned under request code 1001 carry the purchase JSON in
            // INAPP_PURCHASE_DATA; its productId, purchaseToken and orderId are read before any
            // balance change.
            case 1001:
                if (resultData != null) {
                    String jwt = resultData.getStringExtra("INAPP_PURCHASE_DATA");
                    try {
                        if (resultCode == Activity.RESULT_OK) {
                            billingService = app.getBillingService();
                            jo = new JSONObject(jwt);
                            productId = jo.getString("productId");
                            purchaseToken = jo.getString("purchaseToken");
                            orderID = jo.getString("orderId");

                            Log.d("Result", "You have bought the " + productId + ". Excellent choice,adventurer!");
                            int pages = 0;
                            // Maps the product id to an index from 1 to 4, which the next switch
                            // turns into a credit of 1, 10, 20 or 50 pages; an unknown id leaves
                            // the index at 0, so nothing is credited and the tracked price stays
                            // 0.
                            switch (productId) {
                                case "1faxpage":
                                    pages = 1;

                                    break;
                                case "10faxpage":
                                    pages = 2;
                                    break;
                                case "20faxpage":
                                    pages = 3;
                                    break;
                                case "50faxpage":
                                    pages = 4;
                                    break;

                            }
                            switch (pages) {
                                case 1:
                                    // Credits the pages through FaxHelper with the order id and
                                    // token; price holds the fixed amount passed to the tracker
                                    // below.
                                    com.galmetor.android.fax.util.FaxHelper.addBalance(SendFaxActivity.this, 1, orderID, purchaseToken);
                                    price = 0.99;
                                    break;
                                case 2:
                                    com.galmetor.android.fax.util.FaxHelper.addBalance(SendFaxActivity.this, 10, orderID, purchaseToken);
                                    price = 4.99;
                                    break;
                                case 3:
                                    com.galmetor.android.fax.util.FaxHelper.addBalance(SendFaxActivity.this, 20, orderID, purchaseToken);
                                    price = 8.99;
                                    break;
                                case 4:
                                    com.galmetor.android.fax.util.FaxHelper.addBalance(SendFaxActivity.this, 50, orderID, purchaseToken);
                                    price = 19.99;
                                    break;
                            }

                            updateBalance();
                            com.galmetor.android.fax.util.FaxHelper.trackPurchase(((FaxApplication) getApplication()).getTracker(), productId, price, orderID);
                            // Consuming the purchase frees the item so the same product can be
                            // bought again; the first argument is the billing API version, 3.
                            billingService.consumePurchase(3, getPackageName(), purchaseToken);
                        } else Log.d("onActivityResults", "not ok  " + resultCode);
                    } catch (Exception e) {
                        Log.d("Result", "Failed to parse purchase data.");
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    public void loadPricesAndShowPurchase() {

        // onPreExecute shows the progress dialog, doInBackground queries product details off the
        // main thread, and onPostExecute hides the dialog and opens BuyPagesDialog.
        AsyncTask<Void, Void, Void> loading = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                Log.d("InAppBilling", "getPrices");
                ArrayList<String> skuList = new ArrayList<String>();
                skuList.add("1faxpage");
                skuList.add("10faxpage");
                skuList.add("20faxpage");
                skuList.add("50faxpage");
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                Bundle skuDetails;
                JSONObject jo;
                try {

                    // Fetched lazily because the purchase button only fetches it when a user is
                    // logged in, and the application may not have it bound yet.
                    if (billingService==null)
                        billingService = app.getBillingService();

                    skuDetails = billingService.getSkuDetails(3, "com.galmetor.android.fax",
                            "inapp", querySkus);
                    int response = skuDetails.getInt("RESPONSE_CODE");
                    // A response code of 0 is success; on any other code or an exception, no
                    // prices are saved and the values stored earlier in preferences stay.
                    if (response == 0) {

                        ArrayList<String> responseList
                                = skuDetails.getStringArrayList("DETAILS_LIST");

                        for (String thisResponse : responseList) {
                            jo = new JSONObject(thisResponse);
                            String sku = jo.getString("productId");
                            String price = jo.getString("price");
                            switch (sku) {
                                case "1faxpage":
                                    Log.d("Product : 1 Page ", price);
                                    // Each price string is saved in AppPreferences for
                                    // BuyPagesDialog to show.
                                    accountStore.setProduct1PagePrice(price);
                                    break;
                                case "10faxpage":
                                    Log.d("Product : 10 Pages ", price);
                                    accountStore.setProduct10PagePrice(price);
                                    break;
                                case "20faxpage":
                                    Log.d("Product : 20 Pages ", price);
                                    accountStore.setProduct20PagePrice(price);
                                    break;
                                case "50faxpage":
                                    Log.d("Product : 50 Pages ", price);
                                    accountStore.setProduct50PagePrice(price);
                                    break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                pendingPurchase.dismiss();
                // The purchase dialog opens even when the price query failed; the "PurchaseDialog"
                // tag is how onCreate finds it again after rotation.
                purchaseDialog = new BuyPagesDialog();
                purchaseDialog.setActivity(SendFaxActivity.this);
                purchaseDialog.show(getFragmentManager(), "PurchaseDialog");
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                pendingPurchase.setMessage("Getting prices ...");
                pendingPurchase.show();
            }
        };

        loading.execute();

    }

    //Determining file extensions
    public ArrayList<String> getFileExtensions(ArrayList<Uri> paths){
        // Builds one entry per URI, in order, so index i of the result matches index i of paths;
        // an entry stays null when no extension can be found.
        ArrayList<String> extensions = new ArrayList<>();
        for (int i = 0;i<paths.size();i++) {
            ContentResolver cr = appContext.getContentResolver();
            // The MIME type from the ContentResolver gives the extension first; URIs with no
            // resolvable type fall back to the text after the last dot of the file path, so
            // "/sdcard/a.PDF" gives "PDF".
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(cr.getType(paths.get(i)));

            if (extension == null) {
                try {
                    String path = com.galmetor.android.fax.util.FaxHelper.getPathFromUri(appContext, paths.get(i));
                    extension = path.substring(path.lastIndexOf('.')+1);
                } catch (Exception e) {
                    Toast.makeText(appContext, R.string.corrupted_file, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

            }
            extensions.add(extension);
        }
        return extensions;
    }

    //finding supported uris
    public int collectSupportedFiles(ArrayList<String> extensions, ArrayList<Uri> paths){
        // Walks extensions and paths by the same index, which relies on getFileExtensions keeping
        // them aligned; each PDF adds its page count and each image adds one page.
        int numberOfPages = 0;
        for (int i=0;i<extensions.size();i++){
            //files whose extension could not be determined are not supported
            if (extensions.get(i) == null) continue;
            // A URI that already has a content or file scheme can be opened directly by the
            // ContentResolver.
            if (extensions.get(i).equalsIgnoreCase("pdf") && (paths.get(i).toString().startsWith("content") || paths.get(i).toString().startsWith("file"))) {
                try {
                    currentStream = appContext.getApplicationContext().getContentResolver().openInputStream(paths.get(i));
                    int pages = countPdfPages(currentStream);
                    currentStream.close();
                    // A PDF that can't be read counts no pages and is left out.
                    if (pages == 0) continue;
                    numberOfPages += pages;
                    Log.d("number of pages : ", "" + numberOfPages);
                    supportedExtensions.add(extensions.get(i));
                    supportedUris.add(paths.get(i));
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(appContext, getResources().getString(R.string.zero_pages), Toast.LENGTH_LONG).show();
                }
            } else if (extensions.get(i).equalsIgnoreCase("pdf")){
                try {
                    paths.set(i, Uri.fromFile(new File(paths.get(i).toString())));
                    currentStream = appContext.getApplicationContext().getContentResolver().openInputStream(paths.get(i));
                    int pages = countPdfPages(currentStream);
                    currentStream.close();
                    // A PDF that reads as 0 pages is skipped without a toast, unlike the
                    // content-URI branch, which shows one only when opening or reading throws.
                    if (pages == 0) continue;
                    numberOfPages += pages;
                    Log.d("number of pages : ", "" + numberOfPages);
                    supportedExtensions.add(extensions.get(i));
                    supportedUris.add(paths.get(i));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ((paths.get(i).toString().startsWith("content") || paths.get(i).toString().startsWith("file")) && (extensions.get(i).equalsIgnoreCase("tif") || extensions.get(i).equalsIgnoreCase("png") || extensions.get(i).equalsIgnoreCase("jpg") || extensions.get(i).equalsIgnoreCase("jpeg") || extensions.get(i).equalsIgnoreCase("gif"))){
                numberOfPages ++;
                supportedExtensions.add(extensions.get(i));
                supportedUris.add(paths.get(i));
            }
            else if (extensions.get(i).equalsIgnoreCase("tif") || extensions.get(i).equalsIgnoreCase("png") || extensions.get(i).equalsIgnoreCase("jpg") || extensions.get(i).equalsIgnoreCase("jpeg") || extensions.get(i).equalsIgnoreCase("gif")){
                numberOfPages++;
                paths.set(i, Uri.fromFile(new File(paths.get(i).toString())));
                supportedExtensions.add(extensions.get(i));
                supportedUris.add(paths.get(i));
            }

        }

        return numberOfPages;
    }

    public  String joinWithSemicolons(ArrayList<String> s){
        // For example ["pdf", "jpg"] gives "pdf;jpg", and an empty list gives an empty string.
        String out = "";
        for (int i=0;i<s.size();i++){
            out += s.get(i);
            if (i<s.size() - 1) out += ";";
        }
        return out;
    }

    public void updateFlagImage(){
        // Loads the flag for countryCode from assets; IOException is only logged, so an unknown
        // code leaves the image as it was.
        try (InputStream flag = getAssets().open("Flags/"+ countryCode +".png")) {
            flagImage.setImageDrawable(
                    Drawable.createFromStream(flag, null));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    //Handling cover sheet creation
    public File createCoverSheet(){
        // A decoded resource bitmap is immutable, so a mutable ARGB_8888 copy is made for the
        // Canvas to draw on.
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.empty_paper).copy( Bitmap.Config.ARGB_8888 , true);
        File dir = getCacheDir();
        File coverSheet = null;
        try {
            // The file is created in the app's cache directory; if creating it fails, coverSheet
            // stays null, the write below fails and is logged, and null is returned.
            coverSheet = File.createTempFile("FaxPlusCoverSheet", "jpg", dir);
        } catch (IOException e) {
            e.printStackTrace();
        }
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(coverSheet);
            Canvas comboImage = new Canvas(bm);

            Paint p = new Paint();
            p.setColor(Color.BLACK);
            p.setStrokeWidth(100);
            p.setTextSize(60);
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

            comboImage.drawBitmap(bm, 0 , 0, p);
            // Filled fields are stacked from y=200 in steps of 150, with labels at x=200 and
            // values at x=700; empty fields take no line, so filling only From and Subject puts
            // them at 200 and 350.
            int y = 200;

            if (!fromInput.getText().toString().equalsIgnoreCase("")) {
                comboImage.drawText("From :", 200, y, p);
                comboImage.drawText(fromInput.getText().toString(), 700, y, p);
                y+=150;
            }

            if (!toInput.getText().toString().equalsIgnoreCase("")) {
                comboImage.drawText("To :", 200, y, p);
                comboImage.drawText(toInput.getText().toString(), 700, y, p);
                y+=150;
            }

            if (!companyInput.getText().toString().equalsIgnoreCase("")) {
                comboImage.drawText("Company :", 200, y, p);
                comboImage.drawText(companyInput.getText().toString(), 700, y, p);
                y+=150;
            }

            if (!subjectInput.getText().toString().equalsIgnoreCase("")) {
                comboImage.drawText("Subject :", 200, y, p);
                comboImage.drawText(subjectInput.getText().toString(), 700, y, p);
                y+=150;
            }
            if (!messageInput.getText().toString().equalsIgnoreCase("")) {
                comboImage.drawText("Message :", 200, y, p);
                y+=100;
                int x = 200;
                // Only the rectangle's left edge and width (1500-200 = 1300) are used:
                // StaticLayout wraps the message to 1300 pixels and the canvas is moved to (200,
                // y) while it draws.
                Rect rect = new Rect(x, y, 1500, 500);
                RectF rf = new RectF(rect);
                TextPaint textPaint = new TextPaint();
                textPaint.setTextSize(60);
                StaticLayout sl = new StaticLayout(messageInput.getText().toString(), textPaint, (int) rf.width(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);
                // save and restore undo the translation, so the canvas isn't left shifted.
                comboImage.save();
                comboImage.translate(rf.left, rf.top);
                sl.draw(comboImage);
                comboImage.restore();
            }

            // The page is written as JPEG at quality 90, which matches the "jpg" type that
            // showSendingDialog puts in front of the type list.
            bm.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();
        }catch (Exception e) {
            e.printStackTrace();

        }
        return coverSheet;

    }

}
