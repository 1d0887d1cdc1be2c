/*
 * Runs the CARACAL model end to end through ConversionRuns, then reads the bank JSON and output
 * files. The tests check the nets and FLNs, the RMA proc types and engines, how routines are
 * linked into sdpsA.bin, the copy register addresses and the semaphore wait masks. Failures for a
 * wrong chip or a bad node are checked as well. Several cases edit the parsed model JSON, write it
 * with writeModel and convert that copy.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import controlResources.common.EnginesTigerCaracal;

import dsp.common.enums.ProcTypes;

import hwDescManager.common.CrSysApi;
import hwDescManager.common.HwDescApi;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Convert a model for CARACAL and for TIGER, through MainCfg as users run it.
 */
class CaracalConversionTest {
    /**
     * JUnit gives each test its own empty directory, so every file a test reads was written by
     * that test.
     */
    @TempDir
    Path out;

    @Test
    void convertsEveryNetAndFlnWithAllocatedEnginesAndLinkedRoutines() throws Exception {
        JsonObject bank = ConversionRuns.convert(ConversionRuns.CARACAL_MODEL, out);

        assertEquals(2, bank.getAsJsonArray("nets").size());
        assertEquals(2, bank.getAsJsonArray("nets").get(0).getAsJsonObject().getAsJsonArray("flns").size());
        JsonObject fln = ConversionRuns.fln(bank, 0, 1);
        List<String> procTypes = new ArrayList<>();
        // Collects the procType of each RMA in the order the FLN lists them, so the assertion
        // checks order as well as membership.
        fln.getAsJsonArray("rmas").forEach(r -> procTypes.add(r.getAsJsonObject().get("procType").getAsString()));
        assertEquals(List.of("PROCESS0_SDSPA", "PROCESS0_CPL2TOL1C", "PROCESS0_SDSPC", "CONTROL"), procTypes);
        // The SDMA pair of the L2<->L1A copies is bound to the SDSPA proc type as a whole.
        assertEquals("[\"SDMA_A0\",\"SDSPA\",\"SDMA_A1\"]",
                ConversionRuns.rma(fln, "PROCESS0_SDSPA").getAsJsonArray("engines").toString());

        // Scale (4 words, FLN 0) is linked first, so Bias (FLN 1) starts at instruction 4.
        assertEquals(0, ConversionRuns.value(ConversionRuns.configLists(ConversionRuns.fln(bank, 0, 0), "Scale").get(0), "EXT_PC"));
        assertEquals(4, ConversionRuns.value(ConversionRuns.configLists(fln, "Bias").get(0), "EXT_PC"));
        byte[] sdpsA = Files.readAllBytes(out.resolve("sdpsA.bin"));
        // One 64-byte slot per word: Scale's four slots plus three more give 7 × 64 = 448 bytes.
        assertEquals((4 + 3) * 64, sdpsA.length);
        // Byte 4 × 64 = 256 opens Bias's first slot; words are written little-endian, so these are
        // the low two bytes of its first instruction word.
        assertEquals(0x11, sdpsA[4 * 64]);
        assertEquals(0x11, sdpsA[4 * 64 + 1]);

        // The copy registers come from the model's tensors, offset into the allocated engine's block.
        JsonObject copyA = ConversionRuns.configLists(ConversionRuns.rma(fln, "PROCESS0_SDSPA"), "COPY").get(0);
        assertEquals("SDMA_A0", copyA.get("engine").getAsString());
        assertEquals(16384, ConversionRuns.value(copyA, "SRC_BASE"));
        assertEquals(256, ConversionRuns.value(copyA, "SRC_SIZE"));
        // Each copy register lies in the register block of its engine: 0x1000 + 0x100 * ordinal.
        for (JsonObject copy : ConversionRuns.configLists(bank, "COPY")) {
            // A block spans 0x100 addresses from 0x1000 + 0x100 × ordinal; for ordinal 2 that is
            // 0x1200 to 0x12FF, and every addr in that copy's configs must fall inside it.
            int block = 0x1000 + 0x100 * EnginesTigerCaracal.valueOf(copy.get("engine").getAsString()).ordinal();
            for (JsonElement config : copy.getAsJsonArray("configs")) {
                int addr = config.getAsJsonObject().get("addr").getAsInt();
                assertTrue(addr >= block && addr < block + 0x100, copy.toString());
            }
        }
        assertTrue(Files.exists(out.resolve("cfgConvArguments.json")));
        assertEquals("CARACAL", ConversionRuns.readJson(out.resolve("cfgConvArguments.json")).get("chip").getAsString());
    }

