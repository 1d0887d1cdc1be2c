package cfgModel;

import controlResources.common.IEngines;

import java.util.ArrayList;
import java.util.List;

/**
 * The FLN banks of one net and, once calculated, their unified bank.
 */
public class NwBankCfg {
    /** Read by the bank writers of this package. */
    final Integer netId;
    private final List<FlnBankCfg> flnBankCfgList;
    private FlnBankCfg nwUnifiedBank;

    public NwBankCfg(Integer netId) {
        this.netId = netId;
        this.flnBankCfgList = new ArrayList<>();
    }

    /**
     * A copy holding the same FLN bank objects, so later changes to their commands show in both.
     */
    public NwBankCfg(NwBankCfg other) {
        this.netId = other.netId;
        // Copies the list, not the FLN banks: adding a bank to one leaves the other as it was, but
        // bank contents are shared.
        this.flnBankCfgList = new ArrayList<>(other.flnBankCfgList);
        this.nwUnifiedBank = other.nwUnifiedBank;
    }

    public void add(FlnBankCfg flnBankCfg) {
        flnBankCfgList.add(flnBankCfg);
    }

    public List<FlnBankCfg> getFlnBankCfgList() {
        return flnBankCfgList;
    }

    /**
     * Builds the net's bank (flnIndex -1): one RMA per RMA id met in the FLN banks, in order,
     * holding the engines of those RMAs and, in its single queue, the same command objects of
     * every FLN in order.
     */
    public void calcUnifiedBank() {
        FlnBankCfg unified = new FlnBankCfg();
        unified.flnIndex = -1;
        for (FlnBankCfg fln : flnBankCfgList) {
            for (RmaCfg rma : fln.rmaCfgList) {
                RmaCfg unifiedRma = null;
                // Only one RMA per id is ever added to the unified bank, so at most one candidate
                // matches.
                for (RmaCfg candidate : unified.rmaCfgList) {
                    if (candidate.resourceAllocId.equals(rma.resourceAllocId)) {
                        unifiedRma = candidate;
                    }
                }
                if (unifiedRma == null) {
                    // The new RMA's id comes from the proc type, not from rma.resourceAllocId.
                    unifiedRma = new RmaCfg(rma.getProcType(), new ArrayList<>());
                    unified.rmaCfgList.add(unifiedRma);
                }
                for (IEngines engine : rma.getEngines()) {
                    // Keeps each engine once even when several FLNs list it.
                    if (!unifiedRma.getEngines().contains(engine)) {
                        unifiedRma.getEngines().add(engine);
                    }
                }
                for (Queue queue : rma.queues) {
                    // Every source queue goes into queue 0, the only queue an RmaCfg is built
                    // with; the command objects are shared, not copied.
                    unifiedRma.queues.get(0).commandList.addAll(queue.commandList);
                }
            }
        }
        // Replaces any earlier result; call again after adding FLN banks.
        nwUnifiedBank = unified;
    }

    public FlnBankCfg getNwUnifiedBank() {
        return nwUnifiedBank;
    }
}
