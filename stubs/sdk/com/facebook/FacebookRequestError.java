// Stand-in for the Facebook SDK's FacebookRequestError: why a Graph request failed. The stand-in
// Graph API fails no request, so none is made.
package com.facebook;

public final class FacebookRequestError {

    private FacebookRequestError() {
    }
}
