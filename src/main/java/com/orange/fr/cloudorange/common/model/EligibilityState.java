/*
 * Classifies a user's cloud-storage eligibility outcome and maps it to screen text. Each constant
 * carries a readable label. isError, isNotEligible and isElected each test a fixed group of
 * constants, and isPendingEligibility covers whatever is neither not eligible nor elected.
 * getDescriptionRes and getAccessRes return Android string resource ids. Both read the shared
 * UserJourneyManager singleton at call time (network offer, init mobile, user status, restriction
 * flag), so the same constant can yield different text as that state changes.
 */
package com.orange.fr.cloudorange.common.model;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.dto.AccountInfo;
import com.orange.fr.cloudorange.common.support.UserJourneyManager;

public enum EligibilityState
{
    ERROR("Error"),
    ERROR_INIT_MOBILE("Error init mobile"),
    FAIL_RULES("Failed"),
    IS_MULTISIM("Is multiSIM"),
    INTERNET_ELECTED("Elected internet"),
    INTERNET_ELIGIBLE("Eligible internet"),
    INTERNET_STOCKAGE_ELIGIBLE("Eligible internet"),
    INTERNET_MOBILE_ELECTED_IMPLICITE("Elected internet mobile implicite"),
    INTERNET_MOBILE_ELECTED_EXPLICITE("Elected internet mobile explicite"),
    INTERNET_MOBILE_ELIGIBLE_STOCKAGE_IMPLICITE("Eligible internet mobile stockage implicite"),
    INTERNET_MOBILE_ELIGIBLE_STOCKAGE_EXPLICITE("Eligible internet mobile stockage explicite"),
    INTERNET_MOBILE_ELIGIBLE_STOCKAGE_WIFI_EXPLICITE("Eligible internet mobile stockage wifi"),
    INTERNET_MOBILE_ELIGIBLE_IMPLICITE("Eligible internet mobile implicite"),
    INTERNET_MOBILE_ELIGIBLE_EXPLICITE("Eligible internet mobile explicite"),
    INTERNET_MOBILE_ELIGIBLE_WIFI("Eligible internet mobile wifi"),
    INTERNET_MOBILE_NOT_ELIGIBLE("Not eligible mobile"),
    MOBILE_ELECTED_IMPLICITE("Elected mobile implicite"),
    MOBILE_ELECTED_EXPLICITE("Elected mobile explicite"),
    END_SUBSCRIBE("End subscribe"),
    MOBILE_ELIGIBLE_IMPLICITE("Eligible mobile implicite"),
    MOBILE_ELIGIBLE_EXPLICITE("Eligible mobile explicite"),
    MOBILE_ELIGIBLE_WIFI("Eligible mobile wifi"),
    MOBILE_ELIGIBLE_STOCKAGE_IMPLICITE("Eligible mobile stockage implicite"),
    MOBILE_ELIGIBLE_STOCKAGE_EXPLICITE("Eligible mobile stockage explicite"),
    MOBILE_ELIGIBLE_STOCKAGE_WIFI_EXPLICITE("Eligible mobile stockage wifi"),
    NOT_ELIGIBLE("Not eligible"),
    NOT_ELIGIBLE_NSRU("Not eligible NSRU"),
    NOT_ELIGIBLE_I_MAIL_ONLY("Not eligible I mail only"),
    MOBILE_NOT_ELIGIBLE("Not eligible mobile"),
    INTERNET_NOT_ELIGIBLE("Not eligible internet account without an existed user space"),
    INTERNET_STOCKAGE_NOT_ELIGIBLE("Not eligible internet account with an existed user space"),
    ENTERPRISE_ELECTED("Elected enterprise"),
    ENTERPRISE_STOCKAGE_INELIGIBLE("Ineligible enterprise stockage"),
    ENTERPRISE_INELIGIBLE("Ineligible enterprise"),
    PRO_WEB_ELECTED("Pro elected web"),
    PRO_MOBILE_ELECTED("Pro elected mobile"),
    PRO_INTERNET_MOBILE_ELECTED("Pro elected internet mobile"),
    ACCOUNT_MERGING("Account is merging"),
    ACCOUNT_UNMERGING("Account unmerging"),
    ACCOUNT_DOWNGRADING("Account is downgrading");

    /**
     * Readable label, public and non-final, so it can be reassigned. Labels are not unique:
     * INTERNET_ELIGIBLE and INTERNET_STOCKAGE_ELIGIBLE share "Eligible internet", and
     * INTERNET_MOBILE_NOT_ELIGIBLE and MOBILE_NOT_ELIGIBLE share "Not eligible mobile", so a label
     * cannot be mapped back to a single constant.
     */
    public String label;

    EligibilityState(String label)
    {
        this.label = label;
    }

    /**
     * True only for ERROR, ERROR_INIT_MOBILE and FAIL_RULES; none of the other predicates in this
     * enum consult it.
     */
    public boolean isError() {
        switch (this) {
            case ERROR:
            case ERROR_INIT_MOBILE:
            case FAIL_RULES:
                return true;
        }
        return false;
    }

