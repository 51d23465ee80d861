package observer;

/**
 * Hears when a watcher service has started and when it has stopped.
 */
public interface ServiceCallback {
    void onServiceStarted();

    void onServiceStopped();
}
