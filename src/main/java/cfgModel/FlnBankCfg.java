package cfgModel;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import configRegs.common.CfgConvRegisters;

import controlResources.common.EnginesCommon;
import controlResources.common.IEngines;

import converter.ResourceAllocManager;

import dsp.common.FileTools;
import dsp.common.SystemSettings;
import dsp.common.TestOptions;
import dsp.common.enums.FlnType;
import dsp.common.enums.ProcTypes;

import engineTask.sdspV1.CyclesProfile;

import hwDescManager.common.HwDescApi;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import services.graph.basic.Node;

/**
 * The configuration bank of one FLN: one RMA per active proc type plus CONTROL, each with one
 * queue of commands.
 */
public class FlnBankCfg {
    public int flnIndex;
    public FlnType flnType;
    public List<RmaCfg> rmaCfgList = new ArrayList<>();
    /**
     * This starts empty. Callers fill it through getInitCommand, and setCfgBank queues it only if
     * it gained config lists.
     */
    private final Command initCommand = new Command();

    public FlnBankCfg() {
    }

    /**
     * One RMA per proc type of the graph and one for CONTROL, each with the distinct engines the
     * allocation gave that proc type.
     */
    public FlnBankCfg(CfgGraph cfgGraph) {
        // The set drops repeated proc types but keeps first-seen order. CONTROL goes last unless
        // the graph already listed it.
        Set<ProcTypes> procTypes = new LinkedHashSet<>(cfgGraph.getProcTypesList());
        procTypes.add(ProcTypes.CONTROL);
        for (ProcTypes procType : procTypes) {
            List<IEngines> engines = new ArrayList<>();
            for (IEngines engine : ResourceAllocManager.getInstance().getEngListByProperty(procType)) {
                // Null, UNDEFINED and repeated engines are skipped. A proc type with no engines
                // still gets an RMA.
                if (engine != null && engine != EnginesCommon.UNDEFINED && !engines.contains(engine)) {
                    engines.add(engine);
                }
            }
            // Each RMA's queue 0 is the only queue that setCfgBank and controlQueue fill.
            rmaCfgList.add(new RmaCfg(procType, engines));
        }
    }

    public Command getInitCommand() {
        return initCommand;
    }

    public List<RmaCfg> getRmaCfgList() {
        return rmaCfgList;
    }

    /**
     * Fills the queues: the init command (when it has config lists) first into the CONTROL queue,
     * then the commands of every cfg-graph node, in dependency order, into the queue of the node's
     * proc type.
     */
    public void setCfgBank(CfgGraph cfgGraph) {
        // The init command is queued first, so anything put at the front later (breakpoint,
        // sniffer) goes ahead of it. Calling this twice queues everything twice.
        if (!initCommand.getEngCfgList().isEmpty()) {
            controlQueue().commandList.add(initCommand);
        }
        // The node order decides the command order within each proc type's queue. Each node's own
        // commands keep their order.
        for (Node node : cfgGraph.getCfgModel().getNodesDfsLogicSorted()) {
            EtdBox etdBox = (EtdBox) node;
            List<Command> commands = etdBox.getFinalEtdConfigList().getCommandList();
            // Nodes without commands are skipped before the RMA lookup, so they need no RMA.
            if (commands.isEmpty()) {
                continue;
            }
            RmaCfg rma = getRma(etdBox.getProcType());
            // A node whose proc type has no RMA, such as UNDEFINED, fails this assertion.
            TestOptions.getInstance().assertion(rma != null,
                    "No RMA for proc type " + etdBox.getProcType() + " of node " + etdBox.getTag());
            rma.queues.get(0).commandList.addAll(commands);
        }
    }

    /**
     * Appends a TRACE_EVENT command with the DNN conversion FLN id to the CONTROL queue.
     */
    public void addTraceEvent(int dnnConvFlnId) {
        // This writes the same register as TRACE_LAST_EVENT, which differs only in name and in
        // sending the FLN index.
        addControlCommand(CfgConvRegisters.TRACE_EVENT, "TRACE_EVENT", dnnConvFlnId);
    }

