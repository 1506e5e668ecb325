package com.orange.sync.fr.proxy.sms;

import android.os.Build;

import com.orange.sync.fr.conf.SyncConfig;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Wrapper for http request with wassup cookie
 * and other header informations
 *
 */
public final class SmsHttpExecutor {
    private HttpUriRequest request;
    private String wassupCookie;

    /**
     * Constructor
     *
     */
    public SmsHttpExecutor(HttpUriRequest req, String cookie) {
        request = req;
        wassupCookie = cookie;
    }


    /**
     * Execute http query and returns response.
     * Injects cookies and device information at header.
     *
     * @return the HTTP response, or null on failure
     */
    protected final HttpResponse execute() {
        // Create context
        HttpContext httpContext = new BasicHttpContext();
        // A new client and cookie store are made per call, so only the wassup cookie set below is
        // sent. No cookies carry over between requests.
        CookieStore cookieStore = new BasicCookieStore();
        httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

        // Create parameters
        BasicHttpParams httpParams = new BasicHttpParams();
        // Allows 30 seconds to connect and 30 seconds to wait for data. A timeout ends as a null
        // response.
        HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
        HttpConnectionParams.setSoTimeout(httpParams, 30000);

        // Create Http client
        HttpClient httpClient;
        httpClient = new DefaultHttpClient(httpParams);

        // Wassup cookie
        CookieStore cookieStoreReal = (CookieStore) httpContext.getAttribute(ClientContext.COOKIE_STORE);
        BasicClientCookie cookie = new BasicClientCookie("wassup", wassupCookie);
        cookie.setPath("/");
        cookie.setSecure(false);
        cookie.setDomain(".mobilesync.example");
        // The cookie goes only to hosts matching this domain. It is sent over any scheme because
        // it is not marked secure.
        cookieStoreReal.addCookie(cookie);


        HttpResponse mHttpResponse = null;
        // Executing request

        // x-syn-db : brand
        request.addHeader("x-syn-db", Build.BRAND);
        // x-syn-dm : model
        request.addHeader("x-syn-dm", Build.MODEL);
        // x-syn-tc
        // Headers are added to the caller's request object, so executing the same request again
        // repeats them.
        request.addHeader("x-syn-tc", SyncConfig.deviceId);
        // x-syn-ot : OS Type
        request.addHeader("x-syn-ot", SyncConfig.platform);
        // x-syn-ov : OS Version
        request.addHeader("x-syn-ov", Build.VERSION.RELEASE);
        // x-syn-an : Alias Name
        request.addHeader("x-syn-an", SyncConfig.appId);
        // x-syn-av : Alias Version
        request.addHeader("x-syn-av", SyncConfig.appVersion);
        // x-syn-ut : User Type
        request.addHeader("x-syn-ut", SyncConfig.identityType);
        // x-syn-ec : only sent when a server key is set
        if (!SyncConfig.serverKey.isEmpty()) {
            request.addHeader("x-syn-ec", SyncConfig.serverKey);
        }

        try {
            // Protocol and I/O errors are only logged. Callers get null and must check for it.
            mHttpResponse = httpClient.execute(request, httpContext);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mHttpResponse;
    }

}
