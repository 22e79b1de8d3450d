// Stand-in for Google Play services sign-in (com.google.android.gms.auth.api.signin): the signed-in
// account, read by GoogleSignIn from the sign-in answer.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String serverAuthCode;
    private final String email;

    GoogleSignInAccount(String serverAuthCode, String email) {
        this.serverAuthCode = serverAuthCode;
        this.email = email;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }

    public String getEmail() {
        return email;
    }
}
