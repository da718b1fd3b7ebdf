// Stand-in for the SIP engine's media logger of the same name (the real SDK is not served here): only what this app calls.
package org.linphone.mediastream;

/** Writes its arguments, joined, to android.util.Log. */
public class Log {
    public static void i(Object... objects) {
        org.linphone.core.tools.Log.i(objects);
    }
}
