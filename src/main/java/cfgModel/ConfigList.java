package cfgModel;

import controlResources.common.EngCapabilities;
import controlResources.common.IEngines;

import java.util.ArrayList;
import java.util.List;

/**
 * The register writes of one engine within a command, with the engine they are allocated to and
 * the capabilities that engine needs. Identity equality: each list is its own map key.
 */
public class ConfigList {
    public List<Config> cfgList = new ArrayList<>();
    private final EngCapabilities.EngineType engineType;
    /**
     * The requirements start with only the engine type, set in the constructor.
     */
    private final EngCapabilities engRequirements = new EngCapabilities();
    /**
     * This is null until allocation, and the writers print null for it.
     */
    private IEngines engAlloc;
    /**
     * Empty rather than null: the linkers call {@code equals} on the routine name of every list of
     * an SDSP command, including its PSUM and CONTROL lists.
     */
    private String routineName = "";
    private boolean addressLinked;
    private int auxBase;
    private int dnnRestArgData;

    public ConfigList(EngCapabilities.EngineType engineType) {
        this.engineType = engineType;
        engRequirements.setEngineType(engineType);
    }

    public void add(Config config) {
        cfgList.add(config);
    }

    public void add(int addr, String addrStr, int value) {
        cfgList.add(new Config(addr, addrStr, value));
    }

    public List<Config> getCfgList() {
        return cfgList;
    }

    public EngCapabilities.EngineType getEngineType() {
        return engineType;
    }

    public EngCapabilities getEngRequirements() {
        return engRequirements;
    }

    public IEngines getEngAlloc() {
        return engAlloc;
    }

    public void setEngAlloc(IEngines engAlloc) {
        this.engAlloc = engAlloc;
    }

    public String getRoutineName() {
        return routineName;
    }

    /**
     * Keep the name non-null. The linkers call equals on it (see the field comment).
     */
    public void setRoutineName(String routineName) {
        this.routineName = routineName;
    }

    public boolean isAddressLinked() {
        return addressLinked;
    }

    public void setAddressLinked(boolean addressLinked) {
        this.addressLinked = addressLinked;
    }

    /**
     * This is 0 until set, and the text export prints it as 0x00000000.
     */
    public int getAuxBase() {
        return auxBase;
    }

    public void setAuxBase(int auxBase) {
        this.auxBase = auxBase;
    }

    public int getDnnRestArgData() {
        return dnnRestArgData;
    }

    public void setDnnRestArgData(int dnnRestArgData) {
        this.dnnRestArgData = dnnRestArgData;
    }
}
