package dsp.common;

/**
 * A port's tensor: its mantissa and exponent descriptors (JSON fields "mant" and "exp").
 */
public class EtensorDescriptor {
    /**
     * Filled from the JSON by field name. A field missing in the JSON stays null, and the getters
     * return it unchanged.
     */
    private TensorDescriptor mant;
    private TensorDescriptor exp;

    public TensorDescriptor getMant() {
        return mant;
    }

    public TensorDescriptor getExp() {
        return exp;
    }
}
