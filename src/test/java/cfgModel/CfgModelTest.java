/*
 * Builds cfg-model objects by hand on the CARACAL chip and checks two parts of the converter.
 * Semaphores files each semaphore pair under the proc type of its give side and of its wait side.
 * FlnBankCfg turns a CfgGraph into one RMA config per proc type, each with a single command queue.
 * Before every test, the setup points the shared chip singletons at CARACAL and calls init on
 * ResourceAllocManager. The helpers box, commands and queue build single-command EtdBox nodes and
 * read back the command lists the bank produced.
 */
package cfgModel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import controlResources.common.EngCapabilities.EngineType;

import converter.ResourceAllocManager;

import dsp.common.Tuple2;
import dsp.common.enums.ProcTypes;

import hwDescManager.common.HwDescApi;
import hwDescManager.common.HwDescSystems;

import java.util.ArrayList;
import java.util.List;

import lynxWorkInProcess.WorkInProcess;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import services.graph.basic.EdgeInfo;

/** Semaphore selection and the assembly of an FLN bank's queues from a cfg graph. */
class CfgModelTest {

    @BeforeEach
    void caracal() {
        WorkInProcess.setChipConfiguration(HwDescSystems.CARACAL);
        HwDescApi.getInstance().setCrSystem(HwDescSystems.CARACAL);
        ResourceAllocManager.getInstance().init();
    }

    @Test
    void semaphoresSelectByGiveAndWaitSide() {
        // The selection asserted below depends on the proc types: giveA and waitA sit on SDSPA,
        // giveC and waitC on SDSPC.
        SemaphoreConnector giveA = new SemaphoreConnector(ProcTypes.PROCESS0_SDSPA, new int[] {1, 0, 1}, 0);
        SemaphoreConnector waitC = new SemaphoreConnector(ProcTypes.PROCESS0_SDSPC, new int[] {0, 1}, 0);
        SemaphoreConnector giveC = new SemaphoreConnector(ProcTypes.PROCESS0_SDSPC, new int[] {1}, 1);
        SemaphoreConnector waitA = new SemaphoreConnector(ProcTypes.PROCESS0_SDSPA, new int[] {1}, 1);
        Semaphores smph = new Semaphores();
        // Each pair is given as give side then wait side: the first lets SDSPA signal SDSPC, the
        // second does the reverse.
        smph.addNewSmph(giveA, waitC);
        smph.addNewSmph(giveC, waitA);

        // getSrcSmph matches on the give side's proc type and getDstSmph on the wait side's; each
        // returns the matching pairs as Tuple2, compared by equals.
        assertEquals(List.of(new Tuple2<>(giveA, waitC)), smph.getSrcSmph(ProcTypes.PROCESS0_SDSPA));
        assertEquals(List.of(new Tuple2<>(giveC, waitA)), smph.getDstSmph(ProcTypes.PROCESS0_SDSPA));
        // A proc type with no semaphore gets an empty list, not null.
        assertTrue(smph.getSrcSmph(ProcTypes.PROCESS0_CPL2TOL1C).isEmpty());
    }

