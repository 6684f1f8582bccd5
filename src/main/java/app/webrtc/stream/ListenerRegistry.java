package app.webrtc.stream;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for managing collections of Listener instances.
 * Provides thread-safe addition, removal, and bulk lifecycle operations
 * (start/stop) on registered listeners.
 */
public abstract class ListenerRegistry {

    // Holds registered listeners; synchronized for thread safety
    public final List<Listener> listeners = new ArrayList<>();

    /**
     * Registers a listener if not already present.
     */
    public void addListener(Listener listener) {
        // The list is the lock, so add, remove and the start/stop loops cannot interleave.
        synchronized (listeners) {
            // Adding twice has no effect; each listener appears once.
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    /**
     * Implemented by subclasses.
     */
    public abstract void reset();

    /**
     * Unregisters a listener if it is currently registered.
     */
    public void removeListener(Listener listener) {
        synchronized (listeners) {
            if (listeners.contains(listener))
                listeners.remove(listener);
        }
    }

    /**
     * Invokes start() on all registered listeners.
     */
    public void startAll() {
        synchronized (listeners) {
            // start() runs while the lock is held, so a listener calling back into this registry
            // from another thread would block.
            for (Listener listener : listeners)
                listener.start();
        }
    }

    /**
     * Invokes stop() on all registered listeners.
     */
    public void stopAll() {
        synchronized (listeners) {
            for (Listener listener : listeners)
                listener.stop();
        }
    }
}
