package services.graph.basic;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * A directed graph of nodes joined by EdgeInfo edges. Nodes are kept by tag in insertion order
 * (a node whose tag is already there is not added again); edges are kept in insertion order, each
 * EdgeInfo object being one edge, and two nodes may be joined by several edges. Every method that
 * returns a list returns a fresh copy, so callers may change the graph while they loop over it.
 */
public class NodeGraph {

    /** The two ends of an edge. */
    private static final class Ends {
        private final Node src;
        private final Node dst;

        private Ends(Node src, Node dst) {
            this.src = src;
            this.dst = dst;
        }
    }

    /**
     * Every tag in nodesByTag has a list in both outEdges and inEdges, and every edge in edges
     * appears in exactly one out list and one in list. The methods below rely on this and do not
     * check for null.
     */
    private final Map<String, Node> nodesByTag;
    private final Map<EdgeInfo, Ends> edges;
    private final Map<String, List<EdgeInfo>> outEdges;
    private final Map<String, List<EdgeInfo>> inEdges;
    private List<String> orderOfHeads = null;

    public NodeGraph() {
        nodesByTag = new LinkedHashMap<>();
        edges = new LinkedHashMap<>();
        // Hash order does not matter, since every ordered walk goes through nodesByTag.
        outEdges = new HashMap<>();
        inEdges = new HashMap<>();
    }

    /**
     * Copies the structure of the graph; the copy holds the same node and EdgeInfo objects and
     * can then be changed on its own.
     */
    public NodeGraph(NodeGraph other) {
        nodesByTag = new LinkedHashMap<>(other.nodesByTag);
        edges = new LinkedHashMap<>(other.edges);
        // The lists are copied too, so adding or removing an edge in one graph does not change the
        // other's adjacency.
        outEdges = copyAdjacency(other.outEdges);
        inEdges = copyAdjacency(other.inEdges);
        orderOfHeads = other.orderOfHeads == null ? null : new ArrayList<>(other.orderOfHeads);
    }

    /**
     * Adds the node unless a node with its tag is already in the graph.
     */
    public void addNode(Node node) {
        String tag = node.getTag();
        // A different Node object with a tag already present is ignored; the graph keeps the first
        // one.
        if (!nodesByTag.containsKey(tag)) {
            nodesByTag.put(tag, node);
            outEdges.put(tag, new ArrayList<>());
            inEdges.put(tag, new ArrayList<>());
        }
    }

    /**
     * Adds the edge src -> dst, first adding either node that is not in the graph yet. The edge
     * joins the nodes the graph holds for those tags. An EdgeInfo already in the graph is not
     * added again.
     */
    public void addEdge(Node src, Node dst, EdgeInfo edgeInfo) {
        addNode(src);
        addNode(dst);
        // Re-adding an EdgeInfo leaves its ends unchanged, even if src or dst differ this time.
        if (edges.containsKey(edgeInfo)) {
            return;
        }
        // The stored nodes, not the arguments, so an edge never ends at a Node object the graph
        // does not hold.
        Node storedSrc = nodesByTag.get(src.getTag());
        Node storedDst = nodesByTag.get(dst.getTag());
        edges.put(edgeInfo, new Ends(storedSrc, storedDst));
        outEdges.get(storedSrc.getTag()).add(edgeInfo);
        inEdges.get(storedDst.getTag()).add(edgeInfo);
    }

    public void removeEdge(EdgeInfo edgeInfo) {
        Ends ends = edges.remove(edgeInfo);
        if (ends == null) {
            return;
        }
        outEdges.get(ends.src.getTag()).remove(edgeInfo);
        inEdges.get(ends.dst.getTag()).remove(edgeInfo);
    }

    /**
     * Removes the node of that tag with all its edges.
     */
    public void removeNode(Node node) {
        String tag = node.getTag();
        if (!nodesByTag.containsKey(tag)) {
            return;
        }
        // The lists are copied because removeEdge changes them. A self-loop sits in both lists;
        // its second removeEdge returns early.
        for (EdgeInfo edgeInfo : new ArrayList<>(outEdges.get(tag))) {
            removeEdge(edgeInfo);
        }
        for (EdgeInfo edgeInfo : new ArrayList<>(inEdges.get(tag))) {
            removeEdge(edgeInfo);
        }
        nodesByTag.remove(tag);
        outEdges.remove(tag);
        inEdges.remove(tag);
    }

    /**
     * Removes the node's out-edges and then the node. The caller removes the in-edges first;
     * any left are removed with the node, so no edge keeps a removed end.
     */
    public void removeNodeAndOutEdges(Node node) {
        // getOutEdges returns a copy, so removing while looping is allowed. removeNode then takes
        // any in-edges that are left.
        for (EdgeInfo edgeInfo : getOutEdges(node)) {
            removeEdge(edgeInfo);
        }
        removeNode(node);
    }

    /**
     * @return the nodes in insertion order
     */
    public List<Node> nodes() {
        return new ArrayList<>(nodesByTag.values());
    }

    /**
     * @return the edges in insertion order
     */
    public List<EdgeInfo> edges() {
        return new ArrayList<>(edges.keySet());
    }

    /**
     * @return the node of that tag, null if there is none
     */
    public Node getNodeByTag(String tag) {
        return nodesByTag.get(tag);
    }

    public boolean isNodeTagExist(String tag) {
        return nodesByTag.containsKey(tag);
    }

    /**
     * @return the source node of the edge, null if the edge is not in the graph
     */
    public Node getSrcNode(EdgeInfo edgeInfo) {
        Ends ends = edges.get(edgeInfo);
        return ends == null ? null : ends.src;
    }

