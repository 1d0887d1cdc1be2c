/*
 * Collects an FLN's semaphores as (give, wait) connector pairs in insertion order and looks them
 * up by the proc type on either side. Both lookups share one linear scan that returns a fresh
 * list. addAllNewSmph appends the other object's pairs, holding the same connector objects, so
 * duplicates are kept.
 */
package cfgModel;

import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.enums.ProcTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * The semaphores of an FLN, each a (give, wait) pair of connectors.
 */
public class Semaphores {
    private final List<Tuple2<SemaphoreConnector, SemaphoreConnector>> smphList = new ArrayList<>();

    public void addNewSmph(SemaphoreConnector give, SemaphoreConnector wait) {
        smphList.add(new Tuple2<>(give, wait));
    }

    public void addAllNewSmph(Semaphores other) {
        smphList.addAll(other.smphList);
    }

    /**
     * The semaphores whose give side has the proc type.
     */
    public List<Tuple2<SemaphoreConnector, SemaphoreConnector>> getSrcSmph(ProcTypes procType) {
        return select(procType, true);
    }

    /**
     * The semaphores whose wait side has the proc type.
     */
    public List<Tuple2<SemaphoreConnector, SemaphoreConnector>> getDstSmph(ProcTypes procType) {
        return select(procType, false);
    }

    private List<Tuple2<SemaphoreConnector, SemaphoreConnector>> select(ProcTypes procType, boolean giveSide) {
        List<Tuple2<SemaphoreConnector, SemaphoreConnector>> res = new ArrayList<>();
        for (Tuple2<SemaphoreConnector, SemaphoreConnector> smph : smphList) {
            // giveSide picks the first connector of the pair, otherwise the second; a pair whose
            // give and wait share the proc type is returned by both lookups.
            if ((giveSide ? smph.first : smph.second).getProcType() == procType) {
                res.add(smph);
            }
        }
        return res;
    }

    public void print() {
        for (Tuple2<SemaphoreConnector, SemaphoreConnector> smph : smphList) {
            TestOptions.getInstance().logger.debug("Semaphore give: " + smph.first + " wait: " + smph.second);
        }
    }
}
