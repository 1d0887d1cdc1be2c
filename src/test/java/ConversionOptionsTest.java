/*
 * Each conversion option is tested by converting the CARACAL example with that option and
 * comparing the result with a conversion that uses no options. The option-free bank is built once
 * per class into its own temporary directory, and every test reads it without changing it. Each
 * test converts into its own named subfolder of the per-test directory, so two runs in one test
 * never share a cfgModel_Full.json. CyclesProfile's static profiling flag is cleared after every
 * test so it cannot carry into later conversions in the same JVM.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import engineTask.sdspV1.CyclesProfile;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The conversion options -flnType, -opt, -prot, -profile, -tracer, -log and -c.
 */
class ConversionOptionsTest {
    @TempDir
    Path out;

    /** The CARACAL example converted without options, to compare each option against. */
    private static JsonObject plain;

    @BeforeAll
    static void convertWithoutOptions(@TempDir Path dir) throws Exception {
        plain = ConversionRuns.convert(ConversionRuns.CARACAL_MODEL, dir);
    }

    @AfterEach
    void profilingOff() {
        CyclesProfile.setFlnCyclesProfile(false);
    }

    /**
     * Throws IndexOutOfBoundsException rather than returning 0 when the net index is past the end
     * of "nets".
     */
    private static int flnCount(JsonObject bank, int net) {
        return bank.getAsJsonArray("nets").get(net).getAsJsonObject().getAsJsonArray("flns").size();
    }

    @Test
    void flnTypeConvertsOnlyThatType() throws Exception {
        // With -flnType DSP, net 0 keeps one FLN whose flnIndex is 1, so the first FLN is dropped
        // but the kept one's index is not renumbered, and net 1 keeps none.
        JsonObject dsp = ConversionRuns.convert(ConversionRuns.CARACAL_MODEL, out.resolve("dsp"), "-flnType", "DSP");
        assertEquals(1, flnCount(dsp, 0));
        assertEquals(1, ConversionRuns.fln(dsp, 0, 0).get("flnIndex").getAsInt());
        assertEquals(0, flnCount(dsp, 1));

        // NULL gives the reverse split: net 0 is empty and net 1 keeps its single FLN.
        JsonObject untyped = ConversionRuns.convert(ConversionRuns.CARACAL_MODEL, out.resolve("null"), "-flnType", "NULL");
        assertEquals(0, flnCount(untyped, 0));
        assertEquals(1, flnCount(untyped, 1));
    }

    @Test
    void optOneForcesSingleCopies() throws Exception {
        JsonObject single = ConversionRuns.convert(ConversionRuns.CARACAL_MODEL, out.resolve("single"), "-opt", "1");

        // These loops pass trivially if a bank has no COPY lists, so the check relies on the
        // example containing some.
        for (JsonObject copy : ConversionRuns.configLists(plain, "COPY")) {
            assertEquals(0, ConversionRuns.value(copy, "SINGLE_DST"));
        }
        for (JsonObject copy : ConversionRuns.configLists(single, "COPY")) {
            assertEquals(1, ConversionRuns.value(copy, "SINGLE_DST"));
        }
        // The chosen level is also recorded in cfgConvArguments.json under cfgOptLevel.
        assertEquals(1, ConversionRuns.readJson(out.resolve("single/cfgConvArguments.json")).get("cfgOptLevel").getAsInt());
    }

    @Test
    void protiumAddsATraceEventPerFlnAndALastOnePerNet() throws Exception {
        JsonObject prot = ConversionRuns.convert(ConversionRuns.CARACAL_MODEL, out.resolve("prot"), "-prot");

        assertEquals(0, ConversionRuns.count(plain, "TRACE_EVENT") + ConversionRuns.count(plain, "TRACE_LAST_EVENT"));
        // Three TRACE_EVENT configs match the example's three FLNs (two in net 0, one in net 1),
        // and two TRACE_LAST_EVENT configs match its two nets.
        assertEquals(3, ConversionRuns.count(prot, "TRACE_EVENT"));
        assertEquals(2, ConversionRuns.count(prot, "TRACE_LAST_EVENT"));
        JsonObject trace = ConversionRuns.configLists(ConversionRuns.fln(prot, 0, 1), "CONTROL").stream()
                .filter(l -> ConversionRuns.value(l, "TRACE_EVENT") != null).findFirst().orElseThrow();
        assertEquals(11, ConversionRuns.value(trace, "TRACE_EVENT"));
    }

