// Stand-in for Google Play services sign-in (com.google.android.gms.auth.api.signin), a sign-in
// service that can't be had here. The sign-in intent (action ACTION_SIGN_IN) is handled by nothing
// on this host. Its answer is an intent with the String extra EXTRA_SERVER_AUTH_CODE (and
// EXTRA_EMAIL if known): getSignedInAccountFromIntent gives the account with that code, and fails
// with ApiException 12501 (sign-in cancelled) when the intent or the code is missing.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    /** Answer: the server auth code the app sends to its server. */
    public static final String EXTRA_SERVER_AUTH_CODE = "serverAuthCode";
    /** Answer: the account's email address (optional). */
    public static final String EXTRA_EMAIL = "email";

    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String serverAuthCode = data != null ? data.getStringExtra(EXTRA_SERVER_AUTH_CODE) : null;
        if (serverAuthCode == null) {
            return new FinishedTask(null, new ApiException(SIGN_IN_CANCELLED));
        }
        return new FinishedTask(new GoogleSignInAccount(serverAuthCode, data.getStringExtra(EXTRA_EMAIL)), null);
    }

    private static final class FinishedTask extends Task<GoogleSignInAccount> {
        private final GoogleSignInAccount account;
        private final Exception failure;

        FinishedTask(GoogleSignInAccount account, Exception failure) {
            this.account = account;
            this.failure = failure;
        }

        @Override
        public <X extends Throwable> GoogleSignInAccount getResult(Class<X> exceptionType) throws X {
            if (failure == null) {
                return account;
            }
            if (exceptionType.isInstance(failure)) {
                throw exceptionType.cast(failure);
            }
            throw new IllegalStateException(failure);
        }
    }
}
