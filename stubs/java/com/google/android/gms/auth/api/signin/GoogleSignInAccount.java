// Stand-in for Google Sign-In (play-services-auth): a signed-in account. The stand-in never signs
// anyone in, so no instance is ever made and there is never an ID token.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {

    private GoogleSignInAccount() {
    }

    public String getIdToken() {
        return null;
    }
}
