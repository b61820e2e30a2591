// Stands in for Play services' Plus (Google+ sign-in): the API and scope a GoogleApiClient is
// built with, and AccountApi to sign the user out.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Plus {
    public static final Api API = new Api("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final Account AccountApi = new Account();

    private Plus() {
    }
}
