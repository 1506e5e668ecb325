/*
 * Maps the platform set on the OLAuthenticationManager singleton to the addresses and cookie
 * settings the managers use. These are the secure and implicit USSO base URIs, the OTP base URI,
 * and the name, path and domain of the wassup cookie. Each lookup reads the platform again through
 * getCurrentPlatform, so results follow the singleton's current setting. Platforms not listed in a
 * switch fall to its default.
 */
package com.orange.authentication.manager;

public final class UssoPlatform {
    /**
     * Static lookups only; instances cannot be created.
     */
    private UssoPlatform() {
    }

    public static String getUssoUri() {
        String result;
        // A switch on a null enum throws NullPointerException. Calling this before the singleton
        // exists therefore fails instead of returning the default.
        switch (getCurrentPlatform()) {
            case PROD_COM_PLATFORM:
                result = "https://sso.portal-global.example/";
                break;
            case PREPROD_OFR_PLATFORM:
                result = "https://tb1n.portal-local.example/";
                break;
            case PREPROD_COM_PLATFORM:
                result = "https://tb1n.portal-global.example/";
                break;
            case INTEG_OFR_PLATFORM:
                result = "https://ssl-tb2n1.portal-local.example/";
                break;
            case INTEG_COM_PLATFORM:
                result = "https://ssl-tb2n1.portal-global.example/";
                break;
            case PROD_FREE_OFR_PLATFORM:
                result = "https://sso-f.portal-local.example/";
                break;
            default:
                // Any platform type not listed above gets this address.
                result = "https://sso.portal-local.example/";
                break;
        }
        return result;
    }

    static String getUssoImplicitUri() {
        String result;
        // These are the same hosts as getUssoUri but over http. The two integration platforms also
        // drop the ssl- prefix.
        switch (getCurrentPlatform()) {
            case PROD_COM_PLATFORM:
                result = "http://sso.portal-global.example/";
                break;
            case PREPROD_OFR_PLATFORM:
                result = "http://tb1n.portal-local.example/";
                break;
            case PREPROD_COM_PLATFORM:
                result = "http://tb1n.portal-global.example/";
                break;
            case INTEG_OFR_PLATFORM:
                result = "http://tb2n1.portal-local.example/";
                break;
            case INTEG_COM_PLATFORM:
                result = "http://tb2n1.portal-global.example/";
                break;
            case PROD_FREE_OFR_PLATFORM:
                result = "http://sso-f.portal-local.example/";
                break;
            default:
                result = "http://sso.portal-local.example/";
                break;
        }
        return result;
    }

    static String getOtpUri() {
        String result;
        // Preprod and integration each use one OTP host for both platform families. Every
        // production platform, PROD_COM included, falls to the default.
        switch (getCurrentPlatform()) {
            case PREPROD_OFR_PLATFORM:
                result = "https://eui-rec.portal-local.example/";
                break;
            case PREPROD_COM_PLATFORM:
                result = "https://eui-rec.portal-local.example/";
                break;
            case INTEG_OFR_PLATFORM:
                result = "https://eui-natnext.portal-local.example/";
                break;
            case INTEG_COM_PLATFORM:
                result = "https://eui-natnext.portal-local.example/";
                break;
            default:
                result = "https://eui.portal-local.example/";
                break;
        }
        return result;
    }

    public static String getWassupCookieName() {
        return "wassup";
    }

    static String getWassupCookiePath() {
        return "/";
    }

    static String getWassupCookieDomain() {
        String result;
        // The three COM platforms share one cookie domain and every other platform uses the
        // second. The leading dot lets the cookie cover subdomains.
        switch (getCurrentPlatform()) {
            case PROD_COM_PLATFORM:
            case PREPROD_COM_PLATFORM:
            case INTEG_COM_PLATFORM:
                result = ".portal-global.example";
                break;
            default:
                result = ".portal-local.example";
                break;
        }
        return result;
    }

    static OLUssoPlatformType getCurrentPlatform() {
        // Returns null when the singleton has not been created. The switches above then throw,
        // while the != checks in the box-IP manager treat null as non-production.
        return OLAuthenticationManager.getInstance() != null ? OLAuthenticationManager.getInstance().getPlatform() : null;
    }
}
