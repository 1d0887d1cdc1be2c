package validation;

import cfgModel.EtdBox;

import dsp.common.EtensorDescriptor;
import dsp.common.TestOptions;
import dsp.common.enums.MemBankNames;
import dsp.common.enums.ProcTypes;
import dsp.etdmodel.general.FlnSingle;
import dsp.etdmodel.general.TdBox;

import hwDescManager.common.HwDescApi;
import hwDescManager.common.HwDescSystems;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

public class ValidateMemoryCollision {

    /**
     * Bytes per instance slot; for example base 2048 falls in instance 2, and base 1023 in
     * instance 0.
     */
    private static final int InstanceSize = 1024;

    public static void exec(FlnSingle flnSingle, NodeGraph cfgGraph) {
        Map<ProcTypes, List<String>> map = getOrderedEtdsByProcType(flnSingle, cfgGraph);
        List<String> dspaList = map.get(ProcTypes.PROCESS0_SDSPA);
        List<String> dspcList = map.get(ProcTypes.PROCESS0_SDSPC);

        // Only CARACAL is checked; the map above is still built first for every system.
        if(HwDescApi.getInstance().getCrSystem() != HwDescSystems.CARACAL){
            return;
        }

        // Nothing to compare unless the FLN has at least one DSPA and one DSPC node.
        if ((dspaList == null) || (dspcList == null)) {
            return;
        } else if (dspaList.size() == 0 || dspcList.size() == 0) {
            return;
        }

        // For each DSPA node in FLN, find the first unique DSPC call for this DSPA
        // by traverse the DSPC list in the cfgGraph. Start traverse from this DSPC node
        // and check if every DSPC node if it accesses the same instance
        // as the DSPA node. before the next DSPC takes data out from the FIFO,
        // the DSPA propably already pushed the next instance into the FIFO.
        // If the DSPC node is not dependent on DSPA node before his next DSPC is run after him
        // (by going from child to child), then there is a possibility of in-fifo collision.
        for (String tagName : dspaList) {
            Node dspaNode = cfgGraph.getNodeByTag(tagName);

            // find the dspcNode list for each DSPA node
            Node dspcNode = getAncestorProcType(cfgGraph, dspaNode, ProcTypes.PROCESS0_SDSPC);
            dspcNode = getChildProcType(cfgGraph, dspcNode, ProcTypes.PROCESS0_SDSPC);

            List<Node> dspcNodeList = new ArrayList<>();
            while (dspcNode != null) {
                // Stops at the first DSPC that depends on the DSPA; that one and the later ones
                // run after it and are not checked.
                boolean c_runs_after_a = cfgGraph.isGraphDependant(dspaNode, dspcNode);
                if (c_runs_after_a) {
                    break;
                }
                dspcNodeList.add(dspcNode);
                dspcNode = getChildProcType(cfgGraph, dspcNode, ProcTypes.PROCESS0_SDSPC);
            }
            checkDspaDspcCollision(dspaNode, dspcNodeList, flnSingle.getFlnId());
        }

        checkDspcDspcCollision(cfgGraph, dspcList);
    }

    private static void checkDspaDspcCollision(Node dspaNode, List<Node> dspcNodeList, int flnId) {
        // Returns early when no DSPC can run before the DSPA has completed.
        if (dspcNodeList.size() == 0) {
            return;
        }

        Set<Integer> dspaInstances = getInstancesUsedInPort(dspaNode);

        for (Node dspcNode : dspcNodeList) {
            Set<Integer> dspcInstances = getInstancesUsedOutPort(dspcNode);

            // Warns when any L1_SDSPA instance read by the DSPA is also written by one of those
            // DSPC nodes.
            collisionWarning(
                    !Collections.disjoint(dspaInstances, dspcInstances),
                    "Memory Collision on L1_SDSPA in FLN: " + flnId + " may be occured by DSPA node: " + dspaNode.getTag() +
                    " and DSPC node: " + dspcNode.getTag()
            );
        }
    }

    // Returns the first ancestor of the node that has the specified ProcType
    private static Node getAncestorProcType(NodeGraph cfgGraph, Node node, ProcTypes procType) {
        if (node == null) {
            return null;
        }
        // get list of the ancestors of the node
        List<Node> ancestorsNodeL = cfgGraph.getAncestors(node);
        ProcTypes currentProcType;

        // iterate the list and return the node if a node with the specified procType is found
        for (Node ancestor : ancestorsNodeL) {
            // Every ancestor must carry a "procType" parameter naming a ProcTypes constant, or
            // valueOf throws.
            currentProcType = ProcTypes.valueOf(ancestor.getParamData("procType").val);
            if (currentProcType == procType)
                return ancestor;
        }
        return null;
    }

    // Returns the first child of the node that has the specified ProcType
    private static Node getChildProcType(NodeGraph cfgGraph, Node node, ProcTypes procType) {
        if (node == null) {
            return null;
        }

        List<Node> childrenNodeL = cfgGraph.getChildren(node);
        ProcTypes currentProcType;

        // iterate the list and return the node if a node with the specified procType is found
        for (Node child : childrenNodeL) {
            currentProcType = ProcTypes.valueOf(child.getParamData("procType").val);
            if (currentProcType == procType){
                return child;
            }
        }
        return null;
    }

