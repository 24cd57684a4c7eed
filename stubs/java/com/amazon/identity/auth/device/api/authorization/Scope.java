// Stand-in for Login with Amazon (login-with-amazon-sdk): a named authorization scope.
package com.amazon.identity.auth.device.api.authorization;

public final class Scope {
    final String name;

    Scope(String name) {
        this.name = name;
    }
}
