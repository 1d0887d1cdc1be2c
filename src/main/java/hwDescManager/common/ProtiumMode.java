package hwDescManager.common;

/**
 * Target of the configuration: the simulator, or the Protium emulator (which adds trace events).
 */
public enum ProtiumMode {
    PROTIUM_MODE,
    /**
     * HwDescApi starts in this mode, and setCrSystem does not change it.
     */
    SIMULATOR_MODE
}
