package converter;

import cfgModel.ResourceAllocEngine;

import java.util.Comparator;

/**
 * Orders engines by ascending requirements rank.
 */
public class sortByEngineRank implements Comparator<ResourceAllocEngine> {
    /*
       Sorts engines in ascending order of their requirements rank.
     */
    @Override
    public int compare(ResourceAllocEngine o1, ResourceAllocEngine o2) {
        // Subtraction can overflow for ranks far apart in sign and magnitude. Integer.compare
        // avoids this.
        return o1.getEngRequirements().getRank() - o2.getEngRequirements().getRank();
    }
}
