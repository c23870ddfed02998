// Stand-in for the replication library (not available to this project): only what the service uses.
package bg.market.replication;

/**
 * This store's place among the replicated stores; here only the id of its change log.
 */
public class ClusterMembership {

    private final String logId;

    public ClusterMembership(String logId) {
        this.logId = logId;
    }

    /** Id of this store's change log (setting {@code replication.log-id}). */
    public String logId() {
        return logId;
    }
}
