package com.orange.sync.fr.push;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.orange.sync.fr.conf.SyncConfig;

import java.io.IOException;

public final class GcmRegistrar {

	public static String register(final Context context) throws IOException {

		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		// Registers with SyncConfig.gcmSenderId; the call blocks on the network, so never call
		// it on the main thread.
		return gcm.register(SyncConfig.gcmSenderId);

	}


}
