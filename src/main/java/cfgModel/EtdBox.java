package cfgModel;

import addrSpace.lynx.DfmPipeChannel;

import controlResources.common.EngCapabilities;

import dsp.common.Param;
import dsp.common.TensorDescriptor;
import dsp.common.enums.ProcTypes;
import dsp.etdmodel.general.TdBox;

import hwDescManager.common.HwDescApi;

import java.util.ArrayList;
import java.util.List;

import logger.Logger;

import services.graph.basic.Node;

/**
 * Engine task descriptor: a node of the cfg model that carries the commands of one task (an
 * engine task built from a TdBox, or a control step). Its own commands come from
 * {@link #getConfiguration()}; the semaphore ETDs attached to it add theirs after them.
 */
public class EtdBox extends Node {
    // The FLN being converted, set once per FLN by buildFlnDebugInfoList.
    private static int flnId;
    /**
     * These counts are static and shared by every EtdBox. getNStarts and getNEnds return the
     * counts of the last FLN set, not the instance's own.
     */
    private static int nStarts;
    private static int nEnds;

    /**
     * Subclasses read this. setAllocEngines replaces the list itself rather than copying it.
     */
    protected List<ResourceAllocEngine> allocEngines = new ArrayList<>();
    private final EtdConfigSet configSet = new EtdConfigSet();
    private final List<EtdBox> smphEtdList = new ArrayList<>();
    private int etdId;
    private String etdName;
    private int processIdx;
    private boolean realEngine;

    public EtdBox(String tag) {
        super(tag);
    }

    public EtdBox(String tag, ProcTypes procType) {
        super(tag);
        setProcType(procType);
    }

    /**
     * Copies the tag, node type, ports and params of the TdBox.
     */
    public EtdBox(TdBox tdBox) {
        super(tdBox);
        this.processIdx = tdBox.getProcIdx();
        this.realEngine = tdBox.isRealEngine();
    }

    public EtdBox(TdBox tdBox, ProcTypes procType) {
        this(tdBox);
        setProcType(procType);
    }

    /**
     * Builds the own commands; a plain EtdBox has none. Subclasses add theirs with addNewCommand.
     */
    public EtdConfigSet getConfiguration() {
        // For a plain EtdBox this is only the semaphore ETDs' commands, since its own list stays
        // empty.
        return getFinalEtdConfigList();
    }

    public void addNewCommand(Command command) {
        configSet.add(command);
    }

    /**
     * The own commands.
     */
    public EtdConfigSet getConfigList() {
        return configSet;
    }

    /**
     * The own commands followed by the own commands of every semaphore ETD, in order. The command
     * objects are the stored ones, so every call returns the same commands.
     */
    public EtdConfigSet getFinalEtdConfigList() {
        // A new set is built on each call, but it holds the stored Command objects, so editing one
        // edits the bank.
        EtdConfigSet finalSet = new EtdConfigSet();
        for (Command command : configSet.getCommandList()) {
            finalSet.add(command);
        }
        for (EtdBox smphEtd : smphEtdList) {
            for (Command command : smphEtd.getConfigList().getCommandList()) {
                finalSet.add(command);
            }
        }
        return finalSet;
    }

    /**
     * Appends the semaphore ETDs (waits and gives) attached to this node.
     */
    public void setSmphEtdList(List<EtdBox> smphEtds) {
        // This appends: calling it twice keeps both lists, duplicates included.
        smphEtdList.addAll(smphEtds);
    }

    public List<EtdBox> getSmphEtdList() {
        return smphEtdList;
    }

    public ProcTypes getProcType() {
        Param procType = getParamData("procType");
        // If the param is absent, the result is UNDEFINED. A stored value that is not a ProcTypes
        // name throws IllegalArgumentException.
        return procType == null ? ProcTypes.UNDEFINED : ProcTypes.valueOf(procType.val);
    }

    public void setProcType(ProcTypes procType) {
        // The constant's name is stored so getProcType can read it back with valueOf.
        setParamData("procType", new Param(ProcTypes.class.toString(), procType.name()));
    }

    public boolean isRealEngine() {
        return realEngine;
    }

    public int getProcessIdx() {
        return processIdx;
    }

    public List<ResourceAllocEngine> getEnginesList() {
        return allocEngines;
    }

    public void setAllocEngines(List<ResourceAllocEngine> allocEngines) {
        this.allocEngines = allocEngines;
    }

    /**
     * Nothing reads the proc type's engines from the ETD, so they are not kept.
     */
    public void setProcTypeAllocEngines(List<ResourceAllocEngine> procTypeAllocEngines) {
    }

    /**
     * The DFM pipe channels named in the param "pipeChannels" (comma separated, e.g. "CH0,CH1").
     */
    public List<DfmPipeChannel> getEtdPipeChannels() {
        List<DfmPipeChannel> res = new ArrayList<>();
        Param pipeChannels = getParamData("pipeChannels");
        if (pipeChannels == null || pipeChannels.val == null) {
            return res;
        }
        // Example: "CH0,, CH1" gives [CH0, CH1]. Blank entries are skipped and spaces trimmed,
        // while an unknown name throws IllegalArgumentException.
        for (String channel : pipeChannels.val.split(",")) {
            if (!channel.isBlank()) {
                res.add(DfmPipeChannel.valueOf(channel.trim()));
            }
        }
        return res;
    }

    public void setEtdId(int etdId) {
        this.etdId = etdId;
    }

    public void setEtdName(String etdName) {
        this.etdName = etdName;
    }

    /**
     * Nothing reads the info, so it is not kept.
     */
    public void setEtdInfo(String etdInfo) {
    }

    /**
     * Nothing reads the breakpoint FLN id (the FLN id is kept statically), so it is not kept.
     */
    public void setBpFlnId(int bpFlnId) {
    }

    /**
     * A CONTROL config list writing this ETD's id to the BREAKPOINT register; the id is logged
     * with the name and info.
     */
    public ConfigList getUniqIdCfg(String info) {
        ConfigList cfgList = new ConfigList(EngCapabilities.EngineType.CONTROL);
        // The value is etdId, which is 0 unless setEtdId ran first.
        cfgList.add(HwDescApi.getInstance().getAddrManagerApi().getBreakPoint(), "BREAKPOINT", etdId);
        // The id is registered with the logger on every call, alongside the name and info.
        Logger.getInstance().addHwId(etdId, etdName + " " + info);
        return cfgList;
    }

    /**
     * Sets the id and the Start and End box counts of the FLN being converted, and hands them, with
     * its Const box count, to the test-mode logger's FLN debug info.
     */
    public static void buildFlnDebugInfoList(int flnId, int nStarts, int nConsts, int nEnds) {
        // These statics are overwritten per FLN, so call this before the ETDs of that FLN read
        // them.
        EtdBox.flnId = flnId;
        EtdBox.nStarts = nStarts;
        EtdBox.nEnds = nEnds;
        Logger.getInstance().addFlnDebugInfo(flnId, nStarts, nConsts, nEnds);
    }

    public static int getFlnId() {
        return flnId;
    }

    public int getNStarts() {
        return nStarts;
    }

    public int getNEnds() {
        return nEnds;
    }

    /**
     * Nothing reads the FLN's memory-optimization tensors, so they are not kept.
     */
    public static void buildFlnMemOptInfoList(List<TensorDescriptor> memOptInfoList) {
    }
}
