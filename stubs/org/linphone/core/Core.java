// Stand-in for the SIP engine's core (the real SDK is not served here, and its native code would not load on the
// JVM): only what this app calls. Registration is real: see ProxyConfig.
package org.linphone.core;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the default account and the listeners. Network work runs on threads of its own; the state
 * changes it brings are queued and handed to the listeners inside iterate(), on the iterating
 * thread.
 */
public class Core {
    private final List<CoreListenerStub> listeners = new CopyOnWriteArrayList<>();
    private final Queue<Runnable> events = new ConcurrentLinkedQueue<>();
    private ProxyConfig defaultProxyConfig;

    Core() {
    }

    public AccountCreator createAccountCreator(String xmlrpcUrl) {
        return new AccountCreator(this);
    }

    public void addListener(CoreListenerStub listener) {
        listeners.add(listener);
    }

    public void removeListener(CoreListenerStub listener) {
        listeners.remove(listener);
    }

    public ProxyConfig getDefaultProxyConfig() {
        return defaultProxyConfig;
    }

    /** Makes cfg the default account and registers it. */
    public void setDefaultProxyConfig(ProxyConfig cfg) {
        defaultProxyConfig = cfg;
        if (cfg != null) {
            cfg.register();
        }
    }

    public void start() {
    }

    public void iterate() {
        Runnable event;
        while ((event = events.poll()) != null) {
            event.run();
        }
    }

    public void stop() {
        events.clear();
    }

    /** Queues a state change of cfg for the next iterate(). */
    void post(final ProxyConfig cfg, final RegistrationState state, final String message) {
        events.add(new Runnable() {
            @Override
            public void run() {
                cfg.setState(state);
                for (CoreListenerStub listener : listeners) {
                    listener.onRegistrationStateChanged(Core.this, cfg, state, message);
                }
            }
        });
    }
}
