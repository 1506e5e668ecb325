/*
 * Holds one signed-in user's profile data together with the parts of the authentication cookie,
 * stored as plain fields so the cookie can be rebuilt later. The identity type is kept as an int
 * code (0 to 3) and converted to and from OLUssoIdentityType by the getter and the enum setter.
 * Equality and hashing rest on the user id, with a type-compatibility rule, so list lookups and
 * removals in OLAuthenticationManager match entries through it. Validity follows the cookie expiry
 * date, and setting a tag pushes the whole identity back to the running manager through
 * OLAuthenticationManager.updateIdentity.
 */
package com.orange.authentication.manager;

import android.text.TextUtils;

import com.orange.authentication.tools.ByteTools;
import com.orange.authentication.tools.Parameters;

import java.util.Date;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * 
 * 
 * <p>
 * The overall data handled in an Usso Cookie identity: user's personal information, and cookie.
 * </p>
 * 
 */
public class OLUssoCookieIdentity extends OLAuthenticationIdentity {

    // User personal data concerning user name and mail address:
    private String mDisplayName;
    private String mFirstName;
    private String mLastName;
    private String mEmail;
    private String mMsisdn;
    private String mUserId;

    // User personal data concerning user "number"
    private int mUserIdentityType;
    private String mUserHierarchicalLevel;
    private String mWrt;
    private String mAol;
    private String mWct;

    // User personal data concerning user's context
    private String mMco;
    private String mLang;

    // Cookie data:
    private String mCookieName;
    /**
     * The cookie is split into these fields so getCookie can build a fresh BasicClientCookie on
     * every call.
     */
    private String mCookieValue;

    private String mCookieDomain;
    private String mCookiePath;
    private boolean mCookieSecure;
    private Date mCookieExpiryDate;

    // Identity types:
    private final static int TYPE_NSRU = 0;
    private final static int TYPE_INTERNET = 1;
    private final static int TYPE_MOBILE = 2;
    private final static int TYPE_MERGED = 3;

    // uidpm
    private String mUidpm;

    // Convergence status
    private OLUssoConvergenceStatusState mUserConvergenceStatus;

    // Usso origin
    private OLIdentityOrigin mOrigin;

    // User given Login
    private String mUserGivenLogin;

    // UserCommercialSegment
    private String mUserCommercialSegment;

    // productSubscribtion
    private int mProductsSubscribtion;

    // String tag
    private String mTag;

    /**
     * Stays null until the first addExtraWassupField call; readers must handle null.
     */
    private Parameters mExtraFields;

    @Override
    public int hashCode() {
        // Uses only the user id, which equals also requires to match, so equal identities always
        // share a hash code.
        return mUserId.hashCode();
    }

    @Override
    public boolean equals(final Object other) {
        boolean result = false;
        if (other instanceof OLUssoCookieIdentity) {
            final OLUssoCookieIdentity theOther = (OLUssoCookieIdentity) other;
            // User ids must match, and the types must be equal, or the other side Merged, or share
            // a bit in their codes. Example: Internet (1) against Merged (3) gives 1 & 3 = 1, so
            // they are equal; Internet (1) against Mobile (2) gives 1 & 2 = 0, so they are not;
            // NSRU (0) shares no bit with anything, so it only matches NSRU or an other side that
            // is Merged. ArrayList.remove calls equals on the identity passed in, so
            // forceDeleteIdentity removes the first stored entry that passes this test.
            result = mUserId.equals(theOther.mUserId)
                    && (mUserIdentityType == theOther.mUserIdentityType
                    || theOther.mUserIdentityType == TYPE_MERGED
                    || (mUserIdentityType & theOther.mUserIdentityType) != 0);
        }
        return result;
    }

    /**
     * Unique Identifier for Orange customers.
     * 
     * @return the userId
     */
    public String getUserId() {
        return mUserId;
    }

    void setUserId(final String userId) {
        this.mUserId = userId;
    }

    /**
     * @return the display name
     */
    public String getDisplayName() {
        return mDisplayName;
    }

