package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/**
 * A constant of an FLN: the box whose out port holds the constant tensor.
 */
public class ConstTdb extends TdBox {
    public static final String outPort = "out";

    /**
     * The constructor is private, so boxes come only from the JSON reader.
     */
    private ConstTdb() {
        super();
    }
}
