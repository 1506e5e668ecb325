/*
 * Fetches the user's status from the UserJourneyManager singleton in the background, then shows it
 * as a long toast with the state and the read-only flag. doInBackground delegates to
 * loadUserStatus, and handleResult passes the result to showUserStatus. The task reports itself as
 * not cancellable.
 */
package com.orange.fr.cloudorange.common.utilities;

import android.app.Activity;
import android.widget.Toast;

import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.dto.ItemStateDto;
import com.orange.fr.cloudorange.common.login.ActivityTask;
import com.orange.fr.cloudorange.common.support.UserJourneyManager;

final class UserStatusTask extends ActivityTask<Void, Void, ItemStateDto> {

    UserStatusTask(Activity activity){
        super(activity);
    }

    @Override
    protected void handleResult(ItemStateDto result) {
        showUserStatus(result);
    }

    @Override
    protected ItemStateDto doInBackground(Void... params) {
        return loadUserStatus(params);
    }

    @Override
    public boolean isCancellable() {
        return false;
    }

    protected void showUserStatus(ItemStateDto itemStateDto){
        String toastText;
        // A null result from fetchUserStatus shows an error text instead of the state lines.
        if(itemStateDto!=null){
            toastText = "- User status is : "+itemStateDto.getState()+"\n";
            toastText += "- Restricted mode : "+itemStateDto.isReadOnly();
        }else {
            toastText = "Error when force initMobile";
        }
        // The toast is built with the application context, not the task's activity.
        Toast.makeText(MyCo.getAppContext(), toastText, Toast.LENGTH_LONG).show();
    }

    protected ItemStateDto loadUserStatus(Void... params){
        UserJourneyManager userJourneyManager = UserJourneyManager.getInstance();
        return userJourneyManager.fetchUserStatus();
    }
}
