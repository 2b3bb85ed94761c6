package ezy.boost.update;

/**
 * Receives the outcome of an update check.
 */
public interface ICheckAgent {
    /**
     * Called on the thread that runs the check. UpdateManager moves both calls to the main thread.
     */
    void setInfo(String info);

    void setError(UpdateError error);
}
