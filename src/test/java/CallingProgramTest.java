/*
 * Checks that a conversion started from code gives the same output as the command line, and that
 * two conversions run one after the other in one process keep no state from each other.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import converter.CfgModelGeneration;

import dsp.etdmodel.general.EtdModel;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A calling program constructs CfgModelGeneration itself and runs exec().
 */
class CallingProgramTest {
    @TempDir
    Path out;

    @Test
    void aModelHandedInGivesTheSameOutputAsTheCommandLine() throws Exception {
        ConversionRuns.convert(ConversionRuns.CARACAL_MODEL, out.resolve("cli"), "-hw", "tiger");
        EtdModel model = EtdModel.fromJson(ConversionRuns.CARACAL_MODEL);
        // The model path is null because the EtdModel parsed above is handed in directly; tiger
        // matches the -hw of the command-line run.
        new CfgModelGeneration(null, model, out.resolve("api").toString(), false, false, "off", false, false, "tiger", 0)
                .exec();

        // Both runs must write identical cfgModel_Full.json files.
        assertEquals(Files.readString(out.resolve("cli/cfgModel_Full.json")),
                Files.readString(out.resolve("api/cfgModel_Full.json")));
    }

    @Test
    void twoConversionsInOneProcessEachStartAnew() throws Exception {
        new CfgModelGeneration(ConversionRuns.CARACAL_MODEL, out.resolve("caracal").toString(), false, false, "off").exec();
        JsonObject lynx = ConversionRuns.convert(ConversionRuns.LYNX_MODEL, out.resolve("lynx"), "-hw", "lynx");

        // The LYNX routine store holds only its own routines (Scale and its mask), not CARACAL's Bias.
        assertEquals("LYNX", lynx.get("hwDescSystem").getAsString());
        // The file holds six slots of 64 bytes each, one slot per instruction or mask word.
        assertEquals(6 * 64, Files.size(out.resolve("lynx/sdpsA.bin")));
        assertEquals(0, ConversionRuns.count(lynx, "TRACE_EVENT"));
        // setChipConfiguration turns rmaMasterFeature on only for LYNX, so true here shows the
        // chip switches were set again for the second run.
        assertTrue(ConversionRuns.readJson(out.resolve("lynx/cfgConvArguments.json")).get("rmaMasterFeature").getAsBoolean());
    }
}
