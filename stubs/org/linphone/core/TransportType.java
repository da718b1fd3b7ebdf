// Stand-in for the SIP engine's type of the same name (the real SDK is not served here): only what this app calls.
package org.linphone.core;

/** The transport an account registers over; this stand-in speaks SIP over UDP. */
public enum TransportType {
    Udp
}
