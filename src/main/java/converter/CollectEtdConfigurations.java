/*
 * Casts each node to EtdBox, calls both getters only for their side effects, and replaces its
 * allocated-engine list with an empty one.
 */
package converter;

import cfgModel.EtdBox;

import java.util.ArrayList;
import java.util.List;

import services.graph.basic.Node;

public class CollectEtdConfigurations
{

    public static void exec(List<Node> etdModelNodes)
    {

        for (int index = 0; index < etdModelNodes.size(); index++)
        {

            EtdBox etdBox = (EtdBox) etdModelNodes.get(index);
            etdBox.getEnginesList();
            etdBox.setAllocEngines(new ArrayList<>());
            etdBox.getConfiguration();
        }
    }

}
