/*
 * Checks one entered PIN for CodePinActivity after a short background pause, then updates that
 * activity according to its mode. ACTIVATE and the second step of MODIFY take two entries: the
 * first is held in storedPin, and the confirmation must match it exactly before savePinCode stores
 * it. DEACTIVATE, VERIFY and the first step of MODIFY compare the entry with the code saved under
 * UserPinCode, ignoring case, and hand any mismatch to handleAttemptResult. onPostExecute
 * re-enables the keypad after every branch.
 */
package com.orange.fr.cloudorange.common.activities;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.model.PreferenceKey;

class CodePinTask extends AsyncTask<Void, String, Void> {

    final private CodePinActivity activity;
    final private String pin;

    CodePinTask(CodePinActivity activity, String pin) {
        this.activity = activity;
        this.pin = pin;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // The 250 ms pause only delays the result; all the checking happens in onPostExecute,
            // back on the UI thread.
            Thread.currentThread().sleep(250);
        } catch (InterruptedException e1) {
            CodePinActivity.logger.error("onClick", "", e1);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (activity.mode.equals(CodePinActivity.PinMode.ACTIVATE)) {
            // A null or empty storedPin marks the first entry: it is held, the field is cleared
            // and the prompt switches to confirmation.
            if (activity.storedPin == null || "".equals(activity.storedPin)) {
                activity.storedPin = pin;
                activity.pinEditText.setText("");
                activity.pinTextView.setText(R.string.pinCodeConfirmation);
            } else {
                // Confirmation uses exact equals. A mismatch, for example 1234 followed by 1243,
                // shows an error toast and finishes without saving anything.
                if (pin.equals(activity.storedPin)) {
                    activity.savePinCode(activity.storedPin, true);
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                } else {
                    activity.pinEditText.setText("");
                    Toast.makeText(activity.getApplicationContext(), R.string.pinCodeConfirmationError, Toast.LENGTH_SHORT).show();
                    activity.finish();
                }

            }
        } else if (activity.mode == CodePinActivity.PinMode.DEACTIVATE) {
            // An empty saved code means there is nothing to deactivate, so the screen finishes
            // with RESULT_OK and canDisconnect skips the comparison.
            String storedPin = activity.preferenceStore.getString(PreferenceKey.UserPinCode, "");
            boolean canDisconnect = true;
            if("".equals(storedPin)) {
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
                canDisconnect = false;
            }
            if(canDisconnect) {
                if (storedPin.equalsIgnoreCase(pin)) {
                    activity.savePinCode(null, false);
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                } else {
                    activity.handleAttemptResult();
                }
            }
        } else if (activity.mode == CodePinActivity.PinMode.MODIFY) {
            // allowNavigation true marks the first MODIFY step, which checks the current code. A
            // match lowers the flag and empties storedPin, so the next entry starts the new-code
            // pair below.
            if (activity.allowNavigation) {
                String storedPin = activity.preferenceStore.getString(PreferenceKey.UserPinCode, "");
                if (storedPin.equalsIgnoreCase(pin)) {
                    activity.pinEditText.setText("");
                    activity.pinTextView.setText(R.string.pinCodeModificationTitle2);
                    activity.allowNavigation = false;
                    activity.storedPin = "";
                } else {
                    activity.handleAttemptResult();
                    // A wrong current code keeps the flow in this first step and clears the field
                    // for another try.
                    activity.allowNavigation = true;
                    activity.pinEditText.setText("");
                }
            } else {
                if (activity.storedPin == null || "".equals(activity.storedPin)) {
                    activity.storedPin = pin;
                    activity.pinEditText.setText("");
                    activity.pinTextView.setText(R.string.pinCodeConfirmation);
                } else {
                    if (pin.equals(activity.storedPin)) {
                        activity.savePinCode(activity.storedPin, true);
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                    } else {
                        activity.pinEditText.setText("");
                        Toast.makeText(activity.getApplicationContext(), R.string.pinCodeConfirmationError, Toast.LENGTH_SHORT).show();
                        activity.finish();
                    }

                }
            }

        } else if (activity.mode == CodePinActivity.PinMode.VERIFY) {
            String storedPin = activity.preferenceStore.getString(PreferenceKey.UserPinCode, "");
            if (storedPin.equalsIgnoreCase(pin)) {
                // Success clears both error-shown flags and sets keepSession before finishing with
                // RESULT_OK.
                activity.firstErrorShown = false;
                activity.secondErrorShown = false;
                activity.setResult(Activity.RESULT_OK);
                activity.keepSession = true;
                activity.finish();
            } else {

                activity.handleAttemptResult();
            }
        }
        activity.enableKeypad();
    }
}
