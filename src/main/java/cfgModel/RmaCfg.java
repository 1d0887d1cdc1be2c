/*
 * Holds one RMA's configuration: the RMA id looked up from the proc type, a private copy of the
 * engine list, and a queue list that starts with one empty queue.
 */
package cfgModel;

import controlResources.common.IEngines;
import controlResources.common.RmaId;

import dsp.common.enums.ProcTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * The configuration of one RMA: its id, proc type, allocated engines and its single queue.
 */
public class RmaCfg {
    public Integer resourceAllocId;
    public List<Queue> queues = new ArrayList<>();
    private final ProcTypes procType;
    private final List<IEngines> engines;

    public RmaCfg(ProcTypes procType, List<IEngines> engines) {
        this.procType = procType;
        this.resourceAllocId = RmaId.getRmaId(procType);
        this.engines = new ArrayList<>(engines);
        // NwBankCfg.calcUnifiedBank appends every command to queues.get(0), so the queue made here
        // must exist.
        queues.add(new Queue());
    }

    public ProcTypes getProcType() {
        return procType;
    }

    public List<IEngines> getEngines() {
        return engines;
    }

    public List<Queue> getQueues() {
        return queues;
    }
}
