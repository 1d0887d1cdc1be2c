package dsp.common.tensorflp;

/**
 * A dynamic memory area of an FLN's output map (e.g. "scratch"): its size and address.
 */
public class TensorDescFlp {
    /**
     * Filled from the JSON by field name. With no setters, a field the JSON lacks stays 0.
     */
    private int dynamicSize;
    private int dynamicAddr;

    public int getDynamicSize() {
        return dynamicSize;
    }

    public int getDynamicAddr() {
        return dynamicAddr;
    }
}
