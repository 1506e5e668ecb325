/*
 * Parses the "Hub/getStorageInformation" response into a StorageInfo holding disk totals and a
 * list of per-user quotas. The optional "diskInfo" object gives the capacity, the used space and
 * the shared-space figure, which is stored as the limit. The optional "diskUsage" array then
 * yields one quota per account. When the limit is non-negative, the shared space is placed at the
 * head of that list.
 */
package com.orange.fr.cloudorange.common.api.request;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.h.request.ParsedRequest;
import com.orange.fr.cloudorange.common.h.param.ResourceIdParams;
import com.orange.fr.cloudorange.common.dto.StorageInfo;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetHubStorageInformationRequest extends ParsedRequest {

    @Override
    protected Serializable parseJson(JSONObject json) {
        return parseStorageInformation(json);
    }

    @SneakyThrows
    protected StorageInfo parseStorageInformation(JSONObject json) {
        StorageInfo storageInfo = new StorageInfo();

        if (json.has("diskInfo")) {
            JSONObject diskInfoObject = json.getJSONObject("diskInfo");
            // When "diskInfo" is present, "capacity" and "usedSpace" are required; a missing one
            // throws through @SneakyThrows.
            storageInfo.setTotalBytes(diskInfoObject.getLong("capacity"));
            storageInfo.setUsedBytes(diskInfoObject.getLong("usedSpace"));

            // This key is the only thing that sets the limit, and the limit later decides whether
            // a shared-space entry is added.
            if (diskInfoObject.has("usedDiskSpaceCommon")) {
                storageInfo.setLimit(diskInfoObject.getLong("usedDiskSpaceCommon"));
            }
        }

        if (json.has("diskUsage")) {
            JSONArray usersArray = json.optJSONArray("diskUsage");

            for (int i = 0; i < usersArray.length(); i++) {
                JSONObject quotaObject = usersArray.getJSONObject(i);
                StorageInfo.Quota quota = new StorageInfo.Quota();
                String accountType = quotaObject.getString("accountType");
                try {
                    // An account type that matches no AccountType constant is logged and falls
                    // back to secondary, so one odd entry does not stop the parse.
                    quota.setAccountType(StorageInfo.AccountType.valueOf(accountType));
                } catch (Exception e) {
                    logger.error("getDtoFromJson", "Error while getting account type '" + accountType + "'", e);
                    quota.setAccountType(StorageInfo.AccountType.secondary);
                }
                quota.setLabel(quotaObject.getString("username"));
                quota.setValue(quotaObject.getLong("usedDiskSpace"));
                storageInfo.getQuotas().add(quota);
            }

            // Shared space shown first
            if (storageInfo.getLimit() >= 0) {
                // Inserting at index 0 puts the shared entry ahead of the per-user quotas added in
                // the loop. It has a localized label and no account type, and because this check
                // sits inside the "diskUsage" branch, no shared entry appears without that array.
                StorageInfo.Quota quota = new StorageInfo.Quota();
                quota.setLabel(MyCo.getAppContext().getString(R.string.stockageHubCommonSpace));
                quota.setValue(storageInfo.getLimit());
                storageInfo.getQuotas().add(0, quota);
            }
        }

        return storageInfo;
    }

    @Override
    protected String getPath() {
        return "Hub/getStorageInformation";
    }

    @Override
    protected String getRequestName() {
        return "getStorageInformation";
    }

    @Override
    protected List<ResourceIdParams> getRequiredParameters() {
        return Arrays.asList(new ResourceIdParams[] {ResourceIdParams.id});
    }

    @Override
    public boolean isJsonBody() {
        return false;
    }

}
