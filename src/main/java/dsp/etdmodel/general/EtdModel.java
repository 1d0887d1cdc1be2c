package dsp.etdmodel.general;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import dsp.common.Param;
import dsp.common.chip.HwDescName;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import routine.acml.AcmlFunc;

/**
 * The ETD model: the chip it was made for, its routines and its networks. Read from JSON whose
 * field names are the field names of these classes.
 */
public class EtdModel {
    /** Gson for the model: a param value is a JSON string that becomes new Param(string). */
    static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Param.class, (JsonDeserializer<Param>) EtdModel::toParam)
            .create();

    /**
     * A hwDescName the enum does not know reads as null, which fromJson rejects.
     */
    private HwDescName hwDescName;
    private List<AcmlFunc> routines;
    private List<NwModel> nwModelList;

    /**
     * Reads the model from a JSON file. An unreadable or invalid file throws a RuntimeException
     * "Cannot read ETD model <path>: <reason>".
     */
    public static EtdModel fromJson(String path) {
        EtdModel model;
        try (Reader reader = Files.newBufferedReader(Path.of(path), StandardCharsets.UTF_8)) {
            // Gson returns null for an empty file; the check below catches that.
            model = GSON.fromJson(reader, EtdModel.class);
        } catch (NoSuchFileException e) {
            throw cannotRead(path, "no such file", e);
        } catch (IOException | RuntimeException e) {
            throw cannotRead(path, e.getMessage(), e);
        }
        if (model == null) {
            throw cannotRead(path, "the file is empty", null);
        }
        if (model.hwDescName == null) {
            throw cannotRead(path, "hwDescName is missing or unknown", null);
        }
        // The getter is used rather than the field, so a model without networks gives an empty
        // list instead of a null.
        for (NwModel nwModel : model.getNwModelList()) {
            if (nwModel == null) {
                throw cannotRead(path, "nwModelList holds a null network", null);
            }
            // Every network gets the same routine list instance, not a copy.
            nwModel.setRoutines(model.getRoutines());
        }
        return model;
    }

    public HwDescName getHwDescName() {
        return hwDescName;
    }

    /**
     * @return the routines of the model, an empty list when it has none
     */
    public List<AcmlFunc> getRoutines() {
        if (routines == null) {
            routines = new ArrayList<>();
        }
        return routines;
    }

    public List<NwModel> getNwModelList() {
        if (nwModelList == null) {
            nwModelList = new ArrayList<>();
        }
        return nwModelList;
    }

    private static RuntimeException cannotRead(String path, String reason, Throwable cause) {
        return new RuntimeException("Cannot read ETD model " + path + ": " + reason, cause);
    }

    private static Param toParam(JsonElement json, Type type, JsonDeserializationContext context) {
        if (json.isJsonNull()) {
            // A JSON null gives a null Param, not a Param holding null.
            return null;
        }
        // Objects and arrays are rejected. Numbers and booleans are kept as their text, so true
        // becomes "true".
        if (!json.isJsonPrimitive()) {
            throw new JsonParseException("A param value must be a string, not " + json);
        }
        return new Param(json.getAsString());
    }
}
