package cfgModel;

import dsp.common.enums.ProcTypes;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import services.graph.basic.Node;

/**
 * Selects ETD nodes (EtdBox) by their proc type.
 */
public class findByProperty {

    /**
     * The distinct proc types of the real-engine ETDs, in first-seen order, without UNDEFINED and
     * CONTROL.
     */
    public static List<ProcTypes> getActiveProcTypeList(List<Node> nodes) {
        // The LinkedHashSet drops repeats while keeping first-seen order.
        Set<ProcTypes> res = new LinkedHashSet<>();
        for (Node node : nodes) {
            // Every node must be an EtdBox; any other node throws ClassCastException.
            EtdBox etdBox = (EtdBox) node;
            ProcTypes procType = etdBox.getProcType();
            if (etdBox.isRealEngine() && procType != ProcTypes.UNDEFINED && procType != ProcTypes.CONTROL) {
                res.add(procType);
            }
        }
        return new ArrayList<>(res);
    }

    /**
     * The real-engine ETDs of the proc type, in list order.
     */
    public static List<Node> getNodesList(List<Node> nodes, ProcTypes procType) {
        List<Node> res = new ArrayList<>();
        for (Node node : nodes) {
            EtdBox etdBox = (EtdBox) node;
            // UNDEFINED and CONTROL are not filtered out here, unlike in getActiveProcTypeList.
            if (etdBox.isRealEngine() && etdBox.getProcType() == procType) {
                res.add(node);
            }
        }
        return res;
    }
}
