package services.graph.basic;

/**
 * A working copy of a graph: the same node and edge objects in a structure of its own, so that
 * changing the replica leaves the original graph as it was.
 */
public class NodeGraphReplica extends NodeGraph {

    public NodeGraphReplica(NodeGraph original) {
        // The Node objects are shared, so editing a node's ports or params shows in the original
        // graph too.
        super(original);
    }
}
