// Stand-in for the Facebook SDK's FacebookException. The stand-in login and share report none.
package com.facebook;

public class FacebookException extends RuntimeException {
}
