package services.graph.vis;

import dsp.common.Calc;
import dsp.common.FileTools;
import dsp.common.SystemSettings;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

/**
 * Writes a graph as a Graphviz DOT file (debug output).
 */
public class GraphVis {

    private GraphVis() {
    }

    /**
     * Writes dir/name.dot: one line per node (labelled with its tag and node type) and one per
     * edge (labelled srcPort->dstPort). The directory is created if needed.
     */
    public static void writeGraph(NodeGraph graph, String dir, String name) {
        String nl = SystemSettings.LINE_SEP;
        StringBuilder sb = new StringBuilder();
        // Names are quoted, so tags with spaces or punctuation stay valid DOT IDs.
        sb.append("digraph \"").append(escape(name)).append("\" {").append(nl);
        for (Node node : graph.nodes()) {
            sb.append("    \"").append(escape(node.getTag())).append("\" [label=\"")
                    .append(escape(node.getTag())).append("\\n").append(escape(node.getNodeType()))
                    .append("\"];").append(nl);
        }
        for (EdgeInfo edgeInfo : graph.edges()) {
            // Never null, because every edge comes from the same graph's edge list.
            sb.append("    \"").append(escape(graph.getSrcNode(edgeInfo).getTag())).append("\" -> \"")
                    .append(escape(graph.getDstNode(edgeInfo).getTag())).append("\" [label=\"")
                    .append(escape(edgeInfo.toString())).append("\"];").append(nl);
        }
        sb.append("}").append(nl);
        FileTools.writeText(Calc.fullfile(dir, name + ".dot"), sb.toString());
    }

    private static String escape(String text) {
        // String.valueOf prints a null node type as "null" instead of throwing. Backslashes are
        // escaped first, so the ones added before quotes are not doubled.
        return String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
