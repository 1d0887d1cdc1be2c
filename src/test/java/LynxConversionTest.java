import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import addrSpace.lynx.AddrSpaceSysApiLynx;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import controlResources.common.EngCapabilities.CopyType;
import controlResources.lynx.EnginesLynx;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lynxWorkInProcess.WorkInProcess;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Convert a model for LYNX, with control code, semaphores, DFM copies, SCPU linking and the
 * parallel copy pass.
 */
class LynxConversionTest {
    @TempDir
    Path out;

    /**
     * Each call reads the file again, so one test's edits never reach another.
     */
    private static JsonObject model() throws Exception {
        return ConversionRuns.readJson(Path.of(ConversionRuns.LYNX_MODEL));
    }

    private static JsonArray nodes(JsonObject model, int net, int fln) {
        return model.getAsJsonArray("nwModelList").get(net).getAsJsonObject().getAsJsonArray("flns").get(fln)
                .getAsJsonObject().getAsJsonArray("nodes");
    }

    /** The CONTROL config list that holds START_FLN, with the FLN's barrier. */
    private static JsonObject startFln(JsonObject fln) {
        for (JsonObject list : ConversionRuns.configLists(ConversionRuns.rma(fln, "CONTROL"), "CONTROL")) {
            if (ConversionRuns.value(list, "START_FLN") != null) {
                return list;
            }
        }
        throw new AssertionError("no START_FLN");
    }

    @Test
    void lynxConversionAddsControlCodeSemaphoresDfmAddressesAndScpuRoutines() throws Exception {
        // FLN 1 runs a second SCPU routine, linked after Control (5 words).
        JsonObject model = model();
        // Other has 3 words. Linked after Control's 5 words, it starts at offset 5.
        model.getAsJsonArray("routines").add(JsonParser.parseString(
                "{\"name\": \"Other\", \"engine\": \"SCPU\", \"code\": [1, 2, 3], \"argsSize\": 1}"));
        nodes(model, 0, 1).get(6).getAsJsonObject().getAsJsonObject("params").addProperty("routine", "Other");
        JsonObject bank = ConversionRuns.convert(ConversionRuns.writeModel(model, out), out, "-hw", "cxd5623gg");
        JsonObject fln = ConversionRuns.fln(bank, 0, 1);

        // START_FLN, with the FLN's RMAs enabled, comes right before the EndTdb breakpoint.
        JsonArray control = ConversionRuns.commands(ConversionRuns.rma(fln, "CONTROL"));
        int start = -1;
        // The loop keeps the last command that holds START_FLN.
        for (int i = 0; i < control.size(); i++) {
            if (ConversionRuns.count(control.get(i), "START_FLN") == 1) {
                start = i;
            }
        }
        assertTrue(start >= 0);
        JsonObject startList = ConversionRuns.configLists(control.get(start), "CONTROL").get(0);
        assertEquals(0b111, ConversionRuns.value(startList, "RMA_EN_ADDR"));
        // The EndTdb breakpoint is the second CONTROL list of the next command, and only its low
        // byte is compared.
        JsonObject endBreakpoint = ConversionRuns.configLists(control.get(start + 1), "CONTROL").get(1);
        assertEquals(2, ConversionRuns.value(endBreakpoint, "BREAKPOINT") & 0xFF);

        // One give and one wait for each of the four proc-type pairs that depend on each other.
        assertEquals(4, ConversionRuns.count(fln, "GIVE_SEMAPHORE_RMA_1"));
        assertEquals(4, ConversionRuns.count(fln, "SMPR_EN_BUS"));

        // The PIPE copy reads the DFM base of its allocated engine in process 0 instead of the
        // placeholder: 0x20000000 | engine ordinal << 16 | copy type << 12.
        JsonObject dfmCopy = ConversionRuns.configLists(fln, "COPY").stream()
                .filter(c -> ConversionRuns.value(c, "SRC_BASE_HIGH") != null).findFirst().orElseThrow();
        // The DFM address is split into 16-bit halves. high << 16 | low rebuilds it.
        int dfmAddress = (ConversionRuns.value(dfmCopy, "SRC_BASE_HIGH") << 16) | ConversionRuns.value(dfmCopy, "SRC_BASE");
        // For example, engine ordinal 3 with copy type ordinal 1 gives 0x20031000.
        assertEquals(0x20000000 | EnginesLynx.valueOf(dfmCopy.get("engine").getAsString()).ordinal() << 16
                | CopyType.DFM_SRC.ordinal() << 12, dfmAddress);

        // The adviser's second pass splits the L2->L1C copy over four engines; the restart mask of
        // a TDMA3A used with its TDMA3B is 3 on both, 1 on the others.
        Map<String, Integer> widest = new LinkedHashMap<>();
        for (JsonElement command : ConversionRuns.commands(ConversionRuns.rma(fln, "PROCESS0_CPL2TOL1C"))) {
            List<JsonObject> copies = ConversionRuns.configLists(command, "COPY");
            // The strict > keeps the first of several commands with equally many copies.
            if (copies.size() > widest.size()) {
                widest.clear();
                copies.forEach(c -> widest.put(c.get("engine").getAsString(), ConversionRuns.value(c, "RSTRT_MSK")));
            }
        }
        // Map.equals ignores order, so only the engines and their masks matter.
        assertEquals(Map.of("PROCESS0_TDMA_F", 1, "PROCESS0_TDMA_C", 1, "PROCESS0_TDMA3A", 3, "PROCESS0_TDMA3B", 3), widest);

        // The PC of an SCPU routine is the engine's memory-compression config address plus the
        // routine's offset.
        JsonObject scpu = ConversionRuns.configLists(fln, "SCPU").get(0);
        // The +5 is Other's offset, after Control's 5 words.
        assertEquals(AddrSpaceSysApiLynx.getMemCompCfgAddr(EnginesLynx.valueOf(scpu.get("engine").getAsString())) + 5,
                ConversionRuns.value(scpu, "EXT_PC_LOW"));
        // 5 + 3 words of 4 bytes each give 32 bytes.
        assertEquals((5 + 3) * 4, Files.size(out.resolve("scpu_routines.bin")));
        // Scale and its mask, then Accumulate and its mask, right after it.
        assertEquals(6 * 64, Files.size(out.resolve("sdpsA.bin")));
        assertEquals(6, ConversionRuns.value(ConversionRuns.configLists(fln, "Accumulate").get(0), "IMEM_COMP_ROUTINE_ADDR"));
    }

