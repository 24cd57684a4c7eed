// Stand-in for Login with Amazon (login-with-amazon-sdk), which is not served here: an
// authorization failure with its message. The stand-in sign-in always fails with one.
package com.amazon.identity.auth.device;

public class AuthError extends Exception {

    public AuthError(String message) {
        super(message);
    }
}