    /**
     * True for the nine refused states, covering general, NSRU, mail-only, mobile,
     * internet-mobile, internet, internet-with-storage and enterprise refusals.
     */
    public boolean isNotEligible() {
        switch (this) {
            case NOT_ELIGIBLE:
            case NOT_ELIGIBLE_NSRU:
            case NOT_ELIGIBLE_I_MAIL_ONLY:
            case INTERNET_MOBILE_NOT_ELIGIBLE:
            case MOBILE_NOT_ELIGIBLE:
            case ENTERPRISE_INELIGIBLE:
            case INTERNET_STOCKAGE_NOT_ELIGIBLE:
            case INTERNET_NOT_ELIGIBLE:
            case ENTERPRISE_STOCKAGE_INELIGIBLE:
                return true;
        }
        return false;
    }

    /**
     * Pending is the complement of the two other groups, so it includes the error states,
     * IS_MULTISIM, every plain eligible state and the account merging, unmerging and downgrading
     * states; for example ERROR counts as pending because isError is not checked here.
     */
    public boolean isPendingEligibility() {
        return !isNotEligible() && !isElected();
    }

    /**
     * True for the ten elected states; END_SUBSCRIBE is counted among them.
     */
    public boolean isElected() {
        switch (this) {
            case END_SUBSCRIBE:
            case ENTERPRISE_ELECTED:
            case INTERNET_ELECTED:
            case INTERNET_MOBILE_ELECTED_IMPLICITE:
            case INTERNET_MOBILE_ELECTED_EXPLICITE:
            case MOBILE_ELECTED_EXPLICITE:
            case MOBILE_ELECTED_IMPLICITE:
            case PRO_MOBILE_ELECTED:
            case PRO_INTERNET_MOBILE_ELECTED:
            case PRO_WEB_ELECTED:
                return true;
        }
        return false;
    }

