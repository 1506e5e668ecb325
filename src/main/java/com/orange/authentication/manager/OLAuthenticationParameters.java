package com.orange.authentication.manager;

import android.content.Context;

import com.orange.authentication.tools.Parameters;

/**
 * Parameters of an authentication mechanism, handed to {@link OLAuthenticationManager#initialize};
 * each implementation creates the manager that runs its mechanism.
 */
public abstract class OLAuthenticationParameters extends Parameters {

	abstract Manager createManager(Context context);
}
