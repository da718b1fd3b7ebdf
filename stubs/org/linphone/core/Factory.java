// Stand-in for the SIP engine's type of the same name (the real SDK is not served here): only what this app calls.
package org.linphone.core;

import android.content.Context;

/** Entry point that makes cores. */
public class Factory {
    private static final Factory INSTANCE = new Factory();

    public static Factory instance() {
        return INSTANCE;
    }

    /** The configuration paths are not read by this stand-in. */
    public Core createCore(String configPath, String factoryConfigPath, Context context) {
        return new Core();
    }
}
