package cfgModel;

import dsp.common.Tuple2;
import dsp.common.enums.ProcTypes;

import java.util.ArrayList;
import java.util.List;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

/**
 * The cfg model of an FLN: the graph of control and engine ETDs, the active proc types, the
 * semaphores and the engine ETDs of the FLN.
 */
public class CfgGraph {
    private NodeGraph cfgModel = new NodeGraph();
    private List<ProcTypes> procTypesList = new ArrayList<>();
    /**
     * This field is final: the setters replace the graph and lists, never the semaphores.
     */
    private final Semaphores smph = new Semaphores();
    private List<Node> etdModelNodes = new ArrayList<>();

    /**
     * Configures the control ETDs (the graph nodes that are not engine ETDs), then the semaphore
     * ETDs attached to every node. Runs after resource allocation, which they read. Then joins,
     * for every semaphore, each giving ETD to the ETD that waits for it: the n-th give of a
     * semaphore to its n-th wait.
     */
    public void addSmphConnections() {
        List<Node> nodes = cfgModel.nodes();
        for (Node node : nodes) {
            // The call is made to build the node's commands. The returned set is dropped.
            if (!etdModelNodes.contains(node)) {
                ((EtdBox) node).getConfiguration();
            }
        }
        // This is a second pass over every node, engine ETDs included, after all control ETDs are
        // configured.
        for (Node node : nodes) {
            for (EtdBox smphEtd : ((EtdBox) node).getSmphEtdList()) {
                smphEtd.getConfiguration();
            }
        }
        for (ProcTypes procType : procTypesList) {
            for (Tuple2<SemaphoreConnector, SemaphoreConnector> connection : smph.getSrcSmph(procType)) {
                List<Node> gives = getSmphNodes(connection.first);
                List<Node> waits = getSmphNodes(connection.second);
                // Only matching positions are joined. Example: 3 gives and 2 waits give edges
                // give0→wait0 and give1→wait1, and the third give gets no edge.
                for (int i = 0; i < Math.min(gives.size(), waits.size()); i++) {
                    cfgModel.addEdge(gives.get(i), waits.get(i), new EdgeInfo("dependency", "exec"));
                }
            }
        }
    }

    /**
     * The engine ETDs of the connector's proc type that take part in the semaphore, in order.
     */
    private List<Node> getSmphNodes(SemaphoreConnector connector) {
        // The order of this list decides which ETD counts as the i-th give or wait.
        List<Node> procTypeNodes = findByProperty.getNodesList(etdModelNodes, connector.getProcType());
        List<Node> res = new ArrayList<>();
        for (int i = 0; i < procTypeNodes.size(); i++) {
            // i is the ETD's index among its proc type's engine ETDs, not within the whole graph.
            if (connector.isSmph(i)) {
                res.add(procTypeNodes.get(i));
            }
        }
        return res;
    }

    public NodeGraph getCfgModel() {
        return cfgModel;
    }

    public void setCfgModel(NodeGraph cfgModel) {
        this.cfgModel = cfgModel;
    }

    public List<ProcTypes> getProcTypesList() {
        return procTypesList;
    }

    public void setProcTypesList(List<ProcTypes> procTypesList) {
        this.procTypesList = procTypesList;
    }

    public Semaphores getSmph() {
        return smph;
    }

    public List<Node> getEtdModelNodes() {
        return etdModelNodes;
    }

    public void setEtdModelNodes(List<Node> etdModelNodes) {
        this.etdModelNodes = etdModelNodes;
    }
}
