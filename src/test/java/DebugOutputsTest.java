/*
 * Checks which files the debug (-d) and test (-test) flags leave in the output tree by listing
 * paths that must exist and paths that must not, then spot-checks a few contents. Each test
 * converts once into the per-test directory. The bank blob CSV is expected only when both flags
 * are given.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The debug (-d) and test (-test) outputs.
 */
class DebugOutputsTest {
    @TempDir
    Path out;

    /**
     * The path is the assertion message, so a failure names the file; present=false asserts that
     * the file is absent.
     */
    private void assertFiles(boolean present, String... files) {
        for (String file : files) {
            assertEquals(present, Files.exists(out.resolve(file)), file);
        }
    }

    @Test
    void debugModeWritesGraphsDumpsAndBinaries() throws Exception {
        ConversionRuns.convert(ConversionRuns.CARACAL_MODEL, out, "-d");

        assertFiles(true, "debug/net0/fln1/etdModel.dot", "debug/net0/fln1/outGraph.dot",
                "debug/net0/fln1/debug/DependenciesManager/8_removedNonConnectedNodes.dot", "debug/net1/bpConvert.txt",
                "debug/net0/semaphores.csv", "debug/net0/cfgModel_Full.txt", "debug/net0/sdpsA.f", "debug/net0/sdpsC.f",
                "sdpsA.txt", "sdpsC.txt", "debug/cfgA_Full.bin", "debug/cfgC_Full.bin", "CaptureTest");
        // -d alone writes none of the test-mode logger files, no bank blob CSV and no control
        // program.
        assertFiles(false, "debug/net0/debugInfo.txt", "debug/net0/CFG_BANK_BLOB_Full.csv", "debug/inject32Info.txt",
                "controlProgram.asm");
        String graph = Files.readString(out.resolve("debug/net0/fln1/etdModel.dot"));
        assertTrue(graph.contains("cpA1") && graph.contains("acc1"), graph);
        assertTrue(Files.readString(out.resolve("debug/net0/sdpsA.f")).startsWith("Scale 4 2 2"));
        assertTrue(Files.readString(out.resolve("debug/net0/bpConvert.txt")).contains("fln 1"));
        assertTrue(Files.size(out.resolve("debug/cfgA_Full.bin")) > 0 && Files.size(out.resolve("debug/cfgC_Full.bin")) > 0);
    }

    @Test
    void testModeWritesTheLoggerFilesAndTheControlProgram() throws Exception {
        // The LYNX example needs -hw lynx.
        ConversionRuns.convert(ConversionRuns.LYNX_MODEL, out, "-hw", "lynx", "-test");

        assertFiles(true, "debug/net0/debugInfo.txt", "debug/net0/valuesCheck.txt", "debug/net0/injectInfo.txt",
                "debug/net0/hwIdInfo.txt", "debug/inject32Info.txt", "debug/net0/cfgModel_Full.txt", "controlProgram.asm");
        // -test alone writes no graphs, no sdps text dumps and no blob CSV.
        assertFiles(false, "debug/net0/fln0/etdModel.dot", "sdpsA.txt", "debug/net0/CFG_BANK_BLOB_Full.csv");
        assertTrue(Files.readString(out.resolve("debug/net0/injectInfo.txt")).contains("in1"));
        assertTrue(Files.readString(out.resolve("debug/inject32Info.txt")).contains("scpuActive=true"));
        assertTrue(Files.readString(out.resolve("controlProgram.asm")).contains("START_FLN"));
    }

    @Test
    void bothModesAlsoWriteTheBankBlobAndEveryFlnBank() throws Exception {
        ConversionRuns.convert(ConversionRuns.CARACAL_MODEL, out, "-d", "-test");

        assertFiles(true, "debug/net0/CFG_BANK_BLOB_Full.csv", "debug/net1/CFG_BANK_BLOB_Full.csv",
                "debug/net0/fln1/cfgModel.txt", "debug/net0/fln1/cfgModel.json", "debug/net1/fln0/cfgModel.json");
        assertTrue(Files.readString(out.resolve("debug/net1/CFG_BANK_BLOB_Full.csv")).contains(",BREAKPOINT,"));
        // Per-FLN banks keep the FLN's own index: fln1 under net 0 reports 1.
        assertEquals(1, ConversionRuns.readJson(out.resolve("debug/net0/fln1/cfgModel.json")).get("flnIndex").getAsInt());
    }
}
