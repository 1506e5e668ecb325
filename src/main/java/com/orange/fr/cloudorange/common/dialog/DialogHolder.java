/*
 * Keeps the state of one popup: its Android dialog, listener, type, behaviour flags, text
 * parameters and a result. It is Serializable, but the dialog and listener are transient, so only
 * the listener's class survives serialization. setActivity later uses that class to make a
 * matching activity the listener again. free drops the references once the popup is done.
 */
package com.orange.fr.cloudorange.common.dialog;

import android.app.Dialog;

import com.orange.fr.cloudorange.common.activities.BaseActivity;

import com.orange.fr.cloudorange.common.dialog.PopupManager.PopupType;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Internal representation of a dialog.
 */
public class DialogHolder implements Serializable {
    private static final AppLogger logger = AppLogger.forClass(DialogHolder.class);

    /**
     * Transient, so null after deserialization until a new dialog is set.
     */
    transient Dialog dialog;
    transient private DialogListener listener;
    private Class<?> listenerClass;
    PopupType popupType = null;
    /**
     * Click listeners in this package close the popup only while this is true.
     */
    Boolean dismissOnClick = true;
    Boolean saveInSession = false;
    Boolean persistent = false;
    String[] parameters;
    Boolean resultValue ;
    
    public void free(){
        logger.info("freeDialog", "Free dialog '" + this + "'");
        this.dialog = null;
        this.listener = null;
        // Clears references but not listenerClass, the flags or the result, so setActivity can
        // still match an activity after free.
        this.popupType = null;
        this.parameters = null;
    }

    /**
     * @param listener the listener to set
     */
    public void setListener(DialogListener listener) {
        // A null listener is ignored, leaving the current listener and class in place.
        if(listener != null){
            this.listener = listener;
            this.listenerClass = listener.getClass();
        }   
    }

    /**
     * @param listenerClass the listenerClass to set
     */
    public void setListenerClass(Class<?> listenerClass) {
        this.listenerClass = listenerClass;
    }

    /**
     * @return the listener
     */
    public DialogListener getListener() {
        return listener;
    }

    /**
     * @return the listenerClass
     */
    public Class<?> getListenerClass() {
        return listenerClass;
    }

    @Override
    public String toString() {
        return "InternalDialog [dialog=" + dialog + ", listener=" + listener + ", popupType=" + popupType
                + ", dismissOnClick=" + dismissOnClick + ", saveInSession=" + saveInSession + ", parameters="
                + Arrays.toString(parameters) + "]";
    }
    
    /**
     * After a restore the transient listener is gone; the activity becomes the listener again when
     * it is of the saved listener class.
     */
    public void setActivity(BaseActivity activity) {
        if (listenerClass != null && listenerClass.isInstance(activity)) {
            this.listener = activity;
        }
    }

    /**
     * resultValue stays null until this is called.
     */
    public void setResult(Boolean result){
    	resultValue = result;
    }
    
    public Boolean getResult(){
    	return resultValue;
    }
    	
}
