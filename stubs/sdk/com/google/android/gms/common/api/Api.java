// Stand-in for Google Play services' Api: names a service a GoogleApiClient is built with, and the
// type of its options.
package com.google.android.gms.common.api;

public final class Api<O> {
}
