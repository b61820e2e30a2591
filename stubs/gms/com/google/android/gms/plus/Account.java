// Stands in for Play services' Plus.AccountApi: clearDefaultAccount signs the client's user out.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Account {

    Account() {
    }

    // Like the real call, it needs a client connected with Plus.API. The stand-in client holds no
    // signed-in account, so there is nothing else to forget.
    public void clearDefaultAccount(GoogleApiClient client) {
        if (!client.hasConnectedApi(Plus.API)) {
            throw new IllegalStateException("GoogleApiClient must be connected with Plus.API");
        }
    }
}
