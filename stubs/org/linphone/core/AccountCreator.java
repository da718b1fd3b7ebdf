// Stand-in for the SIP engine's type of the same name (the real SDK is not served here): only what this app calls.
package org.linphone.core;

/** Collects an account's settings and makes a ProxyConfig of them for its core. */
public class AccountCreator {
    private final Core core;
    private String username;
    private String domain;
    private String password;

    AccountCreator(Core core) {
        this.core = core;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** UDP is the one transport of this stand-in. */
    public void setTransport(TransportType transport) {
    }

    public ProxyConfig createProxyConfig() {
        return new ProxyConfig(core, username, domain, password);
    }
}
