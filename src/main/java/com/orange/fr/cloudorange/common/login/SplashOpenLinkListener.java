/*
 * Dialog click handler that opens the VersioningParser's URL from the splash screen. It starts an
 * ACTION_VIEW intent and leaves the splash activity running. The URL is read from the parser when
 * the button is pressed, not when the listener is built.
 */
package com.orange.fr.cloudorange.common.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.orange.fr.cloudorange.common.activities.SplashscreenActivity;
import com.orange.fr.cloudorange.common.parsers.VersioningParser;

class SplashOpenLinkListener implements DialogInterface.OnClickListener {

    final VersioningParser parser;
    final SplashscreenActivity activity;
    final InitTask parent;

    SplashOpenLinkListener(InitTask parent, VersioningParser parser, SplashscreenActivity activity) {
        this.parent = parent;
        this.parser = parser;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(parser.getUrl()));
        activity.startActivity(intent);
    }
}
