// Stand-in for the SIP engine's type of the same name (the real SDK is not served here): only what this app calls.
package org.linphone.core;

/** States of an account's registration, as MainFragment.updateLed names them. */
public enum RegistrationState {
    None, Progress, Ok, Cleared, Failed
}
