// Stand-in for Login with Amazon (login-with-amazon-sdk): a cancelled authorization. The
// stand-in never reports a cancellation, so it has no members.
package com.amazon.identity.auth.device.api.authorization;

public class AuthCancellation {
}
