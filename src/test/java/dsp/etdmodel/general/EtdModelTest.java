/*
 * Loads examples/caracal_model.json through EtdModel.fromJson and reads the first FLN of the first
 * network. The tests check how the reader builds it: the box class per node type, the order of
 * nodes and data edges, the dependency edge kept in a separate graph, routine lookup by name, and
 * the errors for a missing file or an unknown routine. The edges helper renders each edge as
 * source tag, '>', destination tag and the edge's own string, so whole graphs compare as lists of
 * strings. Reading an FLN is a separate step after loading, which is why an unknown routine only
 * fails at readFlnSingle.
 */
package dsp.etdmodel.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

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
    /**
     * These fields are set each time JUnit creates an instance, which it does per test method, so
     * no test sees another's changes.
     */
    private final FlnSingle fln = model.getNwModelList().get(0).readFlnSingle(0);

    private static List<String> edges(NodeGraph graph) {
        // The edge's own string reads as source port, '->', destination port, giving entries such
        // as 'in0>cpA0 out->in'.
        return graph.edges().stream().map(e -> graph.getSrcNode(e).getTag() + ">" + graph.getDstNode(e).getTag()
                + " " + e).toList();
    }

    private AcmlFunc routine(String name) {
        // orElseThrow fails the test with NoSuchElementException when no routine has that name.
        return model.getRoutines().stream().filter(r -> r.getRoutineName().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void buildsTheBoxClassOfEachNodeType() {
        Map<String, Class<?>> classes = Map.of("StartTdb", StartTdb.class, "EndTdb", EndTdb.class,
                "ConstTdb", ConstTdb.class, "CopyEngTdb", CopyEngTdb.class);
        for (TdBox tdBox : fln.getNodes()) {
            // Node types missing from the map must produce the plain TdBox class; assertSame on
            // the classes rejects any subclass.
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
        // Nodes come out in the order of the JSON nodes array, ten in this example.
        assertEquals(List.of("in0", "w0", "cpA0", "sc0", "agu0", "ph0", "cpB0", "cpC0", "acc0", "out0"),
                graph.nodes().stream().map(n -> n.getTag()).toList());
        // These are data edges only: the dependency between ph0 and acc0 is absent here.
        assertEquals(List.of("in0>cpA0 out->in", "w0>sc0 out->w", "cpA0>sc0 out->in", "sc0>agu0 out->in",
                "agu0>ph0 out->in", "ph0>cpB0 out->in", "cpB0>cpC0 out->in", "cpC0>acc0 out->in", "acc0>out0 out->in"),
                edges(graph));
    }

    @Test
    void dependenciesAreAddedToANewGraphOnly() {
        List<String> dataEdges = edges(fln.getGraph());
        // Builds a new graph in which dependencies follow the data edges as give->wait edges.
        NodeGraph withDependencies = fln.getGraphWithDependencies();

        List<String> expected = new ArrayList<>(dataEdges);
        expected.add("ph0>acc0 give->wait");
        assertEquals(expected, edges(withDependencies));
        // The FLN's own graph is unchanged after the other one is built.
        assertEquals(dataEdges, edges(fln.getGraph()));
    }

    @Test
    void routineNodesGetTheModelRoutineExceptAguCopy() {
        // The second FLN of the same network, whose sc1 node names the Bias routine.
        FlnSingle second = model.getNwModelList().get(0).readFlnSingle(1);

        // The box holds the model's own AcmlFunc object, checked by identity.
        assertSame(routine("Scale"), fln.getTdBoxByTag("sc0").getRoutine());
        assertSame(routine("Accumulate"), fln.getTdBoxByTag("acc0").getRoutine());
        assertSame(routine("Bias"), second.getTdBoxByTag("sc1").getRoutine());
        // agu0 gets no routine, so getRoutine returns null.
        assertNull(fln.getTdBoxByTag("agu0").getRoutine());
    }

    @Test
    void errorsNameTheMissingFileOrTheUnknownRoutine(@TempDir Path dir) throws Exception {
        String missing = dir.resolve("none.json").toString();
        RuntimeException noFile = assertThrows(RuntimeException.class, () -> EtdModel.fromJson(missing));
        // The message has to contain the full path that was given.
        assertTrue(noFile.getMessage().contains(missing), noFile.getMessage());

        Gson gson = new Gson();
        JsonObject json = gson.fromJson(Files.readString(Path.of(MODEL)), JsonObject.class);
        // Index 3 of the first FLN's nodes array; the next line confirms it is sc0 before the
        // edit, so a reordered example fails instead of editing the wrong node.
        JsonObject sc0 = json.getAsJsonArray("nwModelList").get(0).getAsJsonObject().getAsJsonArray("flns")
                .get(0).getAsJsonObject().getAsJsonArray("nodes").get(3).getAsJsonObject();
        assertEquals("sc0", sc0.get("tag").getAsString());
        sc0.getAsJsonObject("params").addProperty("routine", "NoSuchRoutine");
        Path changed = dir.resolve("changed.json");
        Files.writeString(changed, gson.toJson(json));

        // fromJson succeeds on the changed file because the routine name is only resolved when the
        // FLN is read.
        NwModel nwModel = EtdModel.fromJson(changed.toString()).getNwModelList().get(0);
        RuntimeException noRoutine = assertThrows(RuntimeException.class, () -> nwModel.readFlnSingle(0));
        assertTrue(noRoutine.getMessage().contains("NoSuchRoutine"), noRoutine.getMessage());
    }
}
