// Stand-in for the Facebook SDK's GraphResponse. The stand-in Graph API answers every request of a
// logged-in account, so no response carries an error.
package com.facebook;

public final class GraphResponse {

    GraphResponse() {
    }

    public FacebookRequestError getError() {
        return null;
    }
}
