package dsp.common.enums;

/**
 * The kind of an FLN; NULL stands for an FLN whose model gives no type.
 */
public enum FlnType {
    DNN,
    DSP,
    PRE,
    POST,
    /**
     * NULL is a constant, so test for FlnType.NULL rather than a Java null.
     */
    NULL
}
