// Stand-in for Account Kit's error (see AccountKit).
package com.facebook.accountkit;

public class AccountKitError {
    /**
     * Only LOGIN_INVALIDATED here; Account Kit's Type has further kinds, such as network and
     * server errors.
     */
    public enum Type {
        LOGIN_INVALIDATED("Chưa đăng nhập");

        private final String message;

        Type(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    private final Type errorType;

    public AccountKitError(Type errorType) {
        this.errorType = errorType;
    }

    public Type getErrorType() {
        return errorType;
    }
}