    @Test
    void tigerConvertsACaracalModel() throws Exception {
        // With this -hw value the CARACAL model is converted for TIGER, as the bank's hwDescSystem
        // field confirms.
        JsonObject bank = ConversionRuns.convert(ConversionRuns.CARACAL_MODEL, out, "-hw", "svp8150");

        assertEquals("TIGER", bank.get("hwDescSystem").getAsString());
        assertEquals(3, ConversionRuns.configLists(bank, "DSPC").size());
    }

    @Test
    void refusesAMismatchedChipAnUnknownChipAndNamesAFailingFln() throws Exception {
        // The LYNX model converted with -hw caracal must fail, because the model's chip and the
        // requested chip differ.
        RuntimeException mismatch = assertThrows(RuntimeException.class,
                () -> ConversionRuns.convert(ConversionRuns.LYNX_MODEL, out, "-hw", "caracal"));
        assertEquals("External HW Parameter & Model HW Parameter should be Synced", mismatch.getMessage());

        RuntimeException unknown = assertThrows(RuntimeException.class,
                () -> ConversionRuns.convert(ConversionRuns.CARACAL_MODEL, out, "-hw", "foo"));
        assertEquals("Invalid Hw Type, foo is not supported !", unknown.getMessage());

        // Each of the following cases edits this parsed model and converts the copy that
        // writeModel writes into the temporary directory.
        JsonObject model = ConversionRuns.readJson(Path.of(ConversionRuns.CARACAL_MODEL));
        JsonObject fln1 = model.getAsJsonArray("nwModelList").get(0).getAsJsonObject().getAsJsonArray("flns").get(1)
                .getAsJsonObject();
        // An unknown node type on the third node of FLN 1 makes that FLN fail; the message must
        // name the net, the FLN and the FLN type.
        fln1.getAsJsonArray("nodes").get(2).getAsJsonObject().addProperty("nodeType", "FooTdb");
        RuntimeException failed = assertThrows(RuntimeException.class,
                () -> ConversionRuns.convert(ConversionRuns.writeModel(model, out), out));
        assertTrue(failed.getMessage().contains("NetId:0, FlnId:1, DnnConvFlnId:11, FlnType:DSP, Error:"),
                failed.getMessage());

        // A copy out of L1C fits no proc type; in process 1 as in process 0 the error names the box.
        JsonObject fln0 = model.getAsJsonArray("nwModelList").get(0).getAsJsonObject().getAsJsonArray("flns").get(0)
                .getAsJsonObject();
        // Moving every node of FLN 0 to process 1 checks that the error below also appears outside
        // process 0.
        for (JsonElement node : fln0.getAsJsonArray("nodes")) {
            node.getAsJsonObject().addProperty("procIdx", 1);
        }
        JsonObject cpC0 = fln0.getAsJsonArray("nodes").get(7).getAsJsonObject();
        // As a copy from L1_SDSPC to L2, cpC0 fits no proc type, so the conversion must fail and
        // name cpC0 with proc type UNDEFINED.
        cpC0.getAsJsonObject("inPorts").getAsJsonObject("in").getAsJsonObject("mant").addProperty("memBankName", "L1_SDSPC");
        cpC0.getAsJsonObject("outPorts").getAsJsonObject("out").getAsJsonObject("mant").addProperty("memBankName", "L2");
        RuntimeException untyped = assertThrows(RuntimeException.class,
                () -> ConversionRuns.convert(ConversionRuns.writeModel(model, out), out));
        assertTrue(untyped.getMessage().contains("FlnId:0, DnnConvFlnId:10, FlnType:DNN, Error:No RMA for proc type UNDEFINED of node cpC0"),
                untyped.getMessage());
    }

    /** The SDSPC wait masks of FLN 0 of net 0, without the init wait on semaphore 7 and the waits for nothing. */
    private static List<Integer> sdspcWaitMasks(JsonObject bank) {
        List<Integer> masks = new ArrayList<>();
        for (JsonObject list : ConversionRuns.configLists(ConversionRuns.rma(ConversionRuns.fln(bank, 0, 0), "PROCESS0_SDSPC"), "CONTROL")) {
            Integer mask = ConversionRuns.value(list, "SMPR_EN_BUS");
            // Drops lists without SMPR_EN_BUS, zero masks and the init-wait mask 1 << 7 = 128,
            // keeping only waits on dependency semaphores.
            if (mask != null && mask != 0 && mask != 1 << 7) {
                masks.add(mask);
            }
        }
        return masks;
    }

