// Stand-in for the SIP engine's type of the same name (the real SDK is not served here): only what this app calls.
package org.linphone.core;

/** Credentials of an account; the app only declares a field of this type. */
public class AuthInfo {
}
