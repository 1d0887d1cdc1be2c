/*
 * Collects the per-net banks of a model in the order add is called and writes them to one
 * pretty-printed JSON file. Each net becomes an object with its netId and the JSON tree of each
 * FLN bank from FlnBankCfg.toJsonTree, so each FLN entry has the same layout as FlnBankCfg.toJson.
 */
package cfgModel;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dsp.common.Calc;
import dsp.common.FileTools;

import hwDescManager.common.HwDescSystems;

import java.util.ArrayList;
import java.util.List;

/**
 * The configuration bank of a whole model: one NwBankCfg per net, in model order.
 */
public class BankCfg {
    private final HwDescSystems hwDescSystem;
    private final List<NwBankCfg> nwBankCfgList = new ArrayList<>();

    public BankCfg(HwDescSystems hwDescSystem) {
        this.hwDescSystem = hwDescSystem;
    }

    public void add(NwBankCfg nwBankCfg) {
        nwBankCfgList.add(nwBankCfg);
    }

    /**
     * Returns the live list, so callers that add to it change what toJson writes.
     */
    public List<NwBankCfg> getNwBankCfgList() {
        return nwBankCfgList;
    }

    /**
     * Writes dir/name.json: the hardware system and, per net, its FLN banks.
     */
    public static void toJson(String dir, String name, BankCfg bank) {
        JsonObject root = new JsonObject();
        // A missing system is written as JSON null, which stays in the output because the Gson
        // instance serializes nulls.
        root.addProperty("hwDescSystem", bank.hwDescSystem == null ? null : bank.hwDescSystem.name());
        JsonArray nets = new JsonArray();
        for (NwBankCfg nwBankCfg : bank.nwBankCfgList) {
            JsonObject net = new JsonObject();
            net.addProperty("netId", nwBankCfg.netId);
            JsonArray flns = new JsonArray();
            for (FlnBankCfg fln : nwBankCfg.getFlnBankCfgList()) {
                flns.add(fln.toJsonTree());
            }
            net.add("flns", flns);
            nets.add(net);
        }
        root.add("nets", nets);
        FileTools.writeText(Calc.fullfile(dir, name + ".json"),
                new GsonBuilder().setPrettyPrinting().serializeNulls().create().toJson(root));
    }
}
