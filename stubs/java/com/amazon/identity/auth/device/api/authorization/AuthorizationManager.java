// Stand-in for Login with Amazon (login-with-amazon-sdk), which is not served here. No sign-in
// service is rebuilt: there is never an Amazon account. authorize tells the listener registered
// on the request's RequestContext onError, and never gives a token; signOut succeeds at once,
// since nobody is ever signed in.
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

/**
 * authorize answers through onError before it returns, unlike Login with Amazon, which opens a
 * sign-in flow and answers later.
 */
public final class AuthorizationManager {

    private AuthorizationManager() {
    }

    public static void authorize(AuthorizeRequest request) {
        AuthorizeListener listener = request.getRequestContext().getAuthorizeListener();
        if (listener != null) {
            listener.onError(new AuthError("No Amazon account on this device"));
        }
    }

    public static void signOut(Context context, Listener<Void, AuthError> listener) {
        listener.onSuccess(null);
    }
}