    @Test
    void profileStartsAndStopsTheCycleCounters() throws Exception {
        JsonObject profiled = ConversionRuns.convert(ConversionRuns.CARACAL_MODEL, out.resolve("profile"), "-profile");

        assertEquals(0, ConversionRuns.count(plain, "CYCLE_COUNTERS_START") + ConversionRuns.count(plain, "BREAKPOINT_ID_REF"));
        JsonObject fln = ConversionRuns.fln(profiled, 0, 0);
        assertEquals(1, ConversionRuns.count(fln, "CYCLE_COUNTERS_START"));
        // Takes the breakpoint id referenced by the first CONTROL list that has BREAKPOINT_ID_REF,
        // and orElseThrow fails the test if there is none.
        int stopId = ConversionRuns.configLists(fln, "CONTROL").stream()
                .filter(l -> ConversionRuns.value(l, "BREAKPOINT_ID_REF") != null).findFirst()
                .map(l -> ConversionRuns.value(l, "BREAKPOINT_ID_REF")).orElseThrow();
        // Integer.equals makes lists without a BREAKPOINT config, whose value is null, simply fail
        // the match instead of throwing.
        assertTrue(ConversionRuns.configLists(fln, "CONTROL").stream()
                .anyMatch(l -> Integer.valueOf(stopId).equals(ConversionRuns.value(l, "BREAKPOINT"))));
    }

    @Test
    void tracerPutsASnifferCommandBeforeEachFln() throws Exception {
        JsonObject traced = ConversionRuns.convert(ConversionRuns.CARACAL_MODEL, out.resolve("tracer"), "-tracer");

        assertEquals(0, ConversionRuns.count(plain, "SNIFFER"));
        // One SNIFFER per FLN, again three.
        assertEquals(3, ConversionRuns.count(traced, "SNIFFER"));
        // The first command of each FLN's CONTROL queue carries its index: FLNs 0 and 1, then 0.
        for (int[] netFln : new int[][] {{0, 0}, {0, 1}, {1, 0}}) {
            JsonObject first = ConversionRuns.commands(ConversionRuns.rma(ConversionRuns.fln(traced, netFln[0], netFln[1]),
                    "CONTROL")).get(0).getAsJsonObject();
            assertEquals(netFln[1], ConversionRuns.value(ConversionRuns.configLists(first, "CONTROL").get(0), "SNIFFER"));
        }
    }

    @Test
    void logWritesAFileAtItsLevelAndABareLogNone() throws Exception {
        ConversionRuns.convert(ConversionRuns.CARACAL_MODEL, out.resolve("info"), "-log", "info");
        ConversionRuns.convert(ConversionRuns.CARACAL_MODEL, out.resolve("bare"), "-log");

        // An info line is written, a debug line is not.
        String log = Files.readString(out.resolve("info/generateCfgModel.log"));
        assertTrue(log.contains("CfgModel generated successfully"), log);
        assertFalse(log.contains("Linker: Node cpA0"), log);
        // A bare -log with no level writes no log file at all.
        assertFalse(Files.exists(out.resolve("bare/generateCfgModel.log")));
    }

    @Test
    void captureSettingsAreReadAndWrittenBack() throws Exception {
        Path settings = out.resolve("capture.json");
        // A settings file with a single capture entry, tagged sc1, for net 0, FLN 1.
        Files.writeString(settings, "{\"captures\": [{\"netId\": 0, \"flnId\": 1, \"tag\": \"sc1\"}]}");
        ConversionRuns.convert(ConversionRuns.CARACAL_MODEL, out.resolve("c"), "-d", "-c", settings.toString());
        ConversionRuns.convert(ConversionRuns.CARACAL_MODEL, out.resolve("none"), "-d");

        JsonObject captured = ConversionRuns.readJson(out.resolve("c/CaptureTest"));
        assertEquals("sc1", captured.getAsJsonArray("captures").get(0).getAsJsonObject().get("tag").getAsString());
        // Without -c, CaptureTest is still written under -d, but as a JSON object with no members.
        assertEquals(0, ConversionRuns.readJson(out.resolve("none/CaptureTest")).size());
    }
}
