package dsp.common;

/**
 * Settings of the running system.
 */
public class SystemSettings {
    /**
     * Read once at class load, so a later change to user.dir is not seen.
     */
    public static final String WORK_DIR = System.getProperty("user.dir");
    public static final String LINE_SEP = System.lineSeparator();

    private SystemSettings() {
    }
}
