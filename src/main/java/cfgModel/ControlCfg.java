package cfgModel;

import controlResources.common.ControlRegsE;
import controlResources.common.EngCapabilities;
import controlResources.common.RmaId;

import dsp.common.enums.ProcTypes;

/**
 * Builds a CONTROL config list of the RMA control registers of one RMA.
 */
public class ControlCfg {
    private final int rma;
    private final ConfigList configList = new ConfigList(EngCapabilities.EngineType.CONTROL);

    public ControlCfg(ProcTypes procType) {
        // The RMA index is derived from the proc type, so proc types sharing an index share
        // registers.
        this(RmaId.getRmaId(procType));
    }

    public ControlCfg(Integer rmaIndex) {
        // The index is unboxed, so a null index throws here.
        this.rma = rmaIndex;
    }

    /**
     * Adds a write of value to the register reg of this RMA.
     */
    public void set(ControlRegsE reg, int value) {
        // The address depends on the RMA index, so the same register sits at a different address
        // per RMA.
        configList.add(reg.getAddress(rma), reg.name(), value);
    }

    public ConfigList getConfigList() {
        return configList;
    }
}
