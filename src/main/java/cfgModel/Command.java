package cfgModel;

import controlResources.common.EngCapabilities;

import java.util.ArrayList;
import java.util.List;

/**
 * One command of an RMA queue: the config lists of the engines it starts together.
 */
public class Command {
    /**
     * This is public and read directly by the bank writers.
     */
    public List<ConfigList> engCfgList = new ArrayList<>();
    /**
     * This is true by default; the no-arg constructor and control() keep it.
     */
    public boolean closeCmnd = true;
    public boolean giveCommand;
    public boolean waitCommand;
    private List<ResourceAllocEngine> engList = new ArrayList<>();
    /** Read by the bank writers of this package. */
    int flnNumber;

    public Command() {
    }

    public Command(boolean closeCmnd) {
        this.closeCmnd = closeCmnd;
    }

    /**
     * A command with one CONTROL config list that writes value to the register at addr.
     */
    static Command control(int addr, String name, int value) {
        // The command holds a single CONTROL list with a single config.
        ConfigList cfgList = new ConfigList(EngCapabilities.EngineType.CONTROL);
        cfgList.add(addr, name, value);
        Command command = new Command();
        command.add(cfgList);
        return command;
    }

    public void add(ConfigList configList) {
        engCfgList.add(configList);
    }

    public List<ConfigList> getEngCfgList() {
        return engCfgList;
    }

    public List<ResourceAllocEngine> getEngList() {
        return engList;
    }

    /**
     * The given list is stored as is, so later changes to it show up here.
     */
    public void setEngList(List<ResourceAllocEngine> engList) {
        this.engList = engList;
    }

    public void setCloseCmnd(boolean closeCmnd) {
        this.closeCmnd = closeCmnd;
    }

    public void setFlnNumber(int flnNumber) {
        this.flnNumber = flnNumber;
    }
}
