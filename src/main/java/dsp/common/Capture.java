package dsp.common;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Capture settings of a debug or test run (-c file): read once per conversion and written back
 * with the debug outputs.
 */
public class Capture {
    private static JsonObject settings = null;

    private Capture() {
    }

    /**
     * Reads the capture settings from a JSON file. A null or empty path means nothing is
     * captured. The state of an earlier call is replaced.
     */
    public static void init(String settingsPath) {
        // The old settings are dropped first, so a failed read never leaves the settings of an
        // earlier conversion.
        settings = null;
        if (settingsPath == null || settingsPath.isEmpty()) {
            return;
        }
        // A malformed path makes Path.of throw a RuntimeException, which the catch below also
        // wraps with the path.
        try (Reader reader = Files.newBufferedReader(Path.of(settingsPath), StandardCharsets.UTF_8)) {
            JsonElement json = JsonParser.parseReader(reader);
            // An array or a number is rejected here. Gson parses an empty file to JSON null, so
            // that is rejected too.
            if (!json.isJsonObject()) {
                throw new IllegalStateException("not a JSON object");
            }
            settings = json.getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            throw new RuntimeException("Cannot read capture settings " + settingsPath + ": " + e.getMessage(), e);
        }
    }

    /**
     * Writes the capture settings read by init as JSON to exactly this path, an empty object when
     * none were read.
     */
    public static void save(String path) {
        // The object read by init is written as it is, not a copy.
        JsonObject out = settings == null ? new JsonObject() : settings;
        // The line separator ends the file with a newline.
        FileTools.writeText(path, new GsonBuilder().setPrettyPrinting().create().toJson(out) + SystemSettings.LINE_SEP);
    }
}
