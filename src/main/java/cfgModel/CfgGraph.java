package cfgModel;

import dsp.common.enums.ProcTypes;

import java.util.ArrayList;
import java.util.List;

import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

/**
 * The cfg model of an FLN: the graph of control and engine ETDs, the active proc types, the
 * semaphores and the engine ETDs of the FLN.
 */
public class CfgGraph {
    private NodeGraph cfgModel = new NodeGraph();
    private List<ProcTypes> procTypesList = new ArrayList<>();
    private final Semaphores smph = new Semaphores();
    private List<Node> etdModelNodes = new ArrayList<>();

    /**
     * Configures the control ETDs (the graph nodes that are not engine ETDs), then the semaphore
     * ETDs attached to every node. Runs after resource allocation, which they read.
     */
    public void addSmphConnections() {
        List<Node> nodes = cfgModel.nodes();
        for (Node node : nodes) {
            if (!etdModelNodes.contains(node)) {
                ((EtdBox) node).getConfiguration();
            }
        }
        for (Node node : nodes) {
            for (EtdBox smphEtd : ((EtdBox) node).getSmphEtdList()) {
                smphEtd.getConfiguration();
            }
        }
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
