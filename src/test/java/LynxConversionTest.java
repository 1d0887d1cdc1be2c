import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job: convert a model for LYNX, with control code, semaphores, DFM copies, SCPU linking and the
 * parallel copy pass.
 */
class LynxConversionTest {
    @TempDir
    Path out;

    @Test
    void lynxConversionAddsControlCodeSemaphoresDfmAddressesAndScpuRoutines() throws Exception {
        JsonObject bank = ConversionRuns.convert(ConversionRuns.LYNX_MODEL, out, "-hw", "cxd5623gg");
        JsonObject fln = ConversionRuns.fln(bank, 0, 1);

        // START_FLN, with the FLN's RMAs enabled, comes right before the EndTdb breakpoint.
        JsonArray control = ConversionRuns.commands(ConversionRuns.rma(fln, "CONTROL"));
        int start = -1;
        for (int i = 0; i < control.size(); i++) {
            if (ConversionRuns.count(control.get(i), "START_FLN") == 1) {
                start = i;
            }
        }
        assertTrue(start >= 0);
        JsonObject startList = ConversionRuns.configLists(control.get(start), "CONTROL").get(0);
        assertEquals(0b111, ConversionRuns.value(startList, "RMA_EN_ADDR"));
        JsonObject endBreakpoint = ConversionRuns.configLists(control.get(start + 1), "CONTROL").get(1);
        assertEquals(2, ConversionRuns.value(endBreakpoint, "BREAKPOINT") & 0xFF);

        // One give and one wait for each of the four proc-type pairs that depend on each other.
        // One give and one wait for each of the four proc-type pairs that depend on each other.
        assertEquals(4, ConversionRuns.count(fln, "GIVE_SEMAPHORE_RMA_1"));
        assertEquals(4, ConversionRuns.count(fln, "SMPR_EN_BUS"));

        // The PIPE copy reads the DFM address of its allocated engine instead of the placeholder.
        JsonObject dfmCopy = null;
        for (JsonObject copy : ConversionRuns.configLists(fln, "COPY")) {
            if (ConversionRuns.value(copy, "SRC_BASE_HIGH") != null) {
                dfmCopy = copy;
            }
            assertNotEquals(0, ConversionRuns.value(copy, "RSTRT_MSK"));
        }
        int dfmAddress = (ConversionRuns.value(dfmCopy, "SRC_BASE_HIGH") << 16) | ConversionRuns.value(dfmCopy, "SRC_BASE");
        assertNotEquals(0x0DF00000, dfmAddress & 0xFFF00000);
        assertTrue(dfmAddress != 0);

        // The adviser's second pass splits the L2->L1C copy over four engines.
        int widest = 0;
        Set<String> engines = new HashSet<>();
        for (JsonElement command : ConversionRuns.commands(ConversionRuns.rma(fln, "PROCESS0_CPL2TOL1C"))) {
            List<JsonObject> copies = ConversionRuns.configLists(command, "COPY");
            if (copies.size() > widest) {
                widest = copies.size();
                engines.clear();
                copies.forEach(c -> engines.add(c.get("engine").getAsString()));
            }
        }
        assertEquals(4, widest);
        assertEquals(4, engines.size());

        JsonObject scpu = ConversionRuns.configLists(fln, "SCPU").get(0);
        assertTrue(ConversionRuns.value(scpu, "EXT_PC_LOW") > 0);
        assertEquals(5 * 4, Files.size(out.resolve("scpu_routines.bin")));
        assertTrue(Files.exists(out.resolve("scpu_boot.bin")));
        // Scale and its mask, then Accumulate and its mask, right after it.
        assertEquals(6 * 64, Files.size(out.resolve("sdpsA.bin")));
        assertEquals(6, ConversionRuns.value(ConversionRuns.configLists(fln, "Accumulate").get(0), "IMEM_COMP_ROUTINE_ADDR"));
    }
}
