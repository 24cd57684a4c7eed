// Stand-in for Login with Amazon (login-with-amazon-sdk): an authorization request. It keeps the
// RequestContext whose listener gets the answer; the scopes are not kept, since no token is
// ever issued.
package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.api.workflow.RequestContext;

public final class AuthorizeRequest {
    private final RequestContext requestContext;

    private AuthorizeRequest(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    RequestContext getRequestContext() {
        return requestContext;
    }

    public static final class Builder {
        private final RequestContext requestContext;

        public Builder(RequestContext requestContext) {
            this.requestContext = requestContext;
        }

        public Builder addScopes(Scope... scopes) {
            return this;
        }

        public AuthorizeRequest build() {
            return new AuthorizeRequest(requestContext);
        }
    }
}
