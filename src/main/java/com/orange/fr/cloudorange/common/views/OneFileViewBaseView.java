package com.orange.fr.cloudorange.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.orange.fr.cloudorange.common.utilities.CloudUtils;

/**
 * This view is the base view for all view in onefileview
 *
 */
public class OneFileViewBaseView extends LinearLayout {
    
    /**
     * -1 means no pending message.
     */
    private int pendingId = -1;
    protected boolean enabled = false;
    protected boolean hasId = false;

    public OneFileViewBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Activate the view to listen touch events and show the pending message, if any
     */
    public void activate(){
        enabled = true;
        if(hasId){
            
            // The pending message is not cleared, so it is shown again on every activation.
            CloudUtils.showToastResource(pendingId, Toast.LENGTH_LONG);
        }
    }
    
    /**
     * Deactivate the view so that it no longer listens touch events
     */
    public void deactivate(){
        enabled = false;
        
    }
    
    // Touch events are only dispatched while the view is active.
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // While inactive, the event is reported as not handled and children never see it.
        return enabled ? super.dispatchTouchEvent(event) : false;
    }

    /**
     * Shows the message now if the view is active and keeps it for the next activation.
     */
    public void setTargetId(int targetId){
        if(enabled)
        CloudUtils.showToastResource(targetId, Toast.LENGTH_LONG);
        // -1 leaves any earlier pending message in place.
        if(targetId != -1){
            hasId = true;
            pendingId = targetId;
        }
        
    }
}
