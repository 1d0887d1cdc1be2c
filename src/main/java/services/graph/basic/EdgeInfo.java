package services.graph.basic;

/**
 * The ports an edge joins. Each EdgeInfo object is one edge of a graph: equality is identity.
 */
public class EdgeInfo {
    private final String srcPort;
    private final String dstPort;

    public EdgeInfo(String srcPort, String dstPort) {
        this.srcPort = srcPort;
        this.dstPort = dstPort;
    }

    /**
     * Makes a new edge with the same ports.
     */
    public EdgeInfo(EdgeInfo other) {
        // The copy is a different edge, because equality is identity; adding both to a graph gives
        // two parallel edges.
        this(other.srcPort, other.dstPort);
    }

    public String getSrcPort() {
        return srcPort;
    }

    @Override
    public String toString() {
        return srcPort + "->" + dstPort;
    }
}