    /**
     * Appends a TRACE_LAST_EVENT command with the FLN index to the CONTROL queue.
     */
    public void addTraceLastEvent() {
        addControlCommand(CfgConvRegisters.TRACE_EVENT, "TRACE_LAST_EVENT", flnIndex);
    }

    /**
     * Puts a BREAKPOINT_HIGH command with the FLN index at the front of the CONTROL queue.
     */
    public void setBreakpointHigh(int flnIndex) {
        // The command is inserted at index 0, ahead of everything queued, including the init
        // command. Its address is the word after BREAKPOINT, and it uses the parameter, not the
        // field.
        controlQueue().commandList.add(0,
                Command.control(HwDescApi.getInstance().getAddrManagerApi().getBreakPoint() + 1, "BREAKPOINT_HIGH", flnIndex));
    }

    /**
     * Puts a SNIFFER command with the FLN index at the front of the CONTROL queue (tracer mode).
     */
    public void addSnifferCommand() {
        // This inserts at index 0 with the field flnIndex, so set flnIndex first. Of several front
        // inserts, the last one made runs first.
        controlQueue().commandList.add(0,
                Command.control(HwDescApi.getInstance().getCrSysApi().getRegisterAddress(CfgConvRegisters.SNIFFER), "SNIFFER", flnIndex));
    }

    /**
     * With FLN cycle profiling on, appends the command that stops the cycle counters.
     */
    public void addCountersToCfgBank() {
        if (CyclesProfile.isFlnCyclesProfile()) {
            // The stop command is appended, so call this after setCfgBank to stop after the node
            // commands.
            controlQueue().commandList.add(Counters.getStopCmnd());
        }
    }

    /**
     * Appends the end-of-FLN interrupt command to the CONTROL queue.
     */
    public void addInterruptEofToCfgBank() {
        // The command is appended after whatever the CONTROL queue holds at the time of the call.
        addControlCommand(CfgConvRegisters.INTERRUPT_EOF, "INTERRUPT_EOF", 1);
    }

    /**
     * Makes this bank the current net's section of the deployed bank.
     */
    public void setActiveSection() {
        // This replaces any section the current net already had.
        BankCfgDeploy.getInstance().addSection(this);
    }

    /**
     * Writes the bank as text, one line per RMA, command, config list and config.
     */
    public void export(String path) throws IOException {
        String sep = SystemSettings.LINE_SEP;
        StringBuilder text = new StringBuilder();
        text.append("FLN ").append(flnIndex).append(" type ").append(flnType).append(sep);
        for (RmaCfg rma : rmaCfgList) {
            List<String> engines = new ArrayList<>();
            for (IEngines engine : rma.getEngines()) {
                engines.add(engine.name());
            }
            text.append("RMA ").append(rma.resourceAllocId).append(' ').append(rma.getProcType())
                    .append(" engines ").append(engines).append(sep);
            for (int q = 0; q < rma.queues.size(); q++) {
                List<Command> commands = rma.queues.get(q).commandList;
                for (int c = 0; c < commands.size(); c++) {
                    Command command = commands.get(c);
                    text.append("  Q").append(q).append(" CMD ").append(c).append(" close=").append(command.closeCmnd)
                            .append(" give=").append(command.giveCommand).append(" wait=").append(command.waitCommand)
                            .append(" fln=").append(command.flnNumber).append(sep);
                    for (ConfigList cfgList : command.engCfgList) {
                        text.append("    ").append(cfgList.getEngineType()).append(" engine=")
                                .append(cfgList.getEngAlloc() == null ? null : cfgList.getEngAlloc().name())
                                .append(" routine=").append(cfgList.getRoutineName())
                                .append(String.format(" auxBase=0x%08x dnnRestArgData=0x%08x", cfgList.getAuxBase(),
                                        cfgList.getDnnRestArgData())).append(sep);
                        for (Config config : cfgList.cfgList) {
                            // %-24s pads the register name to 24 columns so the values line up.
                            text.append(String.format("      0x%08x %-24s 0x%08x %s", config.addr, config.addrStr,
                                    config.value, config.opcode)).append(sep);
                        }
                    }
                }
            }
        }
        // Missing parent directories are created first. Files.writeString replaces an existing
        // file, writes UTF-8, and reports failure as IOException.
        Path file = Path.of(path);
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        Files.writeString(file, text.toString());
    }