    @Test
    void commandsFillTheQueueOfTheirProcTypeInDependencyOrder() {
        EtdBox control = box("ctl", ProcTypes.CONTROL);
        EtdBox copy = box("cp0", ProcTypes.PROCESS0_CPL2TOL1C);
        EtdBox first = box("a0", ProcTypes.PROCESS0_SDSPA);
        EtdBox second = box("a1", ProcTypes.PROCESS0_SDSPA);
        EtdBox dspc = box("c0", ProcTypes.PROCESS0_SDSPC);
        // second now holds two commands, so the SDSPA queue check also shows that all of a node's
        // commands stay together.
        second.addNewCommand(new Command());
        CfgGraph graph = new CfgGraph();
        // The later SDSPA node is inserted first: only the edges order it after its parent.
        graph.getCfgModel().addNode(second);
        graph.getCfgModel().addEdge(control, copy, new EdgeInfo("out", "in"));
        graph.getCfgModel().addEdge(copy, first, new EdgeInfo("out", "in"));
        graph.getCfgModel().addEdge(first, second, new EdgeInfo("out", "in"));
        graph.getCfgModel().addEdge(copy, dspc, new EdgeInfo("out", "in"));
        // The bank creates its RMAs in the order of this list, and CONTROL comes after them as the
        // assertions below show.
        graph.getProcTypesList().addAll(List.of(ProcTypes.PROCESS0_SDSPA, ProcTypes.PROCESS0_SDSPC,
                ProcTypes.PROCESS0_CPL2TOL1C));

        FlnBankCfg bank = new FlnBankCfg(graph);
        ConfigList init = new ConfigList(EngineType.CONTROL);
        // The init command gets a config list so that it is placed in the control queue; the next
        // test shows that an init command without config lists is dropped.
        init.add(0x10, "INIT", 1);
        bank.getInitCommand().add(init);
        // setCfgBank runs after the init config is added, so the control queue already contains
        // it.
        bank.setCfgBank(graph);

        List<ProcTypes> procTypes = new ArrayList<>();
        List<Integer> rmaIds = new ArrayList<>();
        for (RmaCfg rma : bank.getRmaCfgList()) {
            procTypes.add(rma.getProcType());
            rmaIds.add(rma.resourceAllocId);
            assertEquals(1, rma.queues.size());
        }
        assertEquals(List.of(ProcTypes.PROCESS0_SDSPA, ProcTypes.PROCESS0_SDSPC, ProcTypes.PROCESS0_CPL2TOL1C,
                ProcTypes.CONTROL), procTypes);
        // The ids come from ResourceAllocManager per proc type: 0, 1 and 2 for the three process
        // types and 7 for CONTROL on CARACAL.
        assertEquals(List.of(0, 1, 2, 7), rmaIds);
        // first comes before second even though second was inserted first, so queues follow
        // dependency order, not insertion order.
        assertEquals(commands(first, second), queue(bank, ProcTypes.PROCESS0_SDSPA));
        assertEquals(commands(dspc), queue(bank, ProcTypes.PROCESS0_SDSPC));
        assertEquals(commands(copy), queue(bank, ProcTypes.PROCESS0_CPL2TOL1C));
        List<Command> controlQueue = queue(bank, ProcTypes.CONTROL);
        // The head of the control queue is the init command object itself, compared by identity.
        assertSame(bank.getInitCommand(), controlQueue.get(0));
        assertEquals(commands(control), controlQueue.subList(1, controlQueue.size()));
    }

    @Test
    void semaphoreEtdCommandsFollowTheNodesOwn() {
        EtdBox node = box("a0", ProcTypes.PROCESS0_SDSPA);
        EtdBox next = box("a1", ProcTypes.PROCESS0_SDSPA);
        EtdBox wait = box("a0_wait", ProcTypes.PROCESS0_SDSPA);
        EtdBox give = box("a0_give", ProcTypes.PROCESS0_SDSPA);
        // setSmphEtdList is called twice and both boxes are kept, so a second call appends rather
        // than replaces.
        node.setSmphEtdList(List.of(wait));
        node.setSmphEtdList(List.of(give));
        // The final list holds the node's own command, then the semaphore boxes' commands in the
        // order they were set.
        assertEquals(commands(node, wait, give), node.getFinalEtdConfigList().getCommandList());

        CfgGraph graph = new CfgGraph();
        graph.getCfgModel().addEdge(node, next, new EdgeInfo("out", "in"));
        graph.getProcTypesList().add(ProcTypes.PROCESS0_SDSPA);
        FlnBankCfg bank = new FlnBankCfg(graph);
        bank.setCfgBank(graph);
        // In the bank, the node's semaphore commands sit between its own command and the next
        // node's command.
        assertEquals(commands(node, wait, give, next), queue(bank, ProcTypes.PROCESS0_SDSPA));
        // An init command without config lists is left out.
        assertTrue(queue(bank, ProcTypes.CONTROL).isEmpty());
    }

    /**
     * Each box gets one empty Command, so its command list has one entry unless a test adds more.
     */
    private static EtdBox box(String tag, ProcTypes procType) {
        EtdBox box = new EtdBox(tag, procType);
        box.addNewCommand(new Command());
        return box;
    }

    private static List<Command> commands(EtdBox... boxes) {
        List<Command> res = new ArrayList<>();
        for (EtdBox box : boxes) {
            res.addAll(box.getConfigList().getCommandList());
        }
        return res;
    }

    private static List<Command> queue(FlnBankCfg bank, ProcTypes procType) {
        for (RmaCfg rma : bank.getRmaCfgList()) {
            if (rma.getProcType() == procType) {
                // Every RMA in these tests holds exactly one queue, so its first queue is the
                // whole command list of that proc type.
                return rma.queues.get(0).commandList;
            }
        }
        // Fails the test instead of returning null when the bank made no RMA for the proc type.
        throw new AssertionError("No RMA for " + procType);
    }
}
