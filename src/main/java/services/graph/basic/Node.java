package services.graph.basic;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A graph node: its tag (unique in a graph), node type, ports and parameters. The field names are
 * the model JSON names. Equality is identity.
 */
public class Node {
    private String tag;
    private String nodeType;
    /**
     * The getters below replace a null map with an empty one, so code inside the class goes
     * through them rather than using the fields directly.
     */
    private Map<String, EtensorDescriptor> inPorts = new LinkedHashMap<>();
    private Map<String, EtensorDescriptor> outPorts = new LinkedHashMap<>();
    private Map<String, Param> params = new LinkedHashMap<>();

    public Node(String tag) {
        this.tag = tag;
    }

    /**
     * Copies the tag, the node type and the three maps (a new map holding the same values).
     */
    protected Node(Node other) {
        this.tag = other.tag;
        this.nodeType = other.nodeType;
        // Going through the getters turns a null map in the source into an empty one. The
        // descriptors and params are shared, so changing one shows in both nodes.
        this.inPorts = new LinkedHashMap<>(other.getInPortsMap());
        this.outPorts = new LinkedHashMap<>(other.getOutPortsMap());
        this.params = new LinkedHashMap<>(other.getParams());
    }

    public String getTag() {
        return tag;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    public Map<String, EtensorDescriptor> getInPortsMap() {
        if (inPorts == null) {
            inPorts = new LinkedHashMap<>();
        }
        return inPorts;
    }

    public Map<String, EtensorDescriptor> getOutPortsMap() {
        if (outPorts == null) {
            outPorts = new LinkedHashMap<>();
        }
        return outPorts;
    }

    /**
     * @return the parameter of that name, null when the node has none
     */
    public Param getParamData(String name) {
        return getParams().get(name);
    }

    public void setParamData(String name, Param param) {
        getParams().put(name, param);
    }

    /**
     * @return the tensor of the port (an EtensorDescriptor), looked up among the in ports first,
     *         then the out ports; null when there is no such port
     */
    public Object getPortData(String port) {
        if (getInPortsMap().containsKey(port)) {
            // containsKey rather than a null check, so an in-port mapped to null returns null
            // instead of falling through to an out-port of the same name. A name in both maps
            // yields the in-port.
            return inPorts.get(port);
        }
        return getOutPortsMap().get(port);
    }

    private Map<String, Param> getParams() {
        if (params == null) {
            params = new LinkedHashMap<>();
        }
        return params;
    }
}
