/*
 * Sends the "CrossServices/initMobile" call and parses its response into an AccountInfo. It holds
 * access mode, offer, merge and migration state, system folder paths, the storage service token,
 * account type, hub and eligibility. The constructor passes false to the base request, turns off
 * retries and sets device headers. Parsing runs top to bottom, writing each field as it is read,
 * and several enum conversions and required keys throw. In debug builds the finished object goes
 * through DebugUtils overrides before it is returned.
 */
package com.orange.fr.cloudorange.common.api.request;

import android.os.Build;

import com.orange.fr.cloudorange.common.h.request.ParsedRequest;
import com.orange.fr.cloudorange.common.h.exception.MissingTagException;
import com.orange.fr.cloudorange.common.dto.AccountInfo;
import com.orange.fr.cloudorange.common.dto.DucsInfo;
import com.orange.fr.cloudorange.common.dto.HubInfosDto;
import com.orange.fr.cloudorange.common.model.BuildEnvironment;
import com.orange.fr.cloudorange.common.utilities.DebugUtils;
import com.orange.fr.cloudorange.common.utilities.DeviceInfo;

import java.io.Serializable;
import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public class InitMobileRequest extends ParsedRequest {

    @Override
    protected Serializable parseJson(JSONObject json) {
        return parseInitMobile(json);
    }

    public InitMobileRequest() {
        super(false);
        retryEnabled = false;
        // Same device headers as the light init: "manufacturer_model", and MOBILE_ANDROID or
        // TAB_ANDROID depending on DeviceInfo.isSmartphone().
        setHeader("originDevice", Build.MANUFACTURER+"_"+Build.MODEL);
        setHeader("deviceType", DeviceInfo.isSmartphone() ? "MOBILE_ANDROID" : "TAB_ANDROID");
    }

    @SneakyThrows
    protected AccountInfo parseInitMobile(JSONObject json) {
        AccountInfo accountInfo = new AccountInfo();

        // iseOCC
        if (json.has("iseOCC")) {
            accountInfo.setFileName(json.optString("iseOCC"));
        }
        // access mode
        if (json.has("userBucketStatus")) {
            // A missing status means read-and-write access; a present one is mapped by
            // AccessMode.fromValue.
            accountInfo.setAccessMode(AccountInfo.AccessMode.fromValue(json.optString("userBucketStatus")));
        } else {
            accountInfo.setAccessMode(AccountInfo.AccessMode.READ_AND_WRITE);
        }
        // OfferCategory
        if (json.has("userType")) {
            // valueOf throws IllegalArgumentException for an unknown name, and nothing here
            // catches it, so the whole parse fails; the same holds for the segment, eligibility
            // and cloud profile conversions below.
            accountInfo.setOfferCategory(AccountInfo.OfferCategory.valueOf(json.optString("userType")));
        }
        // OfferSegment
        if (json.has("userCategory")) {
            accountInfo.setOfferSegment(AccountInfo.OfferSegment.valueOf(json.optString("userCategory")));
        }
        // comScoreId
        if (json.has("comScoreId")) {
            accountInfo.setRootId(json.getString("comScoreId"));
        }
        // My Co Offer
        if (json.has("myCoOffer")) {
            JSONObject myCoOffer = json.getJSONObject("myCoOffer");
            accountInfo.setEluEligibility(AccountInfo.EluEligibility.valueOf(myCoOffer.optString("userEligibility")));
            // These flags are read as strings and then parsed, so only "true" in any letter case
            // gives true, and a missing key gives false.
            accountInfo.setTrial(Boolean.parseBoolean(myCoOffer.optString("myCoAccountCreated")));
            accountInfo.setActive(Boolean.parseBoolean(myCoOffer.optString("cguAccepted")));
        }
        if (json.has("mergeInfo")) {
            JSONObject mergeInfo = json.getJSONObject("mergeInfo");
            AccountInfo.MergeState mergeState = AccountInfo.MergeState.fromValue(mergeInfo.getString("currentStep"));
            accountInfo.setMergeState(mergeState);
            // "displayPopup" is read, and so required, only once the merge state is done.
            if (mergeState.done) {
                accountInfo.setShared(mergeInfo.getBoolean("displayPopup"));
            }
        }
        //Offre
        if (json.has("has4GOption") && json.getBoolean("has4GOption")) {
            // The 4G offer needs the key to be present and true; anything else, including a
            // missing key, gives the 3G offer.
            accountInfo.setOfferType(AccountInfo.OfferType.OFFER_4G);
        } else {
            accountInfo.setOfferType(AccountInfo.OfferType.OFFER_3G);
        }

        if (json.has("isMultiSimData")) {
            accountInfo.setPremium(json.getBoolean("isMultiSimData"));
        }

        // migration status
        accountInfo.setMigrationStatusFromCode(json.getString("userMigrationStatus"));

        // The migration status is set just before this branch because the missing-folder check at
        // its end reads it.
        if (json.has("sysfolders")) {
            JSONArray sysfolders = json.getJSONArray("sysfolders");
            // Each known folder name sends its path to its own field: upload to phone, trash to
            // email, hubmm to client id; every other folder path is added as a message.
            for (int i = 0; i < sysfolders.length(); i++) {
                JSONObject sysfolderInfo = sysfolders.getJSONObject(i);
                // get UPLOAD path
                if ("__upload".equals(sysfolderInfo.getString("name"))) {
                    accountInfo.setPhone(sysfolderInfo.getString("path"));
                }
                // get TRASH path
                else if ("__trash".equals(sysfolderInfo.getString("name"))) {
                    accountInfo.setEmail(sysfolderInfo.getString("path"));
                }
                // get HUBMM path
                else if ("__hubmm".equals(sysfolderInfo.getString("name"))) {
                    accountInfo.setClientId(sysfolderInfo.getString("path"));
                }
                // Get other sysfolder paths
                else {
                    accountInfo.addMessage(sysfolderInfo.getString("path"));
                }
            }
        }
        // Pas de dossiers systèmes alors que le compte est migré
        else if (accountInfo.getMigrationStatus() == AccountInfo.MigrationStatus.Migrated &&
                accountInfo.isActive()) {
            // The exception is thrown only when the account is also active; otherwise a missing
            // "sysfolders" just leaves those fields unset.
            throw new MissingTagException("sysfolders");
        }

        // --------- ducsInformation
        if (json.has("ducsInformation")) {
            // As in the light init, a full "ducsInformation" object is preferred over a lone
            // "fsecureToken", and the resulting DucsInfo is stored as the storage quota.
            JSONObject ducsInformation = json.getJSONObject("ducsInformation");
            String ducsToken = ducsInformation.getString("ducsToken");
            String ducsTranscodedDns = ducsInformation.getString("ducsTranscodedDns");
            String ducsStreamingDns = ducsInformation.getString("ducsStreamingDns");
            String bucketId = ducsInformation.getString("bucketId");

            accountInfo.setStorageQuota(new DucsInfo(ducsToken, ducsTranscodedDns, ducsStreamingDns, bucketId));
        } else if (json.has("fsecureToken")) {
            String ducsToken = json.getString("fsecureToken");
            accountInfo.setStorageQuota(new DucsInfo(ducsToken, null, null, null));
        }

        // --------- cloudProfile
        accountInfo.setAccountType(AccountInfo.AccountType.valueOf(json.getString("cloudProfile")));

        // --------- hubLinked et hubInfos
        accountInfo.setDirty(json.optBoolean("hubLinked"));

        // The hubLinked flag above uses optBoolean, so a missing key gives false. The loop below
        // reads only index 0 and then breaks, so an empty array stores null as the contract type.
        if(json.has("hubInfos")) {
            JSONArray hubInfos = json.getJSONArray("hubInfos");
            HubInfosDto hubInfo = null;

            // Only the first hub is used
            for (int i = 0; i < hubInfos.length(); i++) {
                JSONObject hubInfoObject = hubInfos.getJSONObject(0);

                hubInfo = new HubInfosDto();
                hubInfo.setHubId(hubInfoObject.optString("id"));
                hubInfo.setUpstreamBitrate(hubInfoObject.optInt("upstreamBitrate"));
                hubInfo.setUrl(hubInfoObject.optString("url"));
                hubInfo.setContentService(hubInfoObject.optString("contentService"));
                hubInfo.setPortWan(hubInfoObject.optInt("portWan", GetContextRequest.DEFAULT_PORT_WAN));

                break;
            }
            accountInfo.setContractType(hubInfo);
        }

        // Eligibilité
        if (json.has("premiumOption")) {
            // Both options are integer codes converted by EligibilityStatus.fromCode, and each
            // stays unset when its key is absent.
            accountInfo.setEligibility(AccountInfo.EligibilityStatus.fromCode(json.getInt("premiumOption")));
        }
        if (json.has("moreStorageOption")) {
            accountInfo.setUpgradeEligibility(AccountInfo.EligibilityStatus.fromCode(json.getInt("moreStorageOption")));
        }

        // The overrides run last, so in debug builds they replace anything parsed above, and the
        // object returned may be the one DebugUtils returns rather than the original.
        if (DebugUtils.getDebugMode() == BuildEnvironment.Debug) {
            accountInfo = DebugUtils.applyDebugInitMobileOverrides(accountInfo);
        }

        return accountInfo;
    }

    @Override
    protected String getPath() {
        return "CrossServices/initMobile";
    }

    @Override
    public String getRequestName() {
        return "initMobile";
    }

    @Override
    protected List<Enum<?>> getRequiredParameters() {
        return null;
    }

    @Override
    public boolean isJsonBody() {
        return false;
    }

}
