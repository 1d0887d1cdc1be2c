package dsp.etdmodel.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import dsp.common.enums.ProcTypes;
import dsp.etdmodel.boxes.ConstTdb;
import dsp.etdmodel.boxes.CopyEngTdb;
import dsp.etdmodel.boxes.EndTdb;
import dsp.etdmodel.boxes.StartTdb;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import routine.acml.AcmlFunc;

import services.graph.basic.NodeGraph;

/**
 * Reading the example CARACAL model into FLNs with their TdBox graphs.
 */
class EtdModelTest {
    private static final String MODEL = "examples/caracal_model.json";

    private final EtdModel model = EtdModel.fromJson(MODEL);
    private final FlnSingle fln = model.getNwModelList().get(0).readFlnSingle(0);

    private static List<String> edges(NodeGraph graph) {
        return graph.edges().stream().map(e -> graph.getSrcNode(e) + "." + e.getSrcPort() + ">"
                + graph.getDstNode(e) + "." + e.getDstPort()).toList();
    }

    private AcmlFunc routine(String name) {
        return model.getRoutines().stream().filter(r -> r.getRoutineName().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void buildsTheBoxClassOfEachNodeType() {
        Map<String, Class<?>> classes = Map.of("StartTdb", StartTdb.class, "EndTdb", EndTdb.class,
                "ConstTdb", ConstTdb.class, "CopyEngTdb", CopyEngTdb.class);
        for (TdBox tdBox : fln.getNodes()) {
            assertSame(classes.getOrDefault(tdBox.getNodeType(), TdBox.class), tdBox.getClass(), tdBox.getTag());
        }
        for (String tag : List.of("in0", "out0", "w0", "ph0")) {
            assertFalse(fln.getTdBoxByTag(tag).isRealEngine(), tag);
        }
        for (String tag : List.of("cpA0", "sc0", "agu0")) {
            assertTrue(fln.getTdBoxByTag(tag).isRealEngine(), tag);
        }
    }

    @Test
    void graphHoldsTheNodesInJsonOrderAndTheDataEdges() {
        NodeGraph graph = fln.getGraph();
        assertEquals(List.of("in0", "w0", "cpA0", "sc0", "agu0", "ph0", "cpB0", "cpC0", "acc0", "out0"),
                graph.nodes().stream().map(n -> n.getTag()).toList());
        assertEquals(List.of("in0.out>cpA0.in", "w0.out>sc0.w", "cpA0.out>sc0.in", "sc0.out>agu0.in",
                "agu0.out>ph0.in", "ph0.out>cpB0.in", "cpB0.out>cpC0.in", "cpC0.out>acc0.in", "acc0.out>out0.in"),
                edges(graph));
    }

    @Test
    void dependenciesAreAddedToANewGraphOnly() {
        List<String> dataEdges = edges(fln.getGraph());
        NodeGraph withDependencies = fln.getGraphWidthDependencies();

        List<String> expected = new ArrayList<>(dataEdges);
        expected.add("ph0.give>acc0.wait");
        assertEquals(expected, edges(withDependencies));
        assertEquals(dataEdges, edges(fln.getGraph()));
    }

    @Test
    void nodesListTagMapAndGraphsHoldTheSameBoxes() {
        NodeGraph withDependencies = fln.getGraphWidthDependencies();
        for (TdBox tdBox : fln.getNodes()) {
            assertSame(tdBox, fln.getTdBoxByTag(tdBox.getTag()));
            assertSame(tdBox, fln.getGraph().getNodeByTag(tdBox.getTag()));
            assertSame(tdBox, withDependencies.getNodeByTag(tdBox.getTag()));
        }
        fln.getTdBoxByTag("sc0").setProcType(ProcTypes.PROCESS0_SDSPA);
        assertEquals("PROCESS0_SDSPA", fln.getGraph().getNodeByTag("sc0").getParamData("procType").toString());
    }

    @Test
    void routineNodesGetTheModelRoutineExceptAguCopy() {
        FlnSingle second = model.getNwModelList().get(0).readFlnSingle(1);

        assertSame(routine("Scale"), fln.getTdBoxByTag("sc0").getRoutine());
        assertSame(routine("Accumulate"), fln.getTdBoxByTag("acc0").getRoutine());
        assertSame(routine("Bias"), second.getTdBoxByTag("sc1").getRoutine());
        assertNull(fln.getTdBoxByTag("agu0").getRoutine());
    }

    @Test
    void errorsNameTheMissingFileOrTheUnknownRoutine(@TempDir Path dir) throws Exception {
        String missing = dir.resolve("none.json").toString();
        RuntimeException noFile = assertThrows(RuntimeException.class, () -> EtdModel.fromJson(missing));
        assertTrue(noFile.getMessage().contains(missing), noFile.getMessage());

        Gson gson = new Gson();
        JsonObject json = gson.fromJson(Files.readString(Path.of(MODEL)), JsonObject.class);
        JsonObject sc0 = json.getAsJsonArray("nwModelList").get(0).getAsJsonObject().getAsJsonArray("flns")
                .get(0).getAsJsonObject().getAsJsonArray("nodes").get(3).getAsJsonObject();
        assertEquals("sc0", sc0.get("tag").getAsString());
        sc0.getAsJsonObject("params").addProperty("routine", "NoSuchRoutine");
        Path changed = dir.resolve("changed.json");
        Files.writeString(changed, gson.toJson(json));

        NwModel nwModel = EtdModel.fromJson(changed.toString()).getNwModelList().get(0);
        RuntimeException noRoutine = assertThrows(RuntimeException.class, () -> nwModel.readFlnSingle(0));
        assertTrue(noRoutine.getMessage().contains("NoSuchRoutine"), noRoutine.getMessage());
    }
}
