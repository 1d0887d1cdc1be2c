/*
 * Starts MainCfg as users do, for --version, --help and a run without -f. Version and help run in
 * the same JVM with System.out captured, while the run without -f runs in a child JVM, since an
 * exit status can only be read from a separate process.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program starts as its users run it: version, help, and the refusal without -f.
 */
class MainCfgTest {

    /**
     * System.out is restored in finally, even if main throws, so later output is not swallowed;
     * both ends use UTF-8 so the decoded text matches.
     */
    private static String run(String... args) {
        PrintStream saved = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            MainCfg.main(args);
        } finally {
            System.setOut(saved);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }

    @Test
    void versionAndHelpShowOnlyTheUserOptions() {
        assertEquals("1.0.0", run("--version").trim());

        String help = run("--help");
        for (String option : new String[] {"-f,--filePath", "-o,--outDirPath", "-c,--captureSettingsFile", "--help", "--version"}) {
            assertTrue(help.contains(option), option);
        }
        // Advanced options must stay out of the help text.
        for (String advanced : new String[] {"-hw", "-flnType", "-tracer", "-profile", "-prot", "debugMode"}) {
            assertFalse(help.contains(advanced), advanced);
        }
    }

    @Test
    void aMissingModelPathExitsWithStatusOne(@TempDir Path out) throws Exception {
        // The child JVM uses the same java.home and classpath so it runs this build's MainCfg, and
        // stderr is merged so the error is found on either stream.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "MainCfg", "-o", out.toString())
                .redirectErrorStream(true).start();
        // All output is read before waitFor, so a full pipe cannot block the child.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertEquals(1, process.waitFor());
        assertTrue(output.contains("Missing required option: f"), output);
        // Nothing is written when -f is missing.
        assertFalse(new File(out.toFile(), "cfgModel_Full.json").exists());
    }
}
