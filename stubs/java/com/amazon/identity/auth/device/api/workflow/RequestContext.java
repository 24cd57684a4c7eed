// Stand-in for Login with Amazon (login-with-amazon-sdk): the context an authorization answers
// to. It keeps the registered AuthorizeListener, which the stand-in AuthorizationManager tells
// at once; so nothing is ever pending and onResume has nothing to deliver.
package com.amazon.identity.auth.device.api.workflow;

import android.content.Context;

import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;

public final class RequestContext {
    private AuthorizeListener authorizeListener;

    private RequestContext() {
    }

    // Takes an Activity or any other Context.
    public static RequestContext create(Context context) {
        // The context is ignored and not kept here; the SDK's RequestContext keeps it to start
        // authorization.
        return new RequestContext();
    }

    public void registerListener(AuthorizeListener listener) {
        authorizeListener = listener;
    }

    // For the stand-in AuthorizationManager, which lives in another package.
    public AuthorizeListener getAuthorizeListener() {
        return authorizeListener;
    }

    public void onResume() {
    }
}
