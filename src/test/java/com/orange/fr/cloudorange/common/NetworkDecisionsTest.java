/*
 * Checks network decisions against Robolectric's shadow ConnectivityManager and TelephonyManager.
 * It covers the limitation level NetworkLimitationManager picks for each network type and subtype,
 * NetworkHelper's answers with no active network, and the roaming mode RoamingDetector derives. A
 * last test parses two service responses to check error-code mapping. setUp sets the static app
 * context and keeps both shadows, which the tests then drive. connect replaces the active network,
 * so the code under test sees it through the real managers.
 */
package com.orange.fr.cloudorange.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.orange.fr.cloudorange.common.h.exception.MediationException.MediationErrorCode;
import com.orange.fr.cloudorange.common.json.DtoJsonParser;
import com.orange.fr.cloudorange.common.model.ConnectionMedium;
import com.orange.fr.cloudorange.common.model.RoamingType;
import com.orange.fr.cloudorange.common.support.NetworkHelper;
import com.orange.fr.cloudorange.common.support.NetworkLimitationManager;
import com.orange.fr.cloudorange.common.support.NetworkLimitationManager.NetworkType;
import com.orange.fr.cloudorange.common.support.RoamingDetector;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * The transfer limits follow the network the device is on (the level read from the
 * ConnectivityManager), and roaming is told apart as national or international from the SIM and
 * network countries, only on a mobile connection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkDecisionsTest {

    private ShadowConnectivityManager connectivity;
    private ShadowTelephonyManager telephony;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        MyCo.appContext = app;
        // These are shadows of the application's own system services, so changes made through them
        // show up in what those services return.
        connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
    }

    private void connect(int type, int subtype) {
        // The network is marked available, and both its detailed and plain states are CONNECTED.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype,
                true, NetworkInfo.State.CONNECTED));
    }

    private NetworkType limitationOn(int type, int subtype) {
        connect(type, subtype);
        // getLimitation is read only after updateLimitation, which recomputes the level from the
        // network connect just set.
        NetworkLimitationManager.getInstance().updateLimitation();
        return NetworkLimitationManager.getInstance().getLimitation();
    }

    @Test
    public void eachNetworkGetsItsLimitationLevel() {
        // EDGE gives 2G, UMTS gives 3G, HSPAP gives H+ and LTE gives 4G; on Wi-Fi, subtype 0 plays
        // no part.
        assertEquals(NetworkType.Network_2G, limitationOn(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE));
        assertEquals(NetworkType.Network_3G, limitationOn(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS));
        assertEquals(NetworkType.Network_H_PLUS, limitationOn(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPAP));
        assertEquals(NetworkType.Network_4G, limitationOn(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE));
        assertEquals(NetworkType.Network_Wifi, limitationOn(ConnectivityManager.TYPE_WIFI, 0));
    }

    @Test
    public void withoutNetworkNothingIsAvailable() {
        // A null active network stands for no connection at all.
        connectivity.setActiveNetworkInfo(null);

        assertFalse(NetworkHelper.isNetworkAvailable());
        assertEquals(ConnectionMedium.None, NetworkHelper.getConnectionType());
    }

    @Test
    public void roamingIsNationalOrInternationalOnlyOnAMobileNetwork() {
        // A ready SIM with country "fr" sets the home country the network country is compared
        // with.
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        telephony.setSimCountryIso("fr");
        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);

        telephony.setIsNetworkRoaming(false);
        telephony.setNetworkCountryIso("fr");
        // Without the roaming flag the result is None, even though a mobile network is active.
        assertEquals(RoamingType.None, RoamingDetector.getRoamingMode());

        telephony.setIsNetworkRoaming(true);
        // With the roaming flag set and both countries "fr", roaming counts as National.
        assertEquals(RoamingType.National, RoamingDetector.getRoamingMode());

        telephony.setNetworkCountryIso("be");
        // A network country "be" that differs from the SIM's "fr" turns the same roaming into
        // International.
        assertEquals(RoamingType.International, RoamingDetector.getRoamingMode());

        connect(ConnectivityManager.TYPE_WIFI, 0);
        // On Wi-Fi the answer is None even though the roaming flag is still set and the countries
        // differ.
        assertEquals(RoamingType.None, RoamingDetector.getRoamingMode());
    }

    /** A response whose status has no code is an unknown error and leaves later codes, such as 105, mapped to their own type. */
    @Test
    public void aStatusWithoutCodeDoesNotSpoilTheMappingOfLaterCodes() throws Exception {
        // Both calls pass the same operation name and HTTP 200, so only the status in the body
        // differs.
        assertEquals(MediationErrorCode.UNKNOWN_ERROR, DtoJsonParser.parseServiceResponse(
                new JSONObject("{\"status\":{\"message\":\"m\"}}"), "op", 200).getErrorType());
        assertEquals(MediationErrorCode.WASSUP_COOKIE_INVALID, DtoJsonParser.parseServiceResponse(
                new JSONObject("{\"status\":{\"code\":105,\"message\":\"m\"}}"), "op", 200).getErrorType());
    }
}
