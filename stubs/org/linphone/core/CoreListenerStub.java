// Stand-in for the SIP engine's type of the same name (the real SDK is not served here): only what this app calls.
package org.linphone.core;

/** Listener of a Core with empty callbacks; subclasses override what they want to hear. */
public class CoreListenerStub {
    public void onRegistrationStateChanged(Core core, ProxyConfig cfg, RegistrationState state, String message) {
    }
}
