package dsp.etdmodel.general;

import com.google.gson.JsonObject;

import dsp.common.enums.FlnType;
import dsp.common.tensorflp.TensorDescFlp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One FLN of a network as the model JSON gives it. Its nodes and edges stay JSON until
 * NwModel.readFlnSingle builds the FlnSingle with its graph.
 */
public class FlnSingleDesc {
    private int flnId;
    private FlnType flnType;
    private int dnnConvFlnId;
    /** An FLN is real unless the model marks it as a dummy. */
    private boolean realActionFln = true;
    private Map<String, TensorDescFlp> outputMap;
    private List<JsonObject> nodes;
    private List<JsonObject> edges;
    private Map<String, List<String>> dependencies;

    public int getFlnId() {
        return flnId;
    }

    /**
     * @return the FLN type, NULL when the model gives none
     */
    public FlnType getFlnType() {
        // Callers never see null, so switches on the type need no null check.
        return flnType == null ? FlnType.NULL : flnType;
    }

    public int getDnnConvFlnId() {
        return dnnConvFlnId;
    }

    public boolean isRealActionFln() {
        return realActionFln;
    }

    Map<String, TensorDescFlp> getOutputMap() {
        // Each of these getters returns a new empty collection when the field is null, so anything
        // added to that collection is lost.
        return outputMap == null ? new LinkedHashMap<>() : outputMap;
    }

    List<JsonObject> getNodes() {
        return nodes == null ? new ArrayList<>() : nodes;
    }

    List<JsonObject> getEdges() {
        return edges == null ? new ArrayList<>() : edges;
    }

    Map<String, List<String>> getDependencies() {
        return dependencies == null ? new LinkedHashMap<>() : dependencies;
    }
}
