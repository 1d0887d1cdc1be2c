package dsp.etdmodel.boxes;

import dsp.etdmodel.general.TdBox;

/**
 * A copy by a copy engine: from the tensor of its in port to the tensor of its out port.
 */
public class CopyEngTdb extends TdBox {
    public static final String inPort = "in";
    public static final String outPort = "out";

    /**
     * Instances are made only by the JSON reader, never with new.
     */
    private CopyEngTdb() {
        super();
    }
}
