// Stand-in for the Facebook SDK's share API (com.facebook; the served facebook-android-sdk needs a Facebook app id,
// the Facebook app or facebook.com to share, so it is not used):
// the dialog keeps every link it was asked to share and reports to the registered callback at once: a link
// without a content URL is an error, any other is posted under a new post id.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog {

    private static final List<ShareLinkContent> shared = new ArrayList<ShareLinkContent>();

    private final Activity activity;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /** Links are the only content the stand-in shares. */
    public static boolean canShow(Class<?> contentType) {
        return ShareLinkContent.class.equals(contentType);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public void show(ShareLinkContent content) {
        String postId = null;
        if (content.getContentUrl() != null) {
            synchronized (shared) {
                shared.add(content);
                postId = activity.getPackageName() + "_" + shared.size();
            }
        }
        if (callback == null) {
            return;
        }
        if (postId == null) {
            callback.onError(new FacebookException("ShareLinkContent has no content URL"));
        } else {
            callback.onSuccess(new Sharer.Result(postId));
        }
    }

    /** The links shared so far. */
    public static List<ShareLinkContent> getShared() {
        synchronized (shared) {
            return new ArrayList<ShareLinkContent>(shared);
        }
    }
}
