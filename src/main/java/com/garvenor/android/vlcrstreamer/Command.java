/*
 * Checks Wi‑Fi connectivity and sends digest-authenticated HTTP GET requests, returning the
 * outcome as a CommandResult. SendCommandWithAuth first calls IsWiFiConnected, which on a device
 * also stores the Wi‑Fi IPv4 address in Prefsx. It then loads the password for the given key with
 * GetPassword and hashes it with md5 for an OkHttp Authenticator. A previous ETag, when given, is
 * sent as If-None-Match on the first request and on the authenticated retry, so the server can
 * answer 304. A 200 body is either returned as a string or streamed to a file.
 */
package com.garvenor.android.vlcrstreamer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.garvenor.android.vlcrstreamer.utils.Prefsx;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UnknownFormatConversionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Authenticator;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;
import org.json.JSONException;
import org.json.JSONObject;

public class Command {

    // Check the state of wifi
    static boolean IsWiFiConnected(Context parentCtx, boolean extra_debug_log) {
        // On an emulator, detected by product name, only a connected mobile network counts as
        // connected, and the Wi‑Fi checks below are skipped.
        if ("google_sdk".equals(Build.PRODUCT) || "sdk".equals(Build.PRODUCT)) {
            if (extra_debug_log) Log.i("*** streamer ***", "dbg: #$#$#$ running on simulator... #$#$#$");
            ConnectivityManager connManager = (ConnectivityManager) parentCtx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager != null) {
                NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (mobile != null) {
                    if (mobile.getState() == NetworkInfo.State.CONNECTED) {
                        if (extra_debug_log)
                            Log.i("*** streamer ***", "dbg: #$#$#$ running on simulator-OK #$#$#$");
                        return true;
                    }
                }
            }
            if (extra_debug_log) Log.i("*** streamer ***", "dbg: #$#$#$ running on simulator-Err #$#$#$");
            return false;
        } else {
            if (extra_debug_log) Log.i("*** streamer ***", "dbg: #$#$#$ running on device... #$#$#$");
            WifiManager wifiManager = (WifiManager) parentCtx.getSystemService(Context.WIFI_SERVICE);
            // Each Wi‑Fi check below returns false as soon as it fails: radio disabled, no
            // connection info, network not connected, or empty SSID.
            if (!wifiManager.isWifiEnabled()) {
                if (extra_debug_log) Log.i("*** streamer ***", "dbg: #$#$#$ WiFi not enabled #$#$#$");
                return false;
            }
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null) {
                if (extra_debug_log) Log.i("*** streamer ***", "dbg: #$#$#$ WiFi not on #$#$#$");
                return false;
            }
            ConnectivityManager connManager = (ConnectivityManager) parentCtx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if ((mWifi != null) && mWifi.isConnected()) {
                String ssid = wifiInfo.getSSID();
                if ((ssid != null) && (ssid.length() > 0)) {
                    int ip = wifiInfo.getIpAddress();
                    // getIpAddress packs the first octet in the low byte, so the bytes are read
                    // from low to high; for example 0x0A01A8C0 formats as 192.168.1.10.
                    String address = String.format("%d.%d.%d.%d",
                            (ip & 0xff), (ip >>> 8 & 0xff), (ip >>> 16 & 0xff), (ip >>> 24 & 0xff));
                    // The stored address is refreshed each time this method returns true on a
                    // device.
                    Prefsx pp = new Prefsx(parentCtx);
                    pp.setWifiIp(address);

                    if (extra_debug_log) Log.i("*** streamer ***", String.format("dbg: #$#$#$ WiFi connected (%s) !!! #$#$#$", address));
                    return true;
                }
                if (extra_debug_log) Log.i("*** streamer ***", "dbg: #$#$#$ WiFi not on(1) #$#$#$");

                return false;
            }
            if (extra_debug_log) Log.i("*** streamer ***", "dbg: #$#$#$ WiFi not connected #$#$#$");
            return false;
        }
    }



    /**
     * Returns null when Wi‑Fi is down, or when the status is anything other than 200 or a 304
     * after an ETag was sent; 401 and 404 are the exception and return a result if
     * showAuthorizationError is set. Otherwise the result carries the status, and on 200 it also
     * carries the ETag and either the body text (filename null) or the filename written.
     */
    public static CommandResult SendCommandWithAuth(Context parentCtx, final String url, final String passvar,
                                                    final String filename, boolean showAuthorizationError, AtomicBoolean progressBox, String prev_hd_etag) {
        Response response2;
        InputStream is;
        // reads input in chunks of 20 KB
        BufferedInputStream bufInput;
        FileOutputStream fos;

        CommandResult result = new CommandResult();
        // Tells the caller a request is under way; the error returns below reset it to false.
        progressBox.set(true);

        if (!IsWiFiConnected(parentCtx, false)) {
            progressBox.set(false);
            return null;
        }

        // Looked up once, before the authenticator is built, because the authenticator captures it
        // in its credentials.
        String password = GetPassword(parentCtx, passvar);

        // Answers the digest challenge once, repeating the If-None-Match header if one was sent
        Authenticator authenticator = new Authenticator()
        {
            private final DigestScheme digestScheme = new DigestScheme();
            // The digest password is the lowercase hex MD5 of the stored password, not the
            // password itself, under a fixed user name.
            private final Credentials credentials = new UsernamePasswordCredentials("user", md5(password));
            @Override public okhttp3.Request authenticate(final Route route, final Response response)
            {
                try
                {
                    // A request that already carries Authorization has failed the digest once.
                    // Returning null stops OkHttp from retrying and hands the 401 back as the
                    // response.
                    if (response.request().headers("Authorization").size() > 0)
                    {
                        return null; // Give up, we've already attempted to authenticate.
                    }
                    digestScheme.processChallenge(new BasicHeader("WWW-Authenticate", response.header("WWW-Authenticate")));

                    String ss = response.request().url().toString();
                    ss = ss.replace(response.request().url().scheme() + "://" + response.request().url().uri().getAuthority(), "");
                    BasicHttpRequest bhr = new BasicHttpRequest(response.request().method(), ss);

                    String cred = digestScheme.authenticate(credentials, bhr).getValue();
                    // Uses the same rule as the initial request: If-None-Match is set only for a
                    // non-empty previous ETag.
                    if ((prev_hd_etag == null) || (prev_hd_etag.length() <= 0) )
                        return response.request().newBuilder().header("Authorization", cred).build();
                    else
                        return response.request().newBuilder().header("Authorization", cred).
                                header("If-None-Match", prev_hd_etag).build();
                }
                catch (Exception e) {
                    // Any failure while parsing the challenge or signing ends authentication, and
                    // the 401 response becomes the call result.
                    return null;
                }
            }
        };


        // Connect, read and write each wait at most 10 seconds, so a silent server ends in an
        // IOException instead of blocking.
        OkHttpClient client = new OkHttpClient()
                .newBuilder()
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.SECONDS)
                .authenticator(authenticator)
                .build();


        okhttp3.Request request;
        if ((prev_hd_etag == null) || (prev_hd_etag.length() <= 0) )
            request = new okhttp3.Request.Builder()
                .url(url)
                .build();
        else
        request = new okhttp3.Request.Builder()
                .url(url)
                .header("If-None-Match", prev_hd_etag)
                .build();

        try {
            // execute runs synchronously, including any authenticator retry, so this method must
            // not be called on the main thread.
            response2 = client.newCall(request).execute();
        }
        catch (IOException e)
        {
            progressBox.set(false);
            result.error = CommandResult.ERROR_IOEXCEPTION;
            return result;
        }
        catch (UnknownFormatConversionException e)
        {
            Log.d("*** streamer ***", String.format("dbg: UnknownFormatConversionException %s", e.getMessage()));
            progressBox.set(false);
            result.error = CommandResult.ERROR_IOEXCEPTION;
            return result;
        }

        int code = response2.code();
        result.HttpCode = code;

        // A 304 counts as not modified only when an ETag was sent. The result then has no ETag or
        // body, and the caller keeps its own copy and tag.
        if ((code == HttpURLConnection.HTTP_NOT_MODIFIED) && (prev_hd_etag != null))
        {
            // file not modified
            // keep current etag since it already the same
            response2.close();
        }
        else
        if (code == HttpURLConnection.HTTP_OK) {
           // The caller passes this ETag back as prev_hd_etag on the next request; it is null when
           // the header is absent.
           result.etag = response2.header("ETag");

            // Without a filename the whole body is read into memory as a string; with a filename
            // it is streamed to disk.
            if (filename == null) {
                try {
                    result.response = response2.body().string();
                }
                catch (IOException e)
                {
                    Log.d("*** streamer ***", String.format("dbg: IOException %s", e.getMessage()));
                    progressBox.set(false);
                    result.error = CommandResult.ERROR_IOEXCEPTION;
                    return result;
                }


            }
            else {

                try {
                    is = response2.body().byteStream();
                }
                catch(Exception e)
                {
                    return result;
                }

                bufInput = new BufferedInputStream(is, 20000);
                try {
                    fos = new FileOutputStream(filename);
                } catch (FileNotFoundException e) {
                    Log.d("*** streamer ***", String.format("dbg: exception %s (%s)", e.getMessage(), e.getClass().toString()));
                    response2.close();
                    progressBox.set(false);
                    result.error = CommandResult.ERROR_FILENOTCREATED;
                    return result;
                }

                // The body is copied in reads of up to 20000 bytes until read returns -1; for
                // example, a 45000-byte file may take reads of 20000, 20000 and 5000.
                byte[] data = new byte[20000];//20KB
                int current = 0;
                try {
                    while ((current = bufInput.read(data)) != -1) {
                        fos.write(data, 0, current);
                    }
                    fos.flush();
                    fos.close();
                    // Closing the buffered stream also closes the response body stream beneath it.
                    bufInput.close();
                }
                catch (IOException e)
                {
                    Log.d("*** streamer ***", String.format("dbg: IOException %s", e.getMessage()));
                    try {
                        fos.close();
                    } catch (IOException ignored) {
                    }
                    response2.close();
                    progressBox.set(false);
                    result.error = CommandResult.ERROR_IOEXCEPTION;
                    return result;
                }
                // On success, the response field holds the path that was written, not the content.
                result.response = filename;
            }
        }
        else
        {
            Log.d("*** streamer ***", String.format("dbg: %d", code));
            response2.close();
            progressBox.set(false);
            // Only a 401 or 404 with showAuthorizationError set reaches the shared return; every
            // other status returns null.
            if (((code == HttpURLConnection.HTTP_UNAUTHORIZED) && (showAuthorizationError)) ||
                    ((code == HttpURLConnection.HTTP_NOT_FOUND) && (showAuthorizationError)) ) {
                // return the result so the caller can report the error
            }
            else return null;


        }
        return result;
    }

    /**
     * Reads the passwords preference as a JSON object keyed by passvar. If the preference is unset
     * or malformed, or the key is missing, a JSONException is raised and an empty password is
     * returned.
     */
    static String GetPassword(Context parentCtx, String passvar)
    {
        String passwordmap = Prefs.getStringPref(parentCtx,"passwords", "");
        JSONObject jObject = null;
        try {
            jObject = new JSONObject(passwordmap);
            return(jObject.getString(passvar));
        } catch (JSONException e) {
            return("");
        }
    }

    /**
     * Hex-encodes the MD5 digest as 32 lowercase characters, two per byte, high nibble first. For
     * example, byte 0xAF becomes af, and masking with 0xf0 keeps negative bytes in range. Returns
     * null if MD5 is unavailable.
     */
    private static String md5(String another_string)
    {
        String ret;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(another_string.getBytes());
            byte[] bytes = md.digest();
            StringBuilder sb = new StringBuilder(bytes.length << 1);
            for (int i = 0; i < bytes.length; i++) {
                sb.append(Character.forDigit((bytes[i] & 0xf0) >> 4, 16));
                sb.append(Character.forDigit((bytes[i] & 0x0f), 16));
            }

            ret = sb.toString();
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            ret = null;
        }
        return(ret);
    }


}