    void setDisplayName(final String displayName) {
        this.mDisplayName = displayName;
    }

    /**
     * @return the first name
     */
    public String getFirstName() {
        return mFirstName;
    }

    void setFirstName(final String firstName) {
        this.mFirstName = firstName;
    }

    /**
     * @return the last name
     */
    public String getLastName() {
        return mLastName;
    }

    void setLastName(final String lastName) {
        this.mLastName = lastName;
    }

    /**
     * @return the email
     */
    public String getEmail() {
        return mEmail;
    }

    void setEmail(final String email) {
        this.mEmail = email;
    }

    /**
     * @return the MSISDN
     */
    public String getMsisdn() {
        return mMsisdn;
    }

    void setMsisdn(final String msisdn) {
        this.mMsisdn = msisdn;
    }

    /**
     * Returns the type of identity: NSRU, Internet, Mobile, Merged, or unknown.
     * 
     * @return the type of identity
     */
    public OLUssoIdentityType getUserIdentityType() {
        final OLUssoIdentityType result;
        switch (mUserIdentityType) {
            case TYPE_NSRU:
                result = OLUssoIdentityType.NSRU;
                break;
            case TYPE_INTERNET:
                result = OLUssoIdentityType.INTERNET;
                break;
            case TYPE_MOBILE:
                result = OLUssoIdentityType.MOBILE;
                break;
            case TYPE_MERGED:
                result = OLUssoIdentityType.MERGED;
                break;
            default:
                result = OLUssoIdentityType.UNKNOWN_USER_TYPE;
                break;
        }
        return result;
    }

    /**
     * NSRU user identity type
     * 
     * @return common type identity
     */
    public boolean isNSRU() {
        return mUserIdentityType == TYPE_NSRU;
    }

    /**
     * Mobile user identity type
     * 
     * @return type identity
     */
    public boolean isMobile() {
        return mUserIdentityType == TYPE_MOBILE;
    }

    /**
     * Internet user identity type
     * 
     * @return type identity
     */
    public boolean isInternet() {
        return mUserIdentityType == TYPE_INTERNET;
    }

    /**
     * Merged user identity type
     * 
     * @return merger identity
     */
    public boolean isMerged() {
        return mUserIdentityType == TYPE_MERGED;
    }

    @Override
    boolean isInitialized() {
        // All three checks are needed: setCookie(null) clears only the name, so the identity
        // becomes uninitialized even though the other cookie fields keep their old values.
        return mCookieName != null && !TextUtils.isEmpty(mUserId)
                && getUserIdentityType() != OLUssoIdentityType.UNKNOWN_USER_TYPE;
    }

    /**
     * @return the cookie from which this identity has been built, or null when the cookie is not
     *         being kept
     */
    public Cookie getCookie() {
        BasicClientCookie cookie = null;

        // The name is the only presence flag; after setCookie(null) this returns null even though
        // value, domain and expiry are still stored.
        if (mCookieName != null) {
            cookie = new BasicClientCookie(mCookieName, mCookieValue);
            cookie.setDomain(mCookieDomain);
            cookie.setPath(mCookiePath);
            cookie.setSecure(mCookieSecure);
            cookie.setExpiryDate(mCookieExpiryDate);

        }
        return cookie;
    }

    void setCookie(Cookie cookie) {
        if (cookie == null) {
            // Only the name is cleared; getCookie and isInitialized both test it, so leaving the
            // other fields in place is enough to make the identity read as having no cookie.
            mCookieName = null; // Force identity status to "not initialized"
        } else {
            mCookieName = cookie.getName();
            mCookieValue = cookie.getValue();
            mCookieDomain = cookie.getDomain();
            mCookiePath = cookie.getPath();
            mCookieSecure = cookie.isSecure();
            mCookieExpiryDate = cookie.getExpiryDate();
            // Runs only once all cookie fields are copied, after the expiry date that getValidity
            // reads has been stored.
            setValid();
        }
    }

