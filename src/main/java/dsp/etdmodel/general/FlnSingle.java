package dsp.etdmodel.general;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dsp.common.Param;
import dsp.common.enums.FlnType;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.etdmodel.boxes.ConstTdb;
import dsp.etdmodel.boxes.CopyEngTdb;
import dsp.etdmodel.boxes.EndTdb;
import dsp.etdmodel.boxes.StartTdb;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import routine.acml.AcmlFunc;

import services.graph.basic.EdgeInfo;
import services.graph.basic.NodeGraph;

/**
 * One FLN ready for conversion: its TdBox nodes in program order (the JSON order), the graph they
 * form with the data edges, and the extra wait-for-give dependencies. The TdBox objects are built
 * once: the graphs, getNodes() and getTdBoxByTag() all hold the same objects.
 */
public class FlnSingle {
    /** The routine that is built in: it has no entry in the model's routines. */
    public static final String BUILT_IN_ROUTINE = "AguCopy";

    /**
     * Set before the nodes are read so that the error messages of readTdBox and requireString can
     * name the FLN.
     */
    private final int flnId;
    private final FlnType flnType;
    private final int dnnConvFlnId;
    private final Map<String, TensorDescFlp> outputMap;
    private final List<TdBox> nodes = new ArrayList<>();
    private final Map<String, TdBox> tdBoxByTag = new LinkedHashMap<>();
    private final NodeGraph graph = new NodeGraph();
    private final Map<String, NodeDependencies> dependencyMap = new LinkedHashMap<>();

    /**
     * Builds the boxes (a StartTdb, EndTdb, ConstTdb or CopyEngTdb for those node types, a plain
     * TdBox for the others), the graph (all nodes in JSON order, then one edge per edge entry)
     * and the dependency map. A routine node gets the model routine its param "routine" names.
     * A node without a tag or node type, a repeated tag, an edge or dependency naming an unknown node, or an
     * unknown routine throws a RuntimeException.
     */
    FlnSingle(FlnSingleDesc desc, List<AcmlFunc> routines) {
        flnId = desc.getFlnId();
        flnType = desc.getFlnType();
        dnnConvFlnId = desc.getDnnConvFlnId();
        outputMap = desc.getOutputMap();

        List<JsonObject> jsonNodes = desc.getNodes();
        // Each box goes into tdBoxByTag before the next one is read, because readTdBox detects a
        // repeated tag by looking in that map.
        for (int i = 0; i < jsonNodes.size(); i++) {
            TdBox tdBox = readTdBox(jsonNodes.get(i), i, routines);
            nodes.add(tdBox);
            tdBoxByTag.put(tdBox.getTag(), tdBox);
            graph.addNode(tdBox);
        }

        // Edges are resolved only after every node is in, so an edge may name a node that appears
        // later in the JSON.
        List<JsonObject> jsonEdges = desc.getEdges();
        for (int i = 0; i < jsonEdges.size(); i++) {
            JsonObject edge = jsonEdges.get(i);
            String what = "edge " + i;
            TdBox src = requireNode(requireString(edge, "src", what), what);
            TdBox dst = requireNode(requireString(edge, "dst", what), what);
            EdgeInfo edgeInfo = new EdgeInfo(requireString(edge, "srcPort", what), requireString(edge, "dstPort", what));
            graph.addEdge(src, dst, edgeInfo);
        }

        // Heads are the boxes without data in-edges, in JSON order. Dependencies are not counted
        // here, so a box that only waits for gives is still a head.
        List<String> heads = new ArrayList<>();
        for (TdBox tdBox : nodes) {
            if (graph.getInEdges(tdBox).isEmpty()) {
                heads.add(tdBox.getTag());
            }
        }
        graph.setOrderOfHeads(heads);

        // The dependencies are checked against the nodes but kept out of the data graph; only
        // getGraphWithDependencies adds them as edges.
        for (Map.Entry<String, List<String>> entry : desc.getDependencies().entrySet()) {
            String what = "dependency of " + entry.getKey();
            requireNode(entry.getKey(), what);
            NodeDependencies gives = new NodeDependencies();
            // A JSON null list still puts the wait tag into the map, with no gives.
            if (entry.getValue() != null) {
                for (String giveTag : entry.getValue()) {
                    requireNode(giveTag, what);
                    gives.addDependency(giveTag);
                }
            }
            dependencyMap.put(entry.getKey(), gives);
        }
    }

    public int getFlnId() {
        return flnId;
    }

    public FlnType getFlnType() {
        return flnType;
    }

