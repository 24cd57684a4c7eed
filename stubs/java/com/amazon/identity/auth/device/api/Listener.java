// Stand-in for Login with Amazon (login-with-amazon-sdk): a success/error callback.
package com.amazon.identity.auth.device.api;

public interface Listener<T, U> {
    void onSuccess(T result);

    void onError(U error);
}