    @Override
    protected boolean getValidity() {
        // A cookie with no expiry date counts as valid forever; otherwise it is valid only while
        // the expiry is still later than the current time.
        return mCookieExpiryDate == null ? true : mCookieExpiryDate.after(new Date());
    }

    void setUserIdentityType(final int userIdentityType) {
        // Stores the code unchecked; a value outside 0 to 3 makes getUserIdentityType return
        // UNKNOWN_USER_TYPE and isInitialized return false.
        this.mUserIdentityType = userIdentityType;
    }

    void setUserIdentityType(final OLUssoIdentityType userIdentityType) {
        switch (userIdentityType) {
            case NSRU:
                mUserIdentityType = TYPE_NSRU;
                break;
            case INTERNET:
                mUserIdentityType = TYPE_INTERNET;
                break;
            case MOBILE:
                mUserIdentityType = TYPE_MOBILE;
                break;
            case MERGED:
                mUserIdentityType = TYPE_MERGED;
                break;
            default:
                // -1 matches no case in getUserIdentityType, so an UNKNOWN type round-trips as
                // UNKNOWN.
                mUserIdentityType = -1;
                break;
        }
    }

    /**
     * @return customer hierarchical level
     */
    public String getUserHierarchicalLevel() {
        return mUserHierarchicalLevel;
    }

    void setUserHierarchicalLevel(final String userHierarchicalLevel) {
        this.mUserHierarchicalLevel = userHierarchicalLevel;
    }

    /**
     * @return the mco
     */
    public String getMco() {
        return mMco;
    }

    void setMco(final String mco) {
        this.mMco = mco;
    }

    /**
     * @return the userLanguage
     */
    public String getUserLanguage() {
        return mLang;
    }

    void setUserLanguage(final String userLanguage) {
        this.mLang = userLanguage;
    }

    void setUidpm(String uidpm) {
        this.mUidpm = uidpm;
    }

    OLUssoConvergenceStatusState getConvergenceStatus() {
        return mUserConvergenceStatus;
    }

    void setConvergenceStatus(String convergenceStatus) {
        // Enum.valueOf needs the exact constant name: an unknown name throws
        // IllegalArgumentException and null throws NullPointerException.
        setConvergenceStatus(OLUssoConvergenceStatusState.valueOf(convergenceStatus));
    }

    void setConvergenceStatus(OLUssoConvergenceStatusState UserConvergenceStatus) {
        this.mUserConvergenceStatus = UserConvergenceStatus;
    }

    public int getProductsSubscription() {
        return mProductsSubscribtion;
    }

    void setProductsSubscription(String productsSubscribtion) {
        // Integer.parseInt throws NumberFormatException for null or non-numeric text, leaving the
        // previous value in place.
        setProductsSubscribtion(Integer.parseInt(productsSubscribtion));
    }

    void setProductsSubscribtion(int productsSubscribtion) {
        this.mProductsSubscribtion = productsSubscribtion;
    }

    /**
     * Deduced commercial segment
     * 
     * @return the commercial segment
     */
    public String getCommercialSegment() {
        return mUserCommercialSegment;
    }

    void setCommercialSegment(String mUserCommercialSegment) {
        this.mUserCommercialSegment = mUserCommercialSegment;
    }

    String getUidpm() {
        return mUidpm;
    }

    public OLIdentityOrigin getOrigin() {
        return mOrigin;
    }

    void setOrigin(final OLIdentityOrigin origin) {
        this.mOrigin = origin;
    }

    void setUserGivenLogin(String userGivenLogin) {
        this.mUserGivenLogin = userGivenLogin;
    }

    /**
     * The login given by the user
     * 
     * @return the userGivenLogin
     */
    public String getUserGivenLogin() {
        return mUserGivenLogin;
    }

    /**
     * You can tag user identity with string information, e.g. an alias, to make an identity
     * selection before connection by the user. The stored identity is updated.
     * 
     * @param tag the tag to set
     */
    public void setTag(String tag) {
        // The public overload always persists the change; the package overload lets code that is
        // already building or saving an identity set the tag without writing it back.
        setTag(tag, true);
    }

