package cfgModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A command queue of an RMA.
 */
public class Queue {
    /**
     * Public and live: writers append here directly, and the getter returns this same list.
     */
    public List<Command> commandList = new ArrayList<>();

    public List<Command> getCommandList() {
        return commandList;
    }
}
