package com.orange.authentication.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Checks the Wi-Fi state and turns a host name into the int address form that requestRouteToHost
 * takes.
 */
class HipriManager {

	/** HIPRI usage is disabled */
	private static final boolean DISABLE_HIPRI = true; 
	
	/** Maximum number of attempts to activate HIPRI connection */
	static final int HIPRI_ACTIVATION_MAX_ATTEMPTS = 30; 
	/** The delay in ms between attempts to activate HIPRI connection */
	static final long  HIPRI_ACTIVATION_CHECK_DELAY = 1000;
	
	static final String HIPRI_ACTIVATION_COMMAND="enableHIPRI";

    private final ConnectivityManager mConnectivityManager;


    HipriManager(Context context) {
    	mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
    }
    
    public boolean isWifiConnected() {
    	NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(
                ConnectivityManager.TYPE_WIFI);
        // getNetworkInfo gives null on devices without that network type; that counts as not
        // connected.
        if (networkInfo != null) {
        	// A connection still being set up already counts as connected.
        	return networkInfo.isConnectedOrConnecting(); 
        }
        return false; 
    }

    /**
     * Checks the wifi state; as HIPRI usage is disabled, the connection is
     * never routed through HIPRI and false is always returned.
     */
    boolean useHipriIfRequired(String url) {
    	if (isWifiConnected()) {
    		return false;
    	}
    	return false;
    }

    private boolean routeServerAddressThroughHipri(String host) {
		if(host!=null) {
		    int hostAddress = lookupHost(host);
		    // -1 marks a failed lookup, and then no route is requested.
		    if (hostAddress != -1) {
		        return mConnectivityManager.requestRouteToHost(
	                    ConnectivityManager.TYPE_MOBILE_HIPRI, hostAddress);
		    }
		}
        return false;
    }

    /**
     * Returns -1 when the name cannot be resolved.
     */
    static int lookupHost(String hostname) {
        InetAddress inetAddress = null;
        try {
            inetAddress = InetAddress.getByName(hostname);
        } catch (UnknownHostException e) {
            return -1;
        }
        byte[] addrBytes;
        addrBytes = inetAddress.getAddress();
        return ((addrBytes[3] & 0xff) << 24)
                | ((addrBytes[2] & 0xff) << 16)
                | ((addrBytes[1] & 0xff) << 8)
                |  (addrBytes[0] & 0xff);
    }
}
