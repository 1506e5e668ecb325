/*
 * Settings contract shared by the calendar, contact and SMS preference interfaces: network mode
 * and auto flag accessors, load and save, and a single setup call that takes environment and
 * session details.
 */
package com.orange.sync.fr.prefs;

import android.content.Context;

import com.orange.sync.fr.extra.BadSequenceException;
import com.orange.sync.fr.types.Environment;
import com.orange.sync.fr.types.NetworkMode;
import com.orange.sync.fr.types.ResultType;

public interface Pref {
    public void setNetworkMode(NetworkMode networkMode);
    public NetworkMode getNetworkMode();
    public void setAuto(boolean autoMode);
    public boolean getAuto();
    /**
     * Load and save both report their outcome as a ResultType and may throw BadSequenceException.
     */
    public ResultType load() throws BadSequenceException;
    public ResultType save() throws BadSequenceException;
    public void setup(Environment environment, Context context, String appId, String appVersion, String sessionCookie, String gcmSenderId, int identityType);
}