    /**
     * LinkedHashMap with lists in FLN node order, so the DSPA and DSPC lists follow the order of
     * flnSingle.getNodes(); tags missing from the graph are skipped.
     */
    private static Map<ProcTypes, List<String>> getOrderedEtdsByProcType(FlnSingle flnSingle, NodeGraph inGraph) {
        List<String> tags;
        String tag;
        Map<ProcTypes, List<String>> map = new LinkedHashMap<>();
        ProcTypes procType;
        Node node;

        for (TdBox tdBox : flnSingle.getNodes()) {
            tag = tdBox.getTag();
            if (!inGraph.isNodeTagExist(tag)) {
                continue;
            }
            node = inGraph.getNodeByTag(tag);
            // Uses toString() of the parameter, where the other lookups use .val.
            procType = ProcTypes.valueOf(node.getParamData("procType").toString());

            if (!map.containsKey(procType)) {
                tags = new ArrayList<>();
            } else {
                tags = map.get(procType);
            }
            tags.add(tag);
            map.put(procType, tags);
        }
        return map;
    }

    private static Set<Integer> getInstancesUsedInPort(Node node) {

        Set<Integer> instancesUsed = new HashSet<>();
        int numOfInPorts = node.getInPortsMap().size();
        for (int i = 0; i < numOfInPorts; i++) {
            // Converts the values to an array on every pass; the index follows the map's iteration
            // order.
            EtensorDescriptor input = (EtensorDescriptor) node.getInPortsMap().values().toArray()[i];
            if (input.getMant().getMemBankName().equals(MemBankNames.L1_SDSPA)) {
                // if the ETD support multiple instances, scan all instances used to find collisions

                // Default values for when instances are not used at all.
                int numOfInstances = 1;
                int memInc = 1;

                // Now overwrite if the ETD does use instances.
                int instanceDimSize = input.getMant().getDataPathDims().size();
                // Only a single data-path dim counts as an instance dim; zero or several dims fall
                // back to one instance at base.
                if (instanceDimSize == 1) {
                    int instanceDim = input.getMant().getDataPathDims().get(0);
                    // Example: base 0, 4 instances and meminc 1024 give instances 0, 1, 2 and 3;
                    // with meminc 1 all four fall in instance 0.
                    numOfInstances = input.getMant().getShape().getDimSizes().get(instanceDim);
                    memInc = input.getMant().getMeminc().get(instanceDim);
                }
                
                int address = input.getMant().getBase();
                for (int inst = 0; inst < numOfInstances; inst++) {
                    Integer newInstance = address / InstanceSize;

                    instancesUsed.add(newInstance);
                    address += memInc;
                }
            }
        }
        return instancesUsed;
    }

    // convert all ports as part of the instances being used.
    private static Set<Integer> getInstancesUsedOutPort(Node dspcNode){
        Set<Integer> instancesAlreadyUsed = new HashSet<>();

        // Find all instances used out out port
        int numOfOutPorts = dspcNode.getOutPortsMap().size();
        for (int i = 0; i < numOfOutPorts; i++) {
            EtensorDescriptor output = (EtensorDescriptor) dspcNode.getOutPortsMap().values().toArray()[i];
            Set<Integer> portInstances = getPortInstances(output, dspcNode.getTag());

            // Make sure this new out port does not overlap with any of the other out ports (DSPC-DSPC COLLISION)
            collisionWarning(
                    !Collections.disjoint(instancesAlreadyUsed, portInstances),
                    "Memory Collision on L1_SDSPA in FLN: " + EtdBox.getFlnId() + " DSPC-DSPC in node: " + dspcNode.getTag()
            );

            instancesAlreadyUsed.addAll(portInstances);
        }

        return instancesAlreadyUsed;
    }

    private static Set<Integer> getPortInstances(EtensorDescriptor output, String dspcNodeTag){
        Set<Integer> instancesUsed = new HashSet<>();

        if (output.getMant().getMemBankName().equals(MemBankNames.L1_SDSPA)) {
            // if the ETD support multiple instances, scan all instances used to find collisions
            // Default values for when instances are not used at all.
            int numOfInstances = 1;
            int memInc = 1;

            // Now overwrite if the ETD does use instances.
            int instanceDimSize = output.getMant().getDataPathDims().size();
            if (instanceDimSize == 1) {
                int instanceDim = output.getMant().getDataPathDims().get(0);
                numOfInstances = output.getMant().getShape().getDimSizes().get(instanceDim);
                memInc = output.getMant().getMeminc().get(instanceDim);
            }

            int address = output.getMant().getBase();
            for (int inst = 0; inst < numOfInstances; inst++) {
                Integer newInstance = address / InstanceSize;

                // Make sure this instance was not yet used - DSPC-DSPC Collision
                collisionWarning(
                        instancesUsed.contains(newInstance),
                        "Memory Collision on L1_SDSPA in FLN: " + EtdBox.getFlnId() + " DSPC-DSPC in node: " + dspcNodeTag
                );

                instancesUsed.add(newInstance);
                address += memInc;
            }
        }

        return instancesUsed;
    }

    // TODO: Check DSPC node collision between all dspc nodes
    private static void checkDspcDspcCollision(NodeGraph cfgGraph, List<String> dspcList) {
        // Take each DSPC node
        for (String tagName : dspcList) {
            Node dspcNode = cfgGraph.getNodeByTag(tagName);
            getInstancesUsedOutPort(dspcNode);
        }
    }

    /**
     * Always logs; in debug mode it also fails the assertion. That is the reverse of the other
     * validators, which assert only outside debug mode.
     */
    private static void collisionWarning(boolean warnCondition, String msg) {
        if (warnCondition) {
            TestOptions.getInstance().logger.warn(msg);
            if (TestOptions.getInstance().isDebugMode()) {
                TestOptions.getInstance().assertion(false, msg);
            }
        }
    }
}
