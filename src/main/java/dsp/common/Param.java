package dsp.common;

/**
 * A node parameter: a type name and its value as a string.
 */
public class Param {
    public String type;
    public String val;

    public Param(String val) {
        this("String", val);
    }

    public Param(String type, String val) {
        this.type = type;
        this.val = val;
    }

    public Param(boolean b) {
        this("boolean", Boolean.toString(b));
    }

    public boolean getBoolean() {
        return Boolean.parseBoolean(val);
    }

    /**
     * @return the stored value, so that enum names stored in a param can be read back with
     *         valueOf(param.toString())
     */
    @Override
    public String toString() {
        return val;
    }
}
