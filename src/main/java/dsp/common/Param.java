package dsp.common;

/**
 * A node parameter: its value as a string. The type name its callers give is not kept.
 */
public class Param {
    public String val;

    public Param(String val) {
        this("String", val);
    }

    public Param(String type, String val) {
        // The type argument is dropped, so every param is only its string.
        this.val = val;
    }

    public Param(boolean b) {
        this("boolean", Boolean.toString(b));
    }

    public boolean getBoolean() {
        // Anything other than "true" in any case gives false, null included.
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
