package dsp.etdmodel.general;

import java.util.ArrayList;
import java.util.List;

/**
 * The tags of the nodes a node waits for (its gives), each once, in the order added.
 */
public class NodeDependencies {
    private final List<String> dependencies = new ArrayList<>();

    /**
     * Adds the give tag unless it is already there.
     */
    public void addDependency(String tag) {
        // The check is a linear scan. A repeated give keeps its first position.
        if (!dependencies.contains(tag)) {
            dependencies.add(tag);
        }
    }

    public List<String> getDependencies() {
        // A copy, so callers cannot add a tag that bypasses the duplicate check.
        return new ArrayList<>(dependencies);
    }
}
