// Stand-in for Login with Amazon (login-with-amazon-sdk): the authorization callback, registered
// on a RequestContext. The stand-in only ever calls onError.
package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.AuthError;

public abstract class AuthorizeListener {
    public abstract void onSuccess(AuthorizeResult result);

    public abstract void onError(AuthError error);

    public abstract void onCancel(AuthCancellation cancellation);
}