    /**
     * Writes the bank as JSON, in the form of one FLN of BankCfg.toJson.
     */
    public void toJson(String path) {
        FileTools.writeText(path, new GsonBuilder().setPrettyPrinting().serializeNulls().create().toJson(toJsonTree()));
    }

    /**
     * The JSON object of this bank: flnIndex, flnType and its RMAs, queues, commands, config lists
     * and configs.
     */
    JsonObject toJsonTree() {
        JsonObject fln = new JsonObject();
        fln.addProperty("flnIndex", flnIndex);
        // A null flnType is written as JSON null; the key stays because of serializeNulls.
        fln.addProperty("flnType", flnType == null ? null : flnType.name());
        JsonArray rmas = new JsonArray();
        for (RmaCfg rma : rmaCfgList) {
            JsonObject rmaJson = new JsonObject();
            rmaJson.addProperty("rmaId", rma.resourceAllocId);
            rmaJson.addProperty("procType", rma.getProcType().name());
            JsonArray engines = new JsonArray();
            for (IEngines engine : rma.getEngines()) {
                engines.add(engine.name());
            }
            rmaJson.add("engines", engines);
            JsonArray queues = new JsonArray();
            for (Queue queue : rma.queues) {
                JsonArray commands = new JsonArray();
                for (Command command : queue.commandList) {
                    commands.add(commandToJson(command));
                }
                JsonObject queueJson = new JsonObject();
                queueJson.add("commands", commands);
                queues.add(queueJson);
            }
            rmaJson.add("queues", queues);
            rmas.add(rmaJson);
        }
        fln.add("rmas", rmas);
        return fln;
    }

    private static JsonObject commandToJson(Command command) {
        JsonObject commandJson = new JsonObject();
        commandJson.addProperty("closeCmnd", command.closeCmnd);
        commandJson.addProperty("giveCommand", command.giveCommand);
        commandJson.addProperty("waitCommand", command.waitCommand);
        commandJson.addProperty("flnNumber", command.flnNumber);
        JsonArray configLists = new JsonArray();
        for (ConfigList cfgList : command.engCfgList) {
            JsonObject listJson = new JsonObject();
            listJson.addProperty("engineType", cfgList.getEngineType().name());
            listJson.addProperty("engine", cfgList.getEngAlloc() == null ? null : cfgList.getEngAlloc().name());
            listJson.addProperty("routineName", cfgList.getRoutineName());
            listJson.addProperty("auxBase", cfgList.getAuxBase());
            listJson.addProperty("dnnRestArgData", cfgList.getDnnRestArgData());
            JsonArray configs = new JsonArray();
            for (Config config : cfgList.cfgList) {
                JsonObject configJson = new JsonObject();
                configJson.addProperty("addr", config.addr);
                configJson.addProperty("name", config.addrStr);
                configJson.addProperty("value", config.value);
                configJson.addProperty("opcode", config.opcode == null ? null : config.opcode.toString());
                configs.add(configJson);
            }
            listJson.add("configs", configs);
            configLists.add(listJson);
        }
        commandJson.add("configLists", configLists);
        return commandJson;
    }

    private void addControlCommand(CfgConvRegisters register, String name, int value) {
        controlQueue().commandList.add(
                Command.control(HwDescApi.getInstance().getCrSysApi().getRegisterAddress(register), name, value));
    }

    private RmaCfg getRma(ProcTypes procType) {
        for (RmaCfg rma : rmaCfgList) {
            if (rma.getProcType() == procType) {
                return rma;
            }
        }
        // This returns null when no RMA has the proc type; setCfgBank asserts on it and
        // controlQueue creates one.
        return null;
    }

    /**
     * The queue of the CONTROL RMA, added (without engines) when the bank has none yet.
     */
    private Queue controlQueue() {
        RmaCfg rma = getRma(ProcTypes.CONTROL);
        if (rma == null) {
            // The CONTROL RMA is created on demand with no engines, so banks from the no-arg
            // constructor can still take control commands. It is appended after the existing RMAs.
            rma = new RmaCfg(ProcTypes.CONTROL, new ArrayList<>());
            rmaCfgList.add(rma);
        }
        return rma.queues.get(0);
    }
}
