// Stand-in for Login with Amazon (login-with-amazon-sdk): the profile scope.
package com.amazon.identity.auth.device.api.authorization;

public final class ProfileScope {

    private ProfileScope() {
    }

    public static Scope profile() {
        return new Scope("profile");
    }
}
