// Stand-in for Google Play services sign-in (com.google.android.gms.auth.api.signin): gives the
// sign-in intent, action GoogleSignIn.ACTION_SIGN_IN, which nothing on this host handles; the answer
// it would bring back is described in GoogleSignIn.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN);
    }
}
