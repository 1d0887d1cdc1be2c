/*
 * Runs full conversions of JSON models through ConversionRuns and checks the two validators by
 * what each run leaves behind: the thrown message, the log file and the debug graph. The collision
 * test converts one model twice, once with -d and once with warn logging. It then edits the
 * model's dependencies in memory, writes the edited copy into the temp folder and converts that.
 * The size test enlarges a routine's code array in a copy of the example model and converts it
 * with and without -d. Each conversion writes to its own folder under the JUnit temporary
 * directory, so runs do not overwrite each other's files.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The validators of a CARACAL conversion: the memory-collision check, which stops only under -d,
 * and the size check, which stops only without it.
 */
class ValidationTest {
    /** A DSPA routine pa reads L1_SDSPA instances 0 and 1 after pc1 wrote 0; pc2 writes 1. */
    private static final String COLLISION_MODEL = "src/test/resources/collision_model.json";
    /**
     * The tests match this text as a substring, both in the exception message and in the log, so
     * it has to follow the validator's wording exactly.
     */
    private static final String COLLISION = "Memory Collision on L1_SDSPA in FLN: 0 may be occured by DSPA node: pa and DSPC node: pc2";

    /**
     * JUnit supplies a fresh directory for each test method, and every conversion below writes
     * into a subfolder of it.
     */
    @TempDir
    Path out;

    @Test
    void aDspcWritingWhatADspaStillReadsCollidesUnlessItWaitsForTheDspa() throws Exception {
        // pa waits for pc1 only: pc2 may overwrite instance 1 while pa reads it.
        RuntimeException stopped = assertThrows(RuntimeException.class,
                () -> ConversionRuns.convert(COLLISION_MODEL, out.resolve("debug"), "-d"));
        // The message is also passed as the assertion text, so a failure shows what was actually
        // thrown.
        assertTrue(stopped.getMessage().contains(COLLISION), stopped.getMessage());
        // Without -d the same collision does not stop the run, so the report must turn up in the
        // log written to the output folder instead.
        ConversionRuns.convert(COLLISION_MODEL, out.resolve("warned"), "-log", "warn");
        assertTrue(Files.readString(out.resolve("warned/generateCfgModel.log")).contains(COLLISION));
        // This reads the dot file of the -d run above: the file exists even though that conversion
        // threw, and it holds the pc1 to pa edge taken from the model's dependencies.
        assertTrue(Files.readString(out.resolve("debug/debug/net0/fln0/outGraph.dot")).contains("\"pc1\" -> \"pa\""));

        // pc2 also waits for pa: no collision, even under -d.
        JsonObject model = ConversionRuns.readJson(Path.of(COLLISION_MODEL));
        // This walks to the first network's first FLN and sets pc2's dependency list to pa, so pc2
        // is ordered after pa and can no longer write instance 1 while pa reads it.
        model.getAsJsonArray("nwModelList").get(0).getAsJsonObject().getAsJsonArray("flns").get(0).getAsJsonObject()
                .getAsJsonObject("dependencies").add("pc2", JsonParser.parseString("[\"pa\"]"));
        // writeModel returns the path of the written copy, which convert accepts like the resource
        // path; no exception here means the check passed under -d.
        ConversionRuns.convert(ConversionRuns.writeModel(model, out), out.resolve("ordered"), "-d");
        assertTrue(Files.readString(out.resolve("ordered/debug/net0/fln0/outGraph.dot")).contains("\"pa\" -> \"pc2\""));
    }

    @Test
    void aRoutineTooLargeForTheInstructionMemoryStopsTheConversionUnlessInDebugMode() throws Exception {
        JsonObject model = ConversionRuns.readJson(Path.of(ConversionRuns.CARACAL_MODEL));
        JsonArray code = new JsonArray();
        // Fills the first routine's code with 2560 entries, a count the test relies on to exceed
        // the SDSPA instruction memory.
        for (int i = 0; i < 2560; i++) {
            code.add(i);
        }
        model.getAsJsonArray("routines").get(0).getAsJsonObject().add("code", code);
        String tooLarge = ConversionRuns.writeModel(model, out);

        RuntimeException stopped = assertThrows(RuntimeException.class, () -> ConversionRuns.convert(tooLarge, out.resolve("plain")));
        assertEquals("Config Conv Failed", stopped.getMessage());
        // A plain run that fails leaves no full cfg model file behind.
        assertFalse(Files.exists(out.resolve("plain/cfgModel_Full.json")));

        // With -d the oversized model still converts, and the info-level log holds the size
        // report.
        ConversionRuns.convert(tooLarge, out.resolve("debug"), "-d", "-log", "info");
        assertTrue(Files.readString(out.resolve("debug/generateCfgModel.log")).contains("SDSPA size is: "));
    }
}
