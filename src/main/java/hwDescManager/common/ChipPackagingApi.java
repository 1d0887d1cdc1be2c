/*
 * Gathers the settings that a configuration conversion ran with into one JSON object and writes
 * it, pretty-printed, under a fixed file name in a given directory. The chip comes from the
 * constructor. The protium mode is read from the HwDescApi singleton and the other values from
 * static settings at the moment of the call, so the file shows their state when it is written, not
 * when this object was built.
 */
package hwDescManager.common;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import controlResources.common.CfgOptimizationLevel;
import controlResources.common.ResourceAllocCfg;

import dsp.common.Calc;
import dsp.common.FileTools;

import lynxWorkInProcess.WorkInProcess;

/**
 * Output that goes with the configuration of one chip: the arguments the conversion ran with.
 */
public class ChipPackagingApi {
    private static final String ARGUMENTS_FILE = "cfgConvArguments.json";

    private final HwDescSystems chip;

    /**
     * HwDescApi.setCrSystem builds one of these for each chip it selects.
     */
    ChipPackagingApi(HwDescSystems chip) {
        this.chip = chip;
    }

    /**
     * Writes dir/cfgConvArguments.json: the chip, the protium mode, the optimization level and
     * the chip and resource-allocation settings of the conversion.
     */
    public void cfgConvArgumentsToJson(String dir) {
        JsonObject args = new JsonObject();
        args.addProperty("chip", chip.name());
        args.addProperty("protiumMode", HwDescApi.getInstance().getProtiumMode().name());
        args.addProperty("cfgOptLevel", CfgOptimizationLevel.getCfgOptLevel().getValue());
        args.addProperty("forceSingleCopyDefault", ResourceAllocCfg.ForceSingleCopyDefault);
        args.addProperty("parallelCopyEng", ResourceAllocCfg.ParallelCopyEng);
        args.addProperty("rmaMasterFeature", WorkInProcess.rmaMasterFeature);
        args.addProperty("csmDisableBit", WorkInProcess.csmDisableBit);
        args.addProperty("force_SMPR_CMSK_ADR", WorkInProcess.force_SMPR_CMSK_ADR);
        args.addProperty("instrMemCompression", WorkInProcess.instrMemCompression);
        args.addProperty("addressAdjust", WorkInProcess.addressAdjust);
        args.addProperty("lynxHybridEngines", WorkInProcess.lynxHybridEngines);
        args.addProperty("maximalMatchResourceAllocation", WorkInProcess.maximalMatchResourceAllocation);

        // Gson's JsonObject keeps insertion order, so the keys appear in the file in the order of
        // the addProperty calls above.
        FileTools.writeText(Calc.fullfile(dir, ARGUMENTS_FILE), new GsonBuilder().setPrettyPrinting().create().toJson(args));
    }
}
