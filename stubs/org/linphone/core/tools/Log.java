// Stand-in for the SIP engine's logger of the same name (the real SDK is not served here): only what this app calls.
package org.linphone.core.tools;

/** Writes its arguments, joined, to android.util.Log. */
public class Log {
    public static void i(Object... objects) {
        StringBuilder text = new StringBuilder();
        for (Object o : objects) {
            text.append(o);
        }
        android.util.Log.i("Linphone", text.toString());
    }
}
