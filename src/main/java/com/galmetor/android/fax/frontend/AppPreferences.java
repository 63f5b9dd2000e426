/*
 * Keeps the app's persistent settings in one private SharedPreferences file named
 * "fax_preference". Every instance opens that same file, whatever Context it gets, so all screens
 * share one store. Getters return a fixed default when a key has never been written: 0 for
 * balances, empty strings for the login fields, true for the balance popup and set price strings
 * for the four page bundles. Most setters write with commit(), which is synchronous; the price
 * setters use apply(), which is asynchronous.
 */
package com.galmetor.android.fax.frontend;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class AppPreferences {

	/**
	 * Every instance is opened under the same name in private mode, so any two instances see each
	 * other's writes.
	 */
	SharedPreferences preferences;
    public static String cachedStringOne = "";
    public static String cachedStringTwo = "";

	public AppPreferences(Context context) {
		preferences =  context.getSharedPreferences("fax_preference", Context.MODE_PRIVATE);
	}

    public int getBalance(){
        return  preferences.getInt("balance", 0);
    }

    public void setBalance(int balance){
        Editor editor = preferences.edit();
        editor.putInt("balance", balance);
        // commit() writes to disk before returning and reports success as a boolean, which is
        // ignored here.
        editor.commit();
    }

    public boolean isSyncEnabled(){
        return  preferences.getBoolean("sync_adapter_key", false);
    }

    public void setSyncEnabled(boolean value){
        Editor editor = preferences.edit();
        editor.putBoolean("sync_adapter_key", value);
        editor.commit();
    }

    public void putBoolean(String key,boolean bol){
        Editor editor = preferences.edit();
        editor.putBoolean(key, bol);
        editor.commit();
    }

    /**
     * The caller supplies the default, and it is returned only when the key is absent.
     */
    public boolean getBoolean(String key,boolean value){
        return preferences.getBoolean(key,value);
    }

    /**
     * Behaves exactly like saveString; RegisterationActivity writes "user_mail" through this one
     * and "user_password" through saveString.
     */
    public void putString(String key,String value){
        Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns "" until a login has stored an email, and that value feeds the X-WSSE header in
     * ChangePasswordActivity.
     */
    public String getUserMail(){
        return preferences.getString("user_mail", "");
    }

    public void saveString(String key,String value){
        Editor editor = preferences.edit();
        editor.putString(key,value);
        editor.commit();
    }

    /**
     * This is the plain typed password stored at login, and ChangePasswordActivity compares the
     * "old password" field against it.
     */
    public String getUserPassword(){
        return preferences.getString("user_password","");
    }

    public void putInt(String key,int value){
        Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * RegisterationActivity adds this to getBalance() when registering, then sets both back to 0
     * once registration succeeds.
     */
    public int getBalanceToBeAdded(){
        return preferences.getInt("balance_to_be_added",0);
    }

    public void saveBoolean(String key,boolean value){
        Editor editor = preferences.edit();
        editor.putBoolean(key,value);
        editor.commit();
    }

    public boolean shouldShowBalancePopup(){
        // Defaults to true, so the popup counts as wanted until "adding_balance_popup" is stored
        // as false.
        return preferences.getBoolean("adding_balance_popup",true);
    }

    /**
     * The four price getters feed the labels in BuyPagesDialog, and the defaults show until a
     * price has been stored under these keys.
     */
    public String getProduct1PagePrice(){
        return preferences.getString("PRODUCT_1_PAGE_PRICE","$0.99");
    }

    public String getProduct10PagePrice(){
        return preferences.getString("PRODUCT_10_PAGE_PRICE","$7.99");
    }

    public String getProduct20PagePrice(){
        return preferences.getString("PRODUCT_20_PAGE_PRICE","$12.99");
    }

    public String getProduct50PagePrice(){
        return preferences.getString("PRODUCT_50_PAGE_PRICE","$25.99");
    }

    public void setProduct1PagePrice(String cost){
        // apply() updates the in-memory map at once and writes to disk in the background, so a
        // getter called right after still sees the new price.
        preferences.edit().putString("PRODUCT_1_PAGE_PRICE", cost).apply();
    }

    public void setProduct10PagePrice(String cost){
        preferences.edit().putString("PRODUCT_10_PAGE_PRICE", cost).apply();
    }

    public void setProduct20PagePrice(String cost){
        preferences.edit().putString("PRODUCT_20_PAGE_PRICE", cost).apply();
    }

    public void setProduct50PagePrice(String cost){
        preferences.edit().putString("PRODUCT_50_PAGE_PRICE", cost).apply();
    }
}
