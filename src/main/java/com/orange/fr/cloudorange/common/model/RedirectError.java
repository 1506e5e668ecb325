/*
 * Reasons for leaving the current flow, each with a redirectable flag and a target activity class.
 * A null target means no destination, and every non-null target is PresentationActivity.
 */
package com.orange.fr.cloudorange.common.model;

import com.orange.fr.cloudorange.common.activities.PresentationActivity;

public enum RedirectError {

    WassupCookieError(false, PresentationActivity.class),
    WassupCookieExpired(true, PresentationActivity.class),
    WassupCookieExpiredOnRememberMe(true, PresentationActivity.class),
    BackendCguAcceptingError(true, null),
    BackendCguAcceptingErrorWithRedirect(true, PresentationActivity.class),
    CguRefused(true, null),
    CguRefusedWithRedirect(true, PresentationActivity.class),
    AccountMerging(false, PresentationActivity.class),
    AccountUnmerging(false, PresentationActivity.class),
    AccountDowngrading(false, PresentationActivity.class),
    Manual(true, PresentationActivity.class),
    NotRemember(true, PresentationActivity.class),
    LoginLost(true, PresentationActivity.class),
    OfferEnablerErrorGotoPresentation(true, PresentationActivity.class),
    PinCode(true, PresentationActivity.class),
    FSecureCguAcceptingErrorFromWizard(true, null),
    None(false, null),
    MultiSimChecked(true, null),
	MediationSessionError(false, PresentationActivity.class),
	InitMobileErrorFromAuthent(true, null),
    UserJourneyCancelled(true, PresentationActivity.class);

    /**
     * The two fields vary on their own: CguRefused is redirectable with no target, while
     * AccountMerging has a target but is not redirectable.
     */
    public boolean redirectable;
    public Class<?> redirectTarget;

    private RedirectError(boolean redirectable, Class<?> redirectTarget) {
        this.redirectable = redirectable;
        this.redirectTarget = redirectTarget;
    }
}