    public int getDnnConvFlnId() {
        return dnnConvFlnId;
    }

    /**
     * @return the FLN's output areas by name (e.g. "scratch"); empty when it has none
     */
    public Map<String, TensorDescFlp> getOutputMap() {
        return outputMap;
    }

    /**
     * @return the graph of the data edges; the same object on every call
     */
    public NodeGraph getGraph() {
        return graph;
    }

    /**
     * @return a new graph: the data graph plus one edge give -> wait (ports "give", "wait") for
     *         each dependency
     */
    public NodeGraph getGraphWithDependencies() {
        NodeGraph withDependencies = new NodeGraph(graph);
        for (Map.Entry<String, NodeDependencies> entry : dependencyMap.entrySet()) {
            TdBox wait = tdBoxByTag.get(entry.getKey());
            for (String giveTag : entry.getValue().getDependencies()) {
                withDependencies.addEdge(tdBoxByTag.get(giveTag), wait, new EdgeInfo("give", "wait"));
            }
        }
        return withDependencies;
    }

    /**
     * @return the boxes in program order
     */
    public List<TdBox> getNodes() {
        // The list is a copy, so callers cannot reorder the program order; the boxes in it are the
        // same objects.
        return new ArrayList<>(nodes);
    }

    /**
     * @return the box of that tag, null if there is none
     */
    public TdBox getTdBoxByTag(String tag) {
        return tdBoxByTag.get(tag);
    }

    /**
     * @return wait tag -> the tags it waits for, in model order
     */
    public Map<String, NodeDependencies> getDependencyMap() {
        // This is the live map, so changes to it show up in getGraphWithDependencies.
        return dependencyMap;
    }

    private TdBox readTdBox(JsonObject json, int index, List<AcmlFunc> routines) {
        String what = "node " + index;
        String tag = requireString(json, "tag", what);
        // The repeat check runs before Gson parses the node, so the first box with a tag is the
        // one kept.
        if (tdBoxByTag.containsKey(tag)) {
            throw new RuntimeException("FLN " + flnId + ": " + what + " repeats the tag " + tag);
        }
        String nodeType = requireString(json, "nodeType", what);
        TdBox tdBox = EtdModel.GSON.fromJson(json, boxClass(nodeType));
        // Only RoutineTdb boxes get a routine. AguCopy keeps a null routine, which RoutineEtd
        // treats as the built-in one. A missing "routine" param gives a null name, and findRoutine
        // then throws.
        if ("RoutineTdb".equals(nodeType)) {
            Param routineParam = tdBox.getParamData("routine");
            String routineName = routineParam == null ? null : routineParam.val;
            if (!BUILT_IN_ROUTINE.equals(routineName)) {
                tdBox.setRoutine(findRoutine(routines, routineName, tag));
            }
        }
        return tdBox;
    }

    /**
     * Any node type not listed here is parsed as a plain TdBox, so a new box subclass only takes
     * effect once it is added to this switch.
     */
    private static Class<? extends TdBox> boxClass(String nodeType) {
        switch (nodeType) {
            case "StartTdb":
                return StartTdb.class;
            case "EndTdb":
                return EndTdb.class;
            case "ConstTdb":
                return ConstTdb.class;
            case "CopyEngTdb":
                return CopyEngTdb.class;
            default:
                return TdBox.class;
        }
    }

    private static AcmlFunc findRoutine(List<AcmlFunc> routines, String name, String tag) {
        for (AcmlFunc routine : routines) {
            // Null entries and routines without a name are skipped; when several routines share
            // the name, the first one in the list wins.
            if (routine != null && routine.getRoutineName() != null && routine.getRoutineName().equals(name)) {
                return routine;
            }
        }
        throw new RuntimeException("Routine " + name + " of node " + tag + " is not in the model");
    }

    private TdBox requireNode(String tag, String what) {
        TdBox tdBox = tdBoxByTag.get(tag);
        if (tdBox == null) {
            throw new RuntimeException("FLN " + flnId + ": " + what + " names the unknown node " + tag);
        }
        return tdBox;
    }

    private String requireString(JsonObject json, String key, String what) {
        String value = optString(json, key);
        if (value == null) {
            throw new RuntimeException("FLN " + flnId + ": " + what + " has no " + key);
        }
        return value;
    }

    private static String optString(JsonObject json, String key) {
        // A null json or a JSON null counts as missing, so requireString reports it as such.
        JsonElement element = json == null ? null : json.get(key);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        return element.getAsString();
    }
}