    @Test
    void aWaitAndItsGivesUseTheSemaphoresAllocatedForTheDependency() throws Exception {
        JsonObject bank = ConversionRuns.convert(ConversionRuns.CARACAL_MODEL, out);
        JsonObject fln = ConversionRuns.fln(bank, 0, 0);

        // acc0 (SDSPC) waits for ph0, whose work is done by agu0 (SDSPA) and cpC0 (CPL2TOL1C): one
        // semaphore per giving proc type, with SDSPC indices 0 and 1.
        List<Integer> masks = sdspcWaitMasks(bank);
        List<Integer> gives = new ArrayList<>();
        // Gathers the addr of every DNN_SMPR_BANK_CH_SMPR config in the two giving RMAs; these are
        // the semaphore registers they give to.
        for (String giver : List.of("PROCESS0_CPL2TOL1C", "PROCESS0_SDSPA")) {
            for (JsonObject list : ConversionRuns.configLists(ConversionRuns.rma(fln, giver), "CONTROL")) {
                for (JsonElement config : list.getAsJsonArray("configs")) {
                    if (config.getAsJsonObject().get("name").getAsString().equals("DNN_SMPR_BANK_CH_SMPR")) {
                        gives.add(config.getAsJsonObject().get("addr").getAsInt());
                    }
                }
            }
        }
        // Masks 1 and 2 are bits 0 and 1, so acc0 waits on SDSPC semaphores 0 and 1, one for each
        // giving proc type.
        assertEquals(List.of(1 << 0, 1 << 1), masks);
        CrSysApi crSysApi = HwDescApi.getInstance().getCrSysApi();
        // Each semaphore in the wait mask must also appear among the gives, at the address
        // CrSysApi reports for SDSPC and that index.
        assertTrue(gives.contains(crSysApi.getSmphRegAddr(ProcTypes.PROCESS0_SDSPC, 0)), gives.toString());
        assertTrue(gives.contains(crSysApi.getSmphRegAddr(ProcTypes.PROCESS0_SDSPC, 1)), gives.toString());

        // Two entries whose waits both come to acc0 (w0 feeds it) keep the gives of both: cpA0
        // (through in0) and cpC0.
        JsonObject model = ConversionRuns.readJson(Path.of(ConversionRuns.CARACAL_MODEL));
        JsonObject fln0 = model.getAsJsonArray("nwModelList").get(0).getAsJsonObject().getAsJsonArray("flns").get(0)
                .getAsJsonObject();
        // With edge 1 ending at acc0 and the dependencies acc0 on in0 and w0 on cpC0 added, the
        // SDSPC masks must still be exactly bits 0 and 1.
        fln0.getAsJsonArray("edges").get(1).getAsJsonObject().addProperty("dst", "acc0");
        fln0.add("dependencies", JsonParser.parseString("{\"acc0\": [\"in0\"], \"w0\": [\"cpC0\"]}"));
        assertEquals(List.of(1 << 0, 1 << 1), sdspcWaitMasks(ConversionRuns.convert(ConversionRuns.writeModel(model, out), out)));
    }

    @Test
    void routineWordsAreThirtyTwoBitsWrittenUnchanged() throws Exception {
        JsonObject model = ConversionRuns.readJson(Path.of(ConversionRuns.CARACAL_MODEL));
        // 3735928559 is above Integer.MAX_VALUE, so this checks that a 32-bit word beyond the int
        // range is read as a long and written out unchanged.
        model.getAsJsonArray("routines").get(0).getAsJsonObject().getAsJsonArray("code").set(0, new JsonPrimitive(3735928559L));
        ConversionRuns.convert(ConversionRuns.writeModel(model, out), out);

        byte[] sdpsA = Files.readAllBytes(out.resolve("sdpsA.bin"));
        // toBytes writes the low byte first, so the first slot of sdpsA.bin starts with the word's
        // four bytes in reverse order.
        assertArrayEquals(new byte[] {(byte) 0xef, (byte) 0xbe, (byte) 0xad, (byte) 0xde}, Arrays.copyOf(sdpsA, 4));
    }
}
