package ezy.boost.update;

/**
 * Fetches the update info from a URL and hands it, or the error, to the agent.
 */
public interface IUpdateChecker {
    /**
     * UpdateManager calls this on a background thread, so it may block on the network.
     */
    void check(ICheckAgent agent, String url);
}
