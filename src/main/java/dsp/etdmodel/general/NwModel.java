package dsp.etdmodel.general;

import java.util.ArrayList;
import java.util.List;

import routine.acml.AcmlFunc;

/**
 * One network of the ETD model: its id and its FLNs in order.
 */
public class NwModel {
    private Integer netId;
    private List<FlnSingleDesc> flns;
    /** The routines of the whole model, set by EtdModel after reading. */
    private transient List<AcmlFunc> routines;

    public Integer getNetId() {
        return netId;
    }

    public List<FlnSingleDesc> getFlns() {
        if (flns == null) {
            flns = new ArrayList<>();
        }
        return flns;
    }

    public FlnSingleDesc getFln(int index) {
        // An index outside 0..size-1 throws IndexOutOfBoundsException.
        return getFlns().get(index);
    }

    /**
     * Builds the FLN at that index with its graph of TdBox nodes; each call builds a new one.
     */
    public FlnSingle readFlnSingle(int index) {
        // Before setRoutines has run, the list is empty, so any RoutineTdb other than AguCopy
        // throws.
        return new FlnSingle(getFln(index), routines == null ? new ArrayList<>() : routines);
    }

    void setRoutines(List<AcmlFunc> routines) {
        this.routines = routines;
    }
}
