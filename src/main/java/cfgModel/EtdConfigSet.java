package cfgModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The commands of one ETD, in issue order.
 */
public class EtdConfigSet {
    private final List<Command> commandList = new ArrayList<>();

    public List<Command> getCommandList() {
        // This returns the live list; adding to it adds to the set.
        return commandList;
    }

    public void add(Command command) {
        commandList.add(command);
    }
}