    /**
     * @return the destination node of the edge, null if the edge is not in the graph
     */
    public Node getDstNode(EdgeInfo edgeInfo) {
        Ends ends = edges.get(edgeInfo);
        return ends == null ? null : ends.dst;
    }

    public List<EdgeInfo> getInEdges(Node node) {
        // The lookup is by tag, so another Node with the same tag gets the stored node's edges. A
        // tag not in the graph gives an empty list.
        List<EdgeInfo> list = inEdges.get(node.getTag());
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public List<EdgeInfo> getOutEdges(Node node) {
        List<EdgeInfo> list = outEdges.get(node.getTag());
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /**
     * @return the direct parents of the node, in the order of their edges, each once
     */
    public List<Node> getAncestors(Node node) {
        Set<Node> parents = new LinkedHashSet<>();
        for (EdgeInfo edgeInfo : getInEdges(node)) {
            // Never null: the in and out lists hold only edges that are still in the graph.
            parents.add(edges.get(edgeInfo).src);
        }
        return new ArrayList<>(parents);
    }

    /**
     * @return the direct children of the node, in the order of their edges, each once
     */
    public List<Node> getChildren(Node node) {
        Set<Node> children = new LinkedHashSet<>();
        for (EdgeInfo edgeInfo : getOutEdges(node)) {
            children.add(edges.get(edgeInfo).dst);
        }
        return new ArrayList<>(children);
    }

    /**
     * @return true when an edge leads from src to dst
     */
    public boolean containsEdge(Node src, Node dst) {
        for (EdgeInfo edgeInfo : getOutEdges(src)) {
            if (edges.get(edgeInfo).dst.getTag().equals(dst.getTag())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true when the node has any edge
     */
    public boolean isConnected(Node node) {
        return !getInEdges(node).isEmpty() || !getOutEdges(node).isEmpty();
    }

    /**
     * @return true when b depends on a: a path of one or more edges leads from a to b
     */
    public boolean isGraphDependant(Node a, Node b) {
        // Breadth-first from a's children. a == b is true only when a lies on a cycle. seen stops
        // cycles from looping forever.
        Set<String> seen = new HashSet<>();
        Deque<Node> toVisit = new ArrayDeque<>(getChildren(a));
        while (!toVisit.isEmpty()) {
            Node current = toVisit.poll();
            if (current.getTag().equals(b.getTag())) {
                return true;
            }
            if (seen.add(current.getTag())) {
                toVisit.addAll(getChildren(current));
            }
        }
        return false;
    }

    /**
     * @return the heads' order set by setOrderOfHeads, or when none is set the nodes without
     *         in-edges in insertion order
     */
    public List<String> getOrderOfHeads() {
        // A set order is returned as given, even if some tags are no longer in the graph or no
        // longer heads.
        if (orderOfHeads != null) {
            return new ArrayList<>(orderOfHeads);
        }
        List<String> heads = new ArrayList<>();
        for (String tag : nodesByTag.keySet()) {
            if (inEdges.get(tag).isEmpty()) {
                heads.add(tag);
            }
        }
        return heads;
    }

    public void setOrderOfHeads(List<String> orderOfHeads) {
        this.orderOfHeads = orderOfHeads == null ? null : new ArrayList<>(orderOfHeads);
    }

    /**
     * Topological order (Kahn): a node comes after all its parents. Of the nodes ready at a step,
     * the first in the order of heads is taken, then the first in insertion order. Nodes on a
     * cycle, which never become ready, follow at the end in insertion order.
     */
    public List<Node> getNodesDfsLogicSorted() {
        Map<String, Integer> rank = new HashMap<>();
        // Heads rank by position, and a repeated head keeps its first position. Other nodes rank
        // after all heads by insertion index. With heads [C] and nodes A, B, C: C=0, A=1, B=2.
        List<String> heads = orderOfHeads == null ? new ArrayList<>() : orderOfHeads;
        for (int i = 0; i < heads.size(); i++) {
            rank.putIfAbsent(heads.get(i), i);
        }
        int insertion = heads.size();
        Map<String, Integer> inDegree = new HashMap<>();
        for (String tag : nodesByTag.keySet()) {
            // Counts up for every node, including ranked heads, so no two nodes share a rank and
            // the order is fully determined.
            rank.putIfAbsent(tag, insertion);
            insertion++;
            inDegree.put(tag, inEdges.get(tag).size());
        }

        PriorityQueue<String> ready = new PriorityQueue<>(Comparator.comparing(rank::get));
        for (String tag : nodesByTag.keySet()) {
            if (inDegree.get(tag) == 0) {
                ready.add(tag);
            }
        }
        List<Node> sorted = new ArrayList<>();
        Set<String> done = new HashSet<>();
        while (!ready.isEmpty()) {
            String tag = ready.poll();
            sorted.add(nodesByTag.get(tag));
            done.add(tag);
            // Parallel edges each take one off the in-degree, just as each was counted once, so a
            // child becomes ready only after its last edge.
            for (EdgeInfo edgeInfo : outEdges.get(tag)) {
                String dstTag = edges.get(edgeInfo).dst.getTag();
                int left = inDegree.get(dstTag) - 1;
                inDegree.put(dstTag, left);
                if (left == 0) {
                    ready.add(dstTag);
                }
            }
        }
        // Only nodes on or behind a cycle are left here.
        for (Map.Entry<String, Node> entry : nodesByTag.entrySet()) {
            if (!done.contains(entry.getKey())) {
                sorted.add(entry.getValue());
            }
        }
        return sorted;
    }

    private static Map<String, List<EdgeInfo>> copyAdjacency(Map<String, List<EdgeInfo>> adjacency) {
        Map<String, List<EdgeInfo>> copy = new HashMap<>();
        for (Map.Entry<String, List<EdgeInfo>> entry : adjacency.entrySet()) {
            copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return copy;
    }
}
