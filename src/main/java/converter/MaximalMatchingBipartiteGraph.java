/*
 * Builds a fixed JGraphT undirected graph with two vertex sides, five engine vertices and four
 * other vertices, joined by seven edges whose Integer ids key a separate weight map.
 */
package converter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jgrapht.Graph;
import org.jgrapht.graph.DefaultUndirectedGraph;

public class MaximalMatchingBipartiteGraph {

    public static void exec(){
        // The edges are Integer ids, and each addEdge call below supplies its own id, 1 to 7.
        Graph<Integer, Integer> graphBipartite = new DefaultUndirectedGraph<Integer, Integer>(Integer.class);

        Integer eng1PrL2 = 1;
        Integer eng2PrL1C = 2;
        Integer eng3UbDfPf = 3;
        Integer eng4BwDfPf = 4;
        // Vertex values double as ids, so this engine takes 9 because 5 to 8 belong to the other
        // side. A repeated value would leave addVertex without effect and merge two vertices.
        Integer eng5BwEsPfPrL2 = 9;
        Integer prl2ToL1Pc = 5;
        Integer prl1CPc = 6;
        Integer esPc = 7;
        Integer pfPc = 8;

        graphBipartite.addVertex(eng1PrL2);
        graphBipartite.addVertex(eng2PrL1C);
        graphBipartite.addVertex(eng3UbDfPf);
        graphBipartite.addVertex(eng4BwDfPf);
        graphBipartite.addVertex(eng5BwEsPfPrL2);
        graphBipartite.addVertex(prl2ToL1Pc);
        graphBipartite.addVertex(prl1CPc);
        graphBipartite.addVertex(esPc);
        graphBipartite.addVertex(pfPc);

        // engineVertexSet holds the five engine vertices and so forms one side of the
        // bipartition. partVertexSet holds the other side.
        Set<Integer> engineVertexSet = new HashSet<Integer>();
        engineVertexSet.add(eng1PrL2);
        engineVertexSet.add(eng2PrL1C);
        engineVertexSet.add(eng3UbDfPf);
        engineVertexSet.add(eng4BwDfPf);
        engineVertexSet.add(eng5BwEsPfPrL2);
        Set<Integer> partVertexSet = new HashSet<Integer>();
        partVertexSet.add(prl2ToL1Pc);
        partVertexSet.add(prl1CPc);
        partVertexSet.add(esPc);
        partVertexSet.add(pfPc);

        // Each edge joins an engine vertex to a vertex of the other side, which keeps the graph
        // bipartite. prl1CPc is shared by three engines and pfPc by two.
        graphBipartite.addEdge(eng1PrL2, prl1CPc, 1);
        graphBipartite.addEdge(eng1PrL2, esPc,2);
        graphBipartite.addEdge(eng2PrL1C, prl2ToL1Pc,3);
        graphBipartite.addEdge(eng3UbDfPf, prl1CPc,4);
        graphBipartite.addEdge(eng4BwDfPf, prl1CPc,5);
        graphBipartite.addEdge(eng4BwDfPf, pfPc,6);
        graphBipartite.addEdge(eng5BwEsPfPrL2, pfPc,7);



        // Weights are keyed by edge id. Edges 6 (eng4BwDfPf to pfPc) and 7 (eng5BwEsPfPrL2 to
        // pfPc) weigh 100 and 101, and every other edge weighs 1.
        Map<Integer, Double> edgeWeights = new HashMap<Integer, Double>();
        edgeWeights.put(1,1d);
        edgeWeights.put(2,1d);
        edgeWeights.put(3,1d);
        edgeWeights.put(4,1d);
        edgeWeights.put(5,1d);
        edgeWeights.put(6,100d);
        edgeWeights.put(7,101d);
    }
}
