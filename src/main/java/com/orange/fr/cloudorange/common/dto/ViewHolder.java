/*
 * Keeps the views of one synchronisation row together with the SynchroStatus it shows, so the row
 * can be updated without repeated view lookups. Each bind method looks up one child view by id.
 * The matching set text methods write only to views that are already bound and do nothing
 * otherwise. The state and scope are read live from the status, but the item position and count
 * are copied once at construction. Two holders are equal when their statuses share a scope.
 */
package com.orange.fr.cloudorange.common.dto;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.orange.fr.cloudorange.common.dao.SynchroStatus;
import com.orange.fr.cloudorange.common.model.SyncScope;
import com.orange.fr.cloudorange.common.model.SyncStatus;

public class ViewHolder {

    private TextView labelText;
    private TextView detailText;
    private TextView sizeText;
    private TextView statusText;
    private TextView timeText;
    private ImageButton actionButton;
    private ProgressBar progressBar;
    private SynchroStatus synchroStatus;
    /**
     * Snapshots taken in the constructor; later changes to the SynchroStatus do not show up in
     * these two fields.
     */
    private int synchroItemPosition;
    private int synchroItemCount;

    /**
     * A null status is accepted; the snapshots then stay at 0 and both getters below return null.
     */
    public ViewHolder(SynchroStatus synchroStatus) {
        this.synchroStatus = synchroStatus;
        if (synchroStatus != null) {
            synchroItemPosition = synchroStatus.getSynchroItemPosition();
            synchroItemCount = synchroStatus.getSynchroItemCount();
        }
    }

    public SyncStatus getSynchroState() {
        return synchroStatus != null ? this.synchroStatus.getSynchroState() : null;
    }
    
    public SyncScope getSynchroType() {
        return synchroStatus != null ? this.synchroStatus.getSynchroType() : null;
    }

    public void bindSizeText(View view, int idText) {
        // The cast requires the id to name a TextView, otherwise a ClassCastException is thrown.
        // An id that is not found under view leaves the field null.
        this.sizeText = (TextView) view.findViewById(idText);
    }

    public void bindLabelText(View view, int idText) {
        this.labelText = (TextView) view.findViewById(idText);
    }

    public void bindDetailText(View view, int idText) {
        this.detailText = (TextView) view.findViewById(idText);
    }

    /**
     * The null guard makes a call before bindLabelText a no-op.
     */
    public void setLabelText(String label) {
        if (labelText != null){
            labelText.setText(label);
        }
    }

    public void setDetailText(String detail) {
        if (detailText != null){
            detailText.setText(detail);
        }
    }

    public void setStatusText(String status) {
        if (statusText != null){
            statusText.setText(status);
        }
    }

    public TextView getSizeText() {
        return sizeText;
    }

    public void setSizeText(String size) {
        if (sizeText != null){
            sizeText.setText(size);
        }
    }

    /**
     * @return the statusText
     */
    public TextView getStatusText() {
        return statusText;
    }

    /**
     * @return the progressBar
     */
    public ProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * @return the actionButton
     */
    public ImageButton getActionButton() {
        return actionButton;
    }

    public void bindProgressBar(View view, int resId) {
        this.progressBar = (ProgressBar) view.findViewById(resId);
    }

    public void bindActionButton(View view, int resId) {
        this.actionButton = (ImageButton) view.findViewById(resId);
    }

    public void bindStatusText(View view, int resId) {
        this.statusText = (TextView) view.findViewById(resId);
    }

    public SynchroStatus getSynchroStatus() {
        return synchroStatus;
    }

    public void bindTimeText(View view, int resId) {
        this.timeText = (TextView) view.findViewById(resId);
    }

    /**
     * @return the timeText
     */
    public TextView getTimeText() {
        return timeText;
    }
    
    /**
     * Only the scope is compared. If either holder has no status, the result is false.
     */
    @Override
	public boolean equals(Object object) {
		boolean areSame = false;
		if(object != null && object instanceof ViewHolder ) {
			ViewHolder theOther = (ViewHolder)object;
			if(theOther.getSynchroStatus() != null && getSynchroStatus() != null) {
				if(theOther.getSynchroStatus().getSynchroType() == getSynchroStatus().getSynchroType())
					areSame = true;
			}
		}
		return areSame;
	}
    
    /**
     * Hashes the scope to match equals; without a status it falls back to the identity hash.
     */
    @Override
    public int hashCode() {
    	return getSynchroStatus() != null ? getSynchroStatus().getSynchroType().hashCode() : super.hashCode();
    }

}
