package dsp.etdmodel.general;

import dsp.common.Param;
import dsp.common.enums.ProcTypes;

import routine.acml.AcmlFunc;

import services.graph.basic.Node;

/**
 * A node of an FLN of the ETD model (a task descriptor box): a graph node with the index of the
 * process it runs in and, for a routine node, the routine it calls. Gson fills the fields from the
 * model JSON.
 */
public class TdBox extends Node {
    private static final String PROC_TYPE_PARAM = "procType";

    private int procIdx;
    /**
     * Transient, so Gson never fills it; setRoutine is the only way it is set.
     */
    private transient AcmlFunc routine;

    /**
     * Used by Gson and by the box subclasses; the fields come from the model JSON.
     */
    protected TdBox() {
        // The cast selects the String constructor. The tag stays null until Gson fills the fields.
        super((String) null);
    }

    /**
     * @return the process (0..3) the box runs in
     */
    public int getProcIdx() {
        return procIdx;
    }

    /**
     * @return false for the boxes that configure no engine (Start, End, Const, PlaceHolder,
     *         DataHolder and Append), true for the others
     */
    public boolean isRealEngine() {
        // Every node type not listed here counts as a real engine, so
        // EngineTaskDriverSysApi.tdbToEtd must have a driver for it.
        switch (getNodeType()) {
            case "StartTdb":
            case "EndTdb":
            case "ConstTdb":
            case "PlaceHolderTdb":
            case "DataHolderTdb":
            case "AppendTdb":
                return false;
            default:
                return true;
        }
    }

    /**
     * Stores the processor type in the param "procType" (its value is the ProcTypes name).
     */
    public void setProcType(ProcTypes procType) {
        setParamData(PROC_TYPE_PARAM, new Param(ProcTypes.class.toString(), procType.name()));
    }

    /**
     * @return the routine of a RoutineTdb node, null for other nodes and for built-in routines
     */
    public AcmlFunc getRoutine() {
        return routine;
    }

    public void setRoutine(AcmlFunc routine) {
        this.routine = routine;
    }
}
