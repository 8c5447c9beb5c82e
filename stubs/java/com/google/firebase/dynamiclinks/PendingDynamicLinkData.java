package com.google.firebase.dynamiclinks;

import android.net.Uri;

/**
 * Stand-in for the dynamic links SDK's link data: the link.
 */
public class PendingDynamicLinkData {
    private final Uri mLink;

    public PendingDynamicLinkData(final Uri link) {
        mLink = link;
    }

    public Uri getLink() {
        return mLink;
    }
}