    void setTag(String tag, boolean updateLocalIdentity) {
        this.mTag = tag;
        if (updateLocalIdentity) {
            // updateIdentity returns false when no manager is initialized; the tag is still
            // changed in memory but nothing is saved, and the return value is ignored here.
            OLAuthenticationManager.getInstance().updateIdentity(this);
        }
    }

    /**
     * @see #setTag(String)
     * @return tag information about the user identity
     */
    public String getTag() {
        return mTag;
    }

    /**
     * Wassup cookie value, as received.
     * 
     * @return the cookie value
     */
    public String getWassupCookie() {
        return mCookieValue;
    }

    /**
     * Wassup cookie value, decoded.
     * 
     * @return the decoded cookie
     */
    public String getDecodedWassupCookie() {
        // The decoded text comes from ByteTools.toBytes turned into a String with the platform
        // default charset; null when no cookie value has been stored.
        return mCookieValue != null ? new String(ByteTools.toBytes(mCookieValue)) : null;
    }

    public void addExtraWassupField(String key, String value) {
        if (mExtraFields == null) {
            mExtraFields = new Parameters();
        }
        mExtraFields.put(key, value);
    }

    public String getExtraWassupValue(String key) {
        // Values are cast to String, matching how addExtraWassupField stores them.
        return mExtraFields != null ? (String) mExtraFields.get(key) : null;
    }

    public Parameters getExtraWassupFields() {
        return mExtraFields;
    }

    public void setWrt(String wrt) {
        this.mWrt = wrt;
    }

    public String getWrt() {
        return mWrt;
    }

    public void setAol(String aol) {
        this.mAol = aol;
    }

    public String getAol() {
        return mAol;
    }

    public void setWct(String wct) {
        this.mWct = wct;
    }

    public String getWct() {
        return mWct;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("OLUssoCookieIdentity [mDisplayName=");
        builder.append(mDisplayName);
        builder.append(", mFirstName=");
        builder.append(mFirstName);
        builder.append(", mLastName=");
        builder.append(mLastName);
        builder.append(", mEmail=");
        builder.append(mEmail);
        builder.append(", mMsisdn=");
        builder.append(mMsisdn);
        builder.append(", mUserId=");
        builder.append(mUserId);
        builder.append(", mUserIdentityType=");
        builder.append(mUserIdentityType);
        builder.append(", mUserHierarchicalLevel=");
        builder.append(mUserHierarchicalLevel);
        builder.append(", mMco=");
        builder.append(mMco);
        builder.append(", mLang=");
        builder.append(mLang);
        builder.append(", mCookieName=");
        builder.append(mCookieName);
        builder.append(", mCookieDomain=");
        builder.append(mCookieDomain);
        builder.append(", mCookiePath=");
        builder.append(mCookiePath);
        builder.append(", mCookieSecure=");
        builder.append(mCookieSecure);
        builder.append(", mCookieExpiryDate=");
        builder.append(mCookieExpiryDate);
        builder.append(", mOrigin=");
        builder.append(mOrigin);
        builder.append(", mUserGivenLogin=");
        builder.append(mUserGivenLogin);
        builder.append(", mUserCommercialSegment=");
        builder.append(mUserCommercialSegment);
        builder.append(", mProductsSubscribtion=");
        builder.append(mProductsSubscribtion);
        builder.append(", mTag=");
        builder.append(mTag);
        builder.append(", mWrt=");
        builder.append(mWrt);
        builder.append(", mAol=");
        builder.append(mAol);
        builder.append(", mExtraFields=");
        // Each extra field is printed as key:value followed by a space; a missing or empty map
        // prints "null" in both cases.
        if (mExtraFields != null && mExtraFields.keySet().size() > 0) {
            for (String key : mExtraFields.keySet()) {
                builder.append(key);
                builder.append(":");
                builder.append(mExtraFields.get(key));
                builder.append(" ");
            }
        } else {
            builder.append("null");
        }
        builder.append("]");
        return builder.toString();
    }
}
