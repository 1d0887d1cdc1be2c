import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job: convert a model for CARACAL and for TIGER, through MainCfg as users run it.
 */
class CaracalConversionTest {
    @TempDir
    Path out;

    @Test
    void convertsEveryNetAndFlnWithAllocatedEnginesAndLinkedRoutines() throws Exception {
        JsonObject bank = ConversionRuns.convert(ConversionRuns.CARACAL_MODEL, out);

        assertEquals(2, bank.getAsJsonArray("nets").size());
        assertEquals(2, bank.getAsJsonArray("nets").get(0).getAsJsonObject().getAsJsonArray("flns").size());
        JsonObject fln = ConversionRuns.fln(bank, 0, 1);
        List<String> procTypes = new ArrayList<>();
        fln.getAsJsonArray("rmas").forEach(r -> procTypes.add(r.getAsJsonObject().get("procType").getAsString()));
        assertEquals(List.of("PROCESS0_SDSPA", "PROCESS0_CPL2TOL1C", "PROCESS0_SDSPC", "CONTROL"), procTypes);
        assertEquals(7, ConversionRuns.rma(fln, "CONTROL").get("rmaId").getAsInt());
        // The SDMA pair of the L2<->L1A copies is bound to the SDSPA proc type as a whole.
        assertEquals("[\"SDMA_A0\",\"SDSPA\",\"SDMA_A1\"]",
                ConversionRuns.rma(fln, "PROCESS0_SDSPA").getAsJsonArray("engines").toString());

        // Scale (4 words, FLN 0) is linked first, so Bias (FLN 1) starts at instruction 4.
        assertEquals(0, ConversionRuns.value(ConversionRuns.configLists(ConversionRuns.fln(bank, 0, 0), "Scale").get(0), "EXT_PC"));
        assertEquals(4, ConversionRuns.value(ConversionRuns.configLists(fln, "Bias").get(0), "EXT_PC"));
        byte[] sdpsA = Files.readAllBytes(out.resolve("sdpsA.bin"));
        assertEquals((4 + 3) * 64, sdpsA.length);
        assertEquals(0x11, sdpsA[4 * 64]);
        assertEquals(0x11, sdpsA[4 * 64 + 1]);

        // The copy registers come from the model's tensors, offset into the allocated engine's block.
        JsonObject copyA = ConversionRuns.configLists(ConversionRuns.rma(fln, "PROCESS0_SDSPA"), "COPY").get(0);
        assertEquals("SDMA_A0", copyA.get("engine").getAsString());
        assertEquals(16384, ConversionRuns.value(copyA, "SRC_BASE"));
        assertEquals(256, ConversionRuns.value(copyA, "SRC_SIZE"));
        assertTrue(Files.exists(out.resolve("cfgConvArguments.json")));
        assertEquals("CARACAL", ConversionRuns.readJson(out.resolve("cfgConvArguments.json")).get("chip").getAsString());
    }

    @Test
    void tigerConvertsACaracalModel() throws Exception {
        JsonObject bank = ConversionRuns.convert(ConversionRuns.CARACAL_MODEL, out, "-hw", "svp8150");

        assertEquals("TIGER", bank.get("hwDescSystem").getAsString());
        assertEquals(3, ConversionRuns.configLists(bank, "DSPC").size());
    }

    @Test
    void refusesAMismatchedChipAnUnknownChipAndNamesAFailingFln() throws Exception {
        RuntimeException mismatch = assertThrows(RuntimeException.class,
                () -> ConversionRuns.convert(ConversionRuns.LYNX_MODEL, out, "-hw", "caracal"));
        assertEquals("External HW Parameter & Model HW Parameter should be Synced", mismatch.getMessage());

        RuntimeException unknown = assertThrows(RuntimeException.class,
                () -> ConversionRuns.convert(ConversionRuns.CARACAL_MODEL, out, "-hw", "foo"));
        assertEquals("Invalid Hw Type, foo is not supported !", unknown.getMessage());

        JsonObject model = ConversionRuns.readJson(Path.of(ConversionRuns.CARACAL_MODEL));
        JsonObject fln1 = model.getAsJsonArray("nwModelList").get(0).getAsJsonObject().getAsJsonArray("flns").get(1)
                .getAsJsonObject();
        fln1.getAsJsonArray("nodes").get(2).getAsJsonObject().addProperty("nodeType", "FooTdb");
        RuntimeException failed = assertThrows(RuntimeException.class,
                () -> ConversionRuns.convert(ConversionRuns.writeModel(model, out), out));
        assertTrue(failed.getMessage().contains("NetId:0, FlnId:1, DnnConvFlnId:11, FlnType:DSP, Error:"),
                failed.getMessage());
    }

    @Test
    void anotherModelGivesAnotherOutput() throws Exception {
        JsonObject model = ConversionRuns.readJson(Path.of(ConversionRuns.CARACAL_MODEL));
        JsonObject firstNode = model.getAsJsonArray("nwModelList").get(0).getAsJsonObject().getAsJsonArray("flns")
                .get(0).getAsJsonObject().getAsJsonArray("nodes").get(2).getAsJsonObject();
        firstNode.getAsJsonObject("inPorts").getAsJsonObject("in").getAsJsonObject("mant").addProperty("base", 777);
        JsonElement scale = model.getAsJsonArray("routines").get(0);
        scale.getAsJsonObject().getAsJsonArray("code").set(0, new com.google.gson.JsonPrimitive(0x77));

        ConversionRuns.convert(ConversionRuns.CARACAL_MODEL, out.resolve("a"));
        JsonObject changed = ConversionRuns.convert(ConversionRuns.writeModel(model, out), out.resolve("b"));

        JsonObject copy = ConversionRuns.configLists(ConversionRuns.rma(ConversionRuns.fln(changed, 0, 0), "PROCESS0_SDSPA"),
                "COPY").get(0);
        assertEquals(777, ConversionRuns.value(copy, "SRC_BASE"));
        byte[] before = Files.readAllBytes(out.resolve("a/sdpsA.bin"));
        byte[] after = Files.readAllBytes(out.resolve("b/sdpsA.bin"));
        assertEquals(0x77, after[0]);
        assertNotEquals(before[0], after[0]);
        assertArrayEquals(java.util.Arrays.copyOfRange(before, 64, before.length),
                java.util.Arrays.copyOfRange(after, 64, after.length));
    }
}
