// Stand-in for Google Play services (com.google.android.gms.tasks): the outcome of a call, here
// always already finished (see GoogleSignIn.getSignedInAccountFromIntent).
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
    /** The result, or the failure if it is an exceptionType; another failure is thrown wrapped. */
    public abstract <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X;
}
