package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/**
 * Input of an FLN: the box whose out port holds an input tensor.
 */
public class StartTdb extends TdBox {
    public static final String outPort = "out";

    /**
     * The constructor is private, so only the JSON reader creates start boxes.
     */
    private StartTdb() {
        super();
    }
}
