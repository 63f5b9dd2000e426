package com.galmetor.android.fax;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Builds the X-WSSE UsernameToken value. passwordDigest is Base64(SHA-1(password)), as
 * FaxHelper.buildWsseHeader hands it over. Each header gets a fresh nonce and creation time.
 */
public class WsseToken {

    private String userName;
    private String passwordDigest;

    public WsseToken(String userName, String passwordDigest) {
        this.userName = userName;
        this.passwordDigest = passwordDigest;
    }

    public String getHeader() {
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String created = format.format(new Date());

        String digest = null;
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(nonce);
            sha1.update(created.getBytes("UTF-8"));
            sha1.update(passwordDigest.getBytes("UTF-8"));
            digest = Base64.encodeToString(sha1.digest(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "UsernameToken Username=\"" + userName + "\", PasswordDigest=\"" + digest
                + "\", Nonce=\"" + Base64.encodeToString(nonce, Base64.NO_WRAP)
                + "\", Created=\"" + created + "\"";
    }
}