    @Test
    void aSecondPassOfAnFlnReplacesTheFirst() throws Exception {
        // Net 0: FLN 0 in process 0 (converted twice, for its DSPC routine), FLN 1 in process 1;
        // net 1: one FLN in process 2.
        JsonObject model = model();
        nodes(model, 0, 1).forEach(n -> n.getAsJsonObject().addProperty("procIdx", 1));
        // deepCopy keeps the edits of net 1 off net 0. Removing FLN 1 leaves net 1 with one FLN.
        JsonObject net1 = model.getAsJsonArray("nwModelList").get(0).getAsJsonObject().deepCopy();
        net1.addProperty("netId", 1);
        net1.getAsJsonArray("flns").remove(1);
        model.getAsJsonArray("nwModelList").add(net1);
        nodes(model, 1, 0).forEach(n -> n.getAsJsonObject().addProperty("procIdx", 2));
        // The fln indices below follow the converted nets: net 0 with FLNs 0 and 1, net 1 with FLN
        // 0.
        JsonObject bank = ConversionRuns.convert(ConversionRuns.writeModel(model, out), out, "-hw", "lynx", "-test");

        // The first FLN of a net waits for idle and all-RMA-done (0x3), a later one also counts up (0x1f).
        assertEquals(0x3, ConversionRuns.value(startFln(ConversionRuns.fln(bank, 0, 0)), "IDLE"));
        assertEquals(0x1f, ConversionRuns.value(startFln(ConversionRuns.fln(bank, 0, 1)), "IDLE"));
        assertEquals(0x3, ConversionRuns.value(startFln(ConversionRuns.fln(bank, 1, 0)), "IDLE"));
        // The adviser's count served FLN 0's second pass only: FLN 1, which it leaves alone, keeps
        // each L2->L1C copy on one engine.
        for (JsonElement command : ConversionRuns.commands(ConversionRuns.rma(ConversionRuns.fln(bank, 0, 1), "PROCESS1_CPL2TOL1C"))) {
            assertTrue(ConversionRuns.configLists(command, "COPY").size() <= 1, command.toString());
        }

        // Only the kept pass is recorded: each hardware id once, and one debug line per FLN.
        List<String> values = Files.readAllLines(out.resolve("debug/net0/valuesCheck.txt"));
        assertEquals(4, values.size());
        values.forEach(line -> assertTrue(line.endsWith(" 1"), line));
        List<String> hwIds = Files.readAllLines(out.resolve("debug/net0/hwIdInfo.txt"));
        // Set size equals list size only when no hardware id repeats.
        assertEquals(hwIds.size(), new HashSet<>(hwIds).size());
        assertEquals(List.of("FLN[0] StartTdb 1 ConstTdb 0 EndTdb 1", "FLN[1] StartTdb 1 ConstTdb 0 EndTdb 1"),
                Files.readAllLines(out.resolve("debug/net0/debugInfo.txt")));
    }

    @Test
    void lynxhybridRecordsItsEngineSetWithoutTdma4() throws Exception {
        // Run while lynxHybridEngines is still false, as the baseline.
        ConversionRuns.convert(ConversionRuns.LYNX_MODEL, out.resolve("lynx"), "-hw", "lynx");
        JsonObject hybrid;
        // lynxhybrid sets the static WorkInProcess.lynxHybridEngines. The finally resets it even
        // when the run fails, so later conversions in this JVM do not use the hybrid engine set.
        try {
            hybrid = ConversionRuns.convert(ConversionRuns.LYNX_MODEL, out.resolve("hybrid"), "-hw", "lynxhybrid");
        } finally {
            WorkInProcess.lynxHybridEngines = false;
        }

        assertFalse(ConversionRuns.readJson(out.resolve("lynx/cfgConvArguments.json")).get("lynxHybridEngines").getAsBoolean());
        assertTrue(ConversionRuns.readJson(out.resolve("hybrid/cfgConvArguments.json")).get("lynxHybridEngines").getAsBoolean());
        // No TDMA4 engine may appear anywhere in the hybrid bank.
        assertFalse(hybrid.toString().contains("TDMA4"));
    }
}
