// Stand-in for Facebook Account Kit, a sign-in service that is not rebuilt here (and no longer
// exists): AccountKitActivity takes the phone number or email as entered and makes it the current
// account, without sending a code.
package com.facebook.accountkit;

public class AccountKit {
    private static AccessToken currentAccessToken;
    private static Account currentAccount;

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void getCurrentAccount(AccountKitCallback<Account> callback) {
        if (currentAccount != null) {
            callback.onSuccess(currentAccount);
        } else {
            callback.onError(new AccountKitError(AccountKitError.Type.LOGIN_INVALIDATED));
        }
    }

    /** Called by the stand-in AccountKitActivity once the user confirms. */
    public static AccessToken logIn(Account account) {
        currentAccount = account;
        currentAccessToken = new AccessToken(account.getId());
        return currentAccessToken;
    }
}
