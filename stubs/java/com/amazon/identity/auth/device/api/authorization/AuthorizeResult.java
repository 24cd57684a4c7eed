// Stand-in for Login with Amazon (login-with-amazon-sdk): a successful authorization. The
// stand-in never authorizes anyone, so no instance is ever made and there is never a token.
package com.amazon.identity.auth.device.api.authorization;

public final class AuthorizeResult {

    private AuthorizeResult() {
    }

    public String getAccessToken() {
        return null;
    }
}
