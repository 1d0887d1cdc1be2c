/*
 * Checks that the linked SDSP-A and SDSP-C programs fit their engines. Routine widths must be
 * valid for each instruction memory width, and the instruction and auxiliary sizes must stay below
 * module limits. Every check runs and logs before a single assertion fires outside debug mode, and
 * the combined flag is returned.
 */
package validation;

import controlResources.common.EngCapabilities;
import controlResources.common.Modules;

import converter.SdspLinker;

import dsp.common.TestOptions;

import routine.acml.AcmlSdsp;

public class ValidateSizes {

    public static boolean validateSizes(SdspLinker sdspLinker) {
        TestOptions testOptions = TestOptions.getInstance();
        // Cleared by any failing check; later checks still run, so every problem gets logged.
        boolean valid = true;

        int instSdspASize = sdspLinker.getInstructionSize(EngCapabilities.EngineType.DSPA);
        int instSdspCSize = sdspLinker.getInstructionSize(EngCapabilities.EngineType.DSPC);
        int maximumSdspASize = Modules.getModuleSize(Modules.SDSP_A_INSTRUCTION_MEMORY_SIZE);
        int maximumSdspCSize = Modules.getModuleSize(Modules.SDSP_C_INSTRUCTION_MEMORY_SIZE);

        int auxSdspASize = sdspLinker.getAuxSize(EngCapabilities.EngineType.DSPA);
        int auxSdspCSize = sdspLinker.getAuxSize(EngCapabilities.EngineType.DSPC);
        int maximumAuxOffsetSdspA = Modules.getModuleSize(Modules.SDSP_A_AUXILIARY_MEMORY_SIZE);
        int maximumAuxOffsetSdspC = Modules.getModuleSize(Modules.SDSP_C_AUXILIARY_MEMORY_SIZE);

        // Each engine's routines are checked against its own instruction memory width.
        if (!AcmlSdsp.getSdspA().isSdspWidthValid(Modules.getModuleSize(Modules.SDSP_A_INSTRUCTION_MEMORY_WIDTH))) {
            testOptions.logger.info("SDSPA routine width size is invalid");
            valid = false;
        }

        if (!AcmlSdsp.getSdspC().isSdspWidthValid(Modules.getModuleSize(Modules.SDSP_C_INSTRUCTION_MEMORY_WIDTH))) {
            testOptions.logger.info("SDSPC routine width size is invalid");
            valid = false;
        }

        // The comparison is >=, so a size exactly equal to the module maximum is also rejected.
        if (instSdspASize >= maximumSdspASize) {
            testOptions.logger.info("SDSPA size is: " + instSdspASize +". Cannot be greater than " + maximumSdspASize);
            valid = false;
        }

        if (instSdspCSize >= maximumSdspCSize) {
            testOptions.logger.info("SDSPC size is: " + instSdspCSize +". Cannot be greater than " + maximumSdspCSize);
            valid = false;
        }

        if (auxSdspASize >= maximumAuxOffsetSdspA) {
            testOptions.logger.info("Auxiliary DSP A size is: " + auxSdspASize +". Cannot be greater than " + maximumAuxOffsetSdspA);
            valid = false;
        }

        if (auxSdspCSize >= maximumAuxOffsetSdspC) {
            testOptions.logger.info("Auxiliary DSP C size is: " + auxSdspCSize +". Cannot be greater than " + maximumAuxOffsetSdspC);
            valid = false;
        }

        // In debug mode failures are only logged and returned, so conversion continues.
        if (!testOptions.isDebugMode()) {
            testOptions.assertion(valid, "Config Conv Failed");
        }

        return valid;
    }
}