    /**
     * Starts from the generic internet not-eligible text. That text stays the result for the six
     * constants that have no case below: ERROR_INIT_MOBILE, IS_MULTISIM, NOT_ELIGIBLE and the
     * three ACCOUNT_ states.
     */
    public int getDescriptionRes() {
        int res = R.string.userJourneyGPINotEligible;
        switch (this) {
            // Most elected states pick a 4G variant when the current network offer is OFFER_4G and
            // the standard text otherwise; PRO_WEB_ELECTED has no such split.
            case INTERNET_MOBILE_ELECTED_EXPLICITE:
                if( UserJourneyManager.getInstance().getCurrentNetworkOffer()==AccountInfo.OfferType.OFFER_4G)
                    res = R.string.userJourneyGPIMExpliciteElected4G;
                else
                    res = R.string.userJourneyGPIMExpliciteElected;
                break;
            case INTERNET_MOBILE_ELECTED_IMPLICITE:
                if( UserJourneyManager.getInstance().getCurrentNetworkOffer()==AccountInfo.OfferType.OFFER_4G)
                    res = R.string.userJourneyGPIMImpliciteElected4G;
                else
                    res = R.string.userJourneyGPIMImpliciteElected;
                break;
            case INTERNET_ELECTED:
                if( UserJourneyManager.getInstance().getCurrentNetworkOffer()==AccountInfo.OfferType.OFFER_4G)
                    res = R.string.userJourneyGPIElected4G;
                else
                    res = R.string.userJourneyGPIElected;
                break;
            case MOBILE_ELECTED_EXPLICITE:
                if( UserJourneyManager.getInstance().getCurrentNetworkOffer()==AccountInfo.OfferType.OFFER_4G)
                    res = R.string.userJourneyGPMElectedExplicit4G;
                else
                    res = R.string.userJourneyGPMElectedExplicit;
                break;
            case MOBILE_ELECTED_IMPLICITE:
                if( UserJourneyManager.getInstance().getCurrentNetworkOffer()==AccountInfo.OfferType.OFFER_4G)
                    res = R.string.userJourneyGPMElectedImplicit4G;
                else
                    res = R.string.userJourneyGPMElectedImplicit;
                break;
            case ENTERPRISE_ELECTED:
                if( UserJourneyManager.getInstance().getCurrentNetworkOffer()==AccountInfo.OfferType.OFFER_4G)
                    res = R.string.userJourneyEntMElected4G;
                else
                    res = R.string.userJourneyEntMElected;
                break;
            case PRO_WEB_ELECTED:
                res = R.string.userJourneyProIElected;
                break;
            case PRO_MOBILE_ELECTED:
                if( UserJourneyManager.getInstance().getCurrentNetworkOffer()==AccountInfo.OfferType.OFFER_4G)
                    res = R.string.userJourneyProMElected4G;
                else
                    res = R.string.userJourneyProMElected;
                break;
            case PRO_INTERNET_MOBILE_ELECTED:
                if( UserJourneyManager.getInstance().getCurrentNetworkOffer()==AccountInfo.OfferType.OFFER_4G)
                    res = R.string.userJourneyProIMElected4G;
                else
                    res = R.string.userJourneyProIMElected;
                break;
            case INTERNET_ELIGIBLE:
                res = R.string.userJourneyGPIEligible;
                break;
            case INTERNET_STOCKAGE_ELIGIBLE:
                res = R.string.userJourneyGPIEligibleStockage;
                break;
            // The implicit, explicit and wifi variants of internet-mobile eligibility without
            // existing storage all share one text; only the stockage variants get distinct
            // implicit, explicit and wifi texts.
            case INTERNET_MOBILE_ELIGIBLE_IMPLICITE:
                res = R.string.userJourneyGPIMEligibleNotExist;
                break;
            case INTERNET_MOBILE_ELIGIBLE_EXPLICITE:
                res = R.string.userJourneyGPIMEligibleNotExist;
                break;
            case INTERNET_MOBILE_ELIGIBLE_WIFI:
                res = R.string.userJourneyGPIMEligibleNotExist;
                break;
            case INTERNET_MOBILE_ELIGIBLE_STOCKAGE_IMPLICITE:
                res = R.string.userJourneyGPIMEligibleExist3GImplicit;
                break;
            case INTERNET_MOBILE_ELIGIBLE_STOCKAGE_EXPLICITE:
                res = R.string.userJourneyGPIMEligibleExist3GExplicite;
                break;
            case INTERNET_MOBILE_ELIGIBLE_STOCKAGE_WIFI_EXPLICITE:
                res = R.string.userJourneyGPIMEligibleExistWifi;
                break;
            // The mobile eligibility states follow the same pattern: three variants share the
            // not-exist text, and each stockage variant has its own text.
            case MOBILE_ELIGIBLE_IMPLICITE:
                res = R.string.userJourneyGPMEligibleNotExist;
                break;
            case MOBILE_ELIGIBLE_EXPLICITE:
                res = R.string.userJourneyGPMEligibleNotExist;
                break;
            case MOBILE_ELIGIBLE_WIFI:
                res = R.string.userJourneyGPMEligibleNotExist;
                break;
            case MOBILE_ELIGIBLE_STOCKAGE_IMPLICITE:
                res = R.string.userJourneyGPMEligibleExist3GImplicit;
                break;
            case MOBILE_ELIGIBLE_STOCKAGE_EXPLICITE:
                res = R.string.userJourneyGPMEligibleExist3GExplicite;
                break;
            case MOBILE_ELIGIBLE_STOCKAGE_WIFI_EXPLICITE:
                res = R.string.userJourneyGPMEligibleExistWifi;
                break;
            case INTERNET_NOT_ELIGIBLE:
                res = R.string.userJourneyGPINotEligible;
                break;
            case INTERNET_MOBILE_NOT_ELIGIBLE:
                res = R.string.userJourneyGPIMNotEligible;
                break;
            case INTERNET_STOCKAGE_NOT_ELIGIBLE:
                res = R.string.userJourneyGPINotEligibleStockage;
                break;
            case ENTERPRISE_INELIGIBLE:
                res = R.string.userJourneyEntMIneligibleNotExist;
                break;
            case ENTERPRISE_STOCKAGE_INELIGIBLE:
                res = R.string.userJourneyEntMIneligibleExist;
                break;
            case MOBILE_NOT_ELIGIBLE:
                res = R.string.userJourneyGPMIneligible;
                break;
            // FAIL_RULES, ERROR and NOT_ELIGIBLE_I_MAIL_ONLY all resolve to the same mail-only
            // text.
            case FAIL_RULES:
                res = R.string.userJourneyGPIMailOnly;
                break;
            case END_SUBSCRIBE:
                switch (UserJourneyManager.getInstance().getInitMobile().getOfferCategory()) {
                    case M:
                        if(UserJourneyManager.getInstance().getUserStatus() == MOBILE_ELECTED_IMPLICITE
                                || UserJourneyManager.getInstance().getUserStatus() == MOBILE_ELIGIBLE_IMPLICITE
                                || UserJourneyManager.getInstance().getUserStatus() == MOBILE_ELIGIBLE_STOCKAGE_IMPLICITE)
                            res = R.string.userJourneyEligibleEndDescImplicit;
                        else
                            res = R.string.userJourneyEligibleEndDescM;
                        break;
                    default :
                        res = R.string.userJourneyEligibleEndDescI;
                        break;
                }
                break;
            case ERROR :
                res = R.string.userJourneyGPIMailOnly;
                break;
            case NOT_ELIGIBLE_I_MAIL_ONLY :
                res = R.string.userJourneyGPIMailOnly;
                break;
            case NOT_ELIGIBLE_NSRU:
                res = R.string.userJourneyGPNSRU;
                break;
        }

        return res;
    }

    /**
     * A restricted user gets the restricted text whatever the constant. Otherwise every constant
     * is elected, pending or not eligible, so the result is either grant or refused; for example
     * ERROR with an unrestricted user yields grant, because it counts as pending.
     */
    public int getAccessRes(){
        int res = R.string.accesDashboardRefused;
        if(UserJourneyManager.getInstance().isUserRestricted())
            res = R.string.accesDashboardRestricted;
        else if(isElected() || isPendingEligibility())
            res = R.string.accesDashboardGrant;
        else if (isNotEligible())
            res = R.string.accesDashboardRefused;

        return res;
    }
}
