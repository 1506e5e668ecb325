/*
 * Declares a statPIMSynchro call on the CrossServices/statPIMSynchro path with a session, retries
 * on, no declared parameters and no result. The constructor adds a device-type header, a fixed
 * MOBILE request source and a synchroType chosen from the sync scope.
 */
package com.orange.fr.cloudorange.common.api.request;

import com.orange.fr.cloudorange.common.model.SyncScope;
import com.orange.fr.cloudorange.common.h.request.NullResultRequest;
import com.orange.fr.cloudorange.common.utilities.DeviceInfo;

import java.util.List;

public class StatPimSynchroMediation extends NullResultRequest<Enum<?>> {

	public StatPimSynchroMediation(SyncScope scope) {
		super(false);
		retryEnabled=true;
		
		// set specific headers
		setHeader("deviceType",	DeviceInfo.isSmartphone() ? "MOBILE_ANDROID" : "TAB_ANDROID");
		setHeader("requestSource", "MOBILE");
		// Contact becomes CONTACT, Calendar becomes AGENDA and Sms becomes XMS. Any other scope,
		// null included, sends no synchroType header.
		if(scope==SyncScope.Contact) {
			setHeader("synchroType", "CONTACT");
		} else if(scope==SyncScope.Calendar) {
			setHeader("synchroType", "AGENDA");
		} else if(scope==SyncScope.Sms) {
			setHeader("synchroType", "XMS");
		}
	}

	@Override
    protected String getRequestName() {
        return "statPIMSynchro";
    }

	@Override
	protected List<Enum<?>> getRequiredParameters() {
		return null;
	}
	
	@Override
	protected boolean isSessionRequired() {
		return true;
	}

	protected String getPath() {
		return "CrossServices/statPIMSynchro";
	}
	
	@Override
	public boolean isJsonBody() {
		return false;
	}

}
