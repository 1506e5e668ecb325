/*
 * A Runnable that shows a prepared link post in the owner's share dialog; FacebookShareHelper
 * passes it to runOnUiThread.
 */
package com.orange.fr.cloudorange.common.utilities;

import com.facebook.share.model.ShareLinkContent;

class ShowShareDialogTask implements Runnable {

    final FacebookShareHelper owner;
	final ShareLinkContent content;

    ShowShareDialogTask(FacebookShareHelper owner, ShareLinkContent content) {
        this.owner = owner;
		this.content = content;
    }

    @Override
    public void run() {
        owner.shareDialog.show(content);
    }
}
