/*
 * Checks the NodeGraph rules that callers depend on, using nodes a, b and c and edges made by link
 * with ports out and in. The tests cover lists returned as copies and addEdge adding missing ends
 * while reusing stored nodes by tag. They also cover direct-only neighbours, a DFS sort that is
 * topological and follows the head order, reachability, copy independence and node removal. Each
 * test gets a fresh graph and fresh nodes because JUnit creates a new instance per test method.
 */
package services.graph.basic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The graph rules the converter and the validators rely on.
 */
class NodeGraphTest {
    private final NodeGraph graph = new NodeGraph();
    private final Node a = new Node("a");
    private final Node b = new Node("b");
    private final Node c = new Node("c");

    /**
     * Returns the EdgeInfo so tests can later remove or look up that exact edge.
     */
    private EdgeInfo link(NodeGraph g, Node src, Node dst) {
        EdgeInfo edge = new EdgeInfo("out", "in");
        g.addEdge(src, dst, edge);
        return edge;
    }

    @Test
    void returnsCopiesSoCallersCanRemoveWhileLooping() {
        link(graph, a, b);
        link(graph, a, c);
        link(graph, b, c);
        // Clearing the returned lists leaves the graph unchanged, because all four getters hand
        // out copies.
        graph.getInEdges(c).clear();
        graph.getOutEdges(a).clear();
        graph.getAncestors(c).clear();
        graph.getChildren(a).clear();
        assertEquals(2, graph.getInEdges(c).size());
        // Children come in the order of the out edges, a->b and then a->c.
        assertEquals(List.of(b, c), graph.getChildren(a));

        // Removing edges while iterating getInEdges works because the loop runs over a copy; this
        // drops a->c and b->c.
        for (EdgeInfo edge : graph.getInEdges(c)) {
            graph.removeEdge(edge);
        }
        assertEquals(List.of(b), graph.getChildren(a));
        for (EdgeInfo edge : graph.edges()) {
            graph.removeEdge(edge);
        }
        assertTrue(graph.edges().isEmpty());
        for (Node node : graph.nodes()) {
            if (node != c) {
                graph.removeNode(node);
            }
        }
        // Nodes can be removed while looping over nodes() for the same reason.
        assertEquals(List.of(c), graph.nodes());
        for (Node node : graph.getNodesDfsLogicSorted()) {
            graph.removeNode(node);
        }
        assertTrue(graph.nodes().isEmpty());
    }

    @Test
    void addEdgeAddsMissingEndsAndJoinsTheStoredNodes() {
        graph.addNode(a);
        EdgeInfo first = link(graph, a, b);
        // A new node tagged a resolves to the stored a, so the edge joins the existing node, as
        // getSrcNode confirms.
        EdgeInfo second = link(graph, new Node("a"), c);
        // Adding the same EdgeInfo again still leaves one edge.
        graph.addEdge(a, b, first);

        assertEquals(List.of(a, b, c), graph.nodes());
        assertEquals(List.of(first, second), graph.edges());
        assertSame(a, graph.getSrcNode(second));
        assertSame(c, graph.getDstNode(second));
    }

    @Test
    void ancestorsAndChildrenAreTheDirectNeighboursOnly() {
        link(graph, a, b);
        // Two parallel a->b edges still list b only once among a's children.
        link(graph, a, b);
        link(graph, b, c);

        assertEquals(List.of(b), graph.getChildren(a));
        assertEquals(List.of(b), graph.getAncestors(c));
        assertEquals(List.of(a), graph.getAncestors(b));
        // A node with no in edges has an empty ancestor list, not null.
        assertTrue(graph.getAncestors(a).isEmpty());
    }

    @Test
    void dfsLogicSortedIsTopologicalWithHeadsInTheirOrder() {
        graph.addNode(c);
        // h1 and h2 have no in edges, and getOrderOfHeads lists them in the order they were added.
        link(graph, new Node("h1"), a);
        link(graph, new Node("h2"), b);
        link(graph, a, c);
        link(graph, b, c);

        assertEquals(List.of("h1", "h2"), graph.getOrderOfHeads());
        assertSortedFollowsHeads();
        // After the head order is reversed, h2 must come first in the sort while every edge still
        // points forward.
        graph.setOrderOfHeads(List.of("h2", "h1"));
        assertSortedFollowsHeads();
    }

    private void assertSortedFollowsHeads() {
        List<String> heads = graph.getOrderOfHeads();
        List<Node> sorted = graph.getNodesDfsLogicSorted();
        assertEquals(graph.nodes().size(), sorted.size());
        // The heads appear in the sort in the order getOrderOfHeads gives.
        assertEquals(heads, sorted.stream().map(Node::getTag).filter(heads::contains).toList());
        for (EdgeInfo edge : graph.edges()) {
            // Each edge's source comes before its destination.
            assertTrue(sorted.indexOf(graph.getSrcNode(edge)) < sorted.indexOf(graph.getDstNode(edge)));
        }
    }

    @Test
    void dependantWhenReachedAlongTheEdges() {
        link(graph, a, b);
        link(graph, b, c);
        graph.addNode(new Node("d"));

        assertTrue(graph.isGraphDependant(a, c));
        // Reachability follows edge direction only.
        assertFalse(graph.isGraphDependant(c, a));
        // A node with no edges cannot be reached from another node.
        assertFalse(graph.isGraphDependant(a, graph.getNodeByTag("d")));
    }

    @Test
    void copiesShareNodesButChangeTheirEdgesOnTheirOwn() {
        EdgeInfo ab = link(graph, a, b);
        graph.setOrderOfHeads(List.of("a"));
        // The copy shares the Node and EdgeInfo objects and the head order, but keeps its own edge
        // and node lists.
        NodeGraph copy = new NodeGraph(graph);
        assertSame(a, copy.getNodeByTag("a"));
        assertSame(b, copy.getDstNode(ab));
        assertEquals(List.of("a"), copy.getOrderOfHeads());

        copy.removeEdge(ab);
        link(copy, b, c);
        // The original still holds ab and has not gained c.
        assertEquals(List.of(ab), graph.edges());
        assertEquals(List.of(a, b), graph.nodes());

        // Removing a from the original leaves the copy's nodes intact.
        graph.removeNode(a);
        assertEquals(List.of(a, b, c), copy.nodes());
        assertEquals(List.of(c), copy.getChildren(b));
    }

    @Test
    void removingANodeTakesAllItsEdges() {
        link(graph, a, b);
        link(graph, b, c);
        link(graph, c, a);

        // Removes b's out edge b->c and also its in edge a->b, leaving only c->a.
        graph.removeNodeAndOutEdges(b);
        assertFalse(graph.isNodeTagExist("b"));
        assertTrue(graph.getOutEdges(a).isEmpty());
        assertTrue(graph.getInEdges(c).isEmpty());
        assertEquals(1, graph.edges().size());

        // removeNode also drops c->a, so no edges remain and a is left unconnected.
        graph.removeNode(c);
        assertTrue(graph.edges().isEmpty());
        assertFalse(graph.isConnected(a));
        // getNodeByTag returns null for a tag that is not in the graph.
        assertNull(graph.getNodeByTag("c"));
    }
}
