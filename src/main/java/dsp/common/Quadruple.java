package dsp.common;

/**
 * One semaphore of a network: the give side (RMA and engine index) and the wait side.
 */
public class Quadruple {
    public final Integer giveRma;
    public final int giveIndex;
    public final Integer waitRma;
    public final int waitIndex;

    public Quadruple(Integer giveRma, int giveIndex, Integer waitRma, int waitIndex) {
        this.giveRma = giveRma;
        this.giveIndex = giveIndex;
        this.waitRma = waitRma;
        this.waitIndex = waitIndex;
    }

    /**
     * @return "giveRma,giveIndex,waitRma,waitIndex"
     */
    @Override
    public String toString() {
        // There is no equals or hashCode, so two quadruples with the same fields are different map
        // keys. A null RMA prints as "null".
        return giveRma + "," + giveIndex + "," + waitRma + "," + waitIndex;
    }
}
