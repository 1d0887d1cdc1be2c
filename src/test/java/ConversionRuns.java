import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: runs the converter as its users do, through MainCfg, and reads its JSON output.
 */
final class ConversionRuns {
    static final String CARACAL_MODEL = "examples/caracal_model.json";
    static final String LYNX_MODEL = "examples/lynx_model.json";

    private ConversionRuns() {
    }

    /** Runs MainCfg on the model into out with the extra options and returns cfgModel_Full.json. */
    static JsonObject convert(String model, Path out, String... options) throws IOException {
        // The extra options are appended after -f and -o.
        List<String> args = new ArrayList<>(List.of("-f", model, "-o", out.toString()));
        args.addAll(List.of(options));
        // MainCfg runs in this JVM, so static state it sets stays set for later tests unless a
        // test resets it.
        MainCfg.main(args.toArray(new String[0]));
        return readJson(out.resolve("cfgModel_Full.json"));
    }

    static JsonObject readJson(Path path) throws IOException {
        return JsonParser.parseString(Files.readString(path)).getAsJsonObject();
    }

    /** Writes a copy of a JSON model into dir and returns its path. */
    static String writeModel(JsonObject model, Path dir) throws IOException {
        // Always the same file name, so a second write into dir replaces the first.
        Path path = dir.resolve("model.json");
        Files.writeString(path, model.toString());
        return path.toString();
    }

    static JsonObject fln(JsonObject bank, int net, int fln) {
        return bank.getAsJsonArray("nets").get(net).getAsJsonObject().getAsJsonArray("flns").get(fln).getAsJsonObject();
    }

    static JsonObject rma(JsonObject fln, String procType) {
        for (JsonElement rma : fln.getAsJsonArray("rmas")) {
            if (rma.getAsJsonObject().get("procType").getAsString().equals(procType)) {
                return rma.getAsJsonObject();
            }
        }
        // A missing RMA fails the test here instead of returning null to the caller.
        throw new AssertionError("no RMA " + procType);
    }

    static JsonArray commands(JsonObject rma) {
        // Only the commands of the first queue are returned.
        return rma.getAsJsonArray("queues").get(0).getAsJsonObject().getAsJsonArray("commands");
    }

    /**
     * Every config list of the bank (or of any part of it) with the routine name or engine type;
     * every config list when the key is null.
     */
    static List<JsonObject> configLists(JsonElement part, String engineTypeOrRoutine) {
        List<JsonObject> found = new ArrayList<>();
        collect(part, engineTypeOrRoutine, found);
        return found;
    }

    private static void collect(JsonElement element, String key, List<JsonObject> found) {
        if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(e -> collect(e, key, found));
        } else if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            // When key is not null, every object with configs must have an engineType, or
            // getAsString throws. routineName may be absent or JSON null.
            if (object.has("configs") && (key == null || key.equals(object.get("engineType").getAsString())
                    || key.equals(asString(object.get("routineName"))))) {
                found.add(object);
            }
            // The search goes on inside a match, so config lists nested in a found list are found
            // too.
            object.entrySet().forEach(e -> collect(e.getValue(), key, found));
        }
    }

    /** The value of the first config of that name in the list, or null. */
    static Integer value(JsonObject configList, String name) {
        for (JsonElement config : configList.getAsJsonArray("configs")) {
            if (config.getAsJsonObject().get("name").getAsString().equals(name)) {
                // Only the first config of that name counts, and its value must be an int.
                return config.getAsJsonObject().get("value").getAsInt();
            }
        }
        return null;
    }

    /** Number of configs of that name anywhere in the bank part. */
    static int count(JsonElement part, String name) {
        int n = 0;
        for (JsonObject list : configLists(part, null)) {
            for (JsonElement config : list.getAsJsonArray("configs")) {
                n += config.getAsJsonObject().get("name").getAsString().equals(name) ? 1 : 0;
            }
        }
        return n;
    }

    private static String asString(JsonElement element) {
        // A missing or JSON-null routineName gives null, so key.equals is false for it.
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }
}
