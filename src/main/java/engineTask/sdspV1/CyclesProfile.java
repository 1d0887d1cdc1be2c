package engineTask.sdspV1;

/**
 * Switch of the FLN cycle profiling (-profile): StartEtd starts the cycle counters and EndEtd
 * stops them.
 */
public class CyclesProfile {
    /**
     * This is a static switch, so it applies to every FLN converted until it is set again.
     */
    private static boolean flnCyclesProfile = false;

    public static boolean isFlnCyclesProfile() {
        return flnCyclesProfile;
    }

    public static void setFlnCyclesProfile(boolean flnCyclesProfile) {
        CyclesProfile.flnCyclesProfile = flnCyclesProfile;
    }
}
