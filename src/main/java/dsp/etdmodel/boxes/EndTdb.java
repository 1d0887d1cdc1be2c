package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/**
 * Output of an FLN: the box whose in port holds an output tensor.
 */
public class EndTdb extends TdBox {
    public static final String inPort = "in";

    /**
     * The constructor is private, so only the JSON reader creates end boxes.
     */
    private EndTdb() {
        super();
    }
}
