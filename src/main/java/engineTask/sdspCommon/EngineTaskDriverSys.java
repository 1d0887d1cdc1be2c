package engineTask.sdspCommon;

import hwDescManager.common.HwDescSystems;

import routine.acml.AcmlSdsp;

/**
 * Holds the engine task drivers of the chip of the current conversion.
 */
public class EngineTaskDriverSys {
    private static EngineTaskDriverSys instance = null;

    /**
     * Until setCrSystem runs, the drivers are those of HwDescSystems.UNDEFINED.
     */
    private EngineTaskDriverSysApi engineTaskDriverSysApi = new EngineTaskDriverSysApi(HwDescSystems.UNDEFINED);

    private EngineTaskDriverSys() {
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized EngineTaskDriverSys getInstance() {
        if (instance == null)
            instance = new EngineTaskDriverSys();
        return instance;
    }

    /**
     * Selects the drivers of a chip. Each conversion calls it once, so the routine stores start
     * empty for every conversion.
     */
    public void setCrSystem(HwDescSystems hwDescSystems) {
        engineTaskDriverSysApi = new EngineTaskDriverSysApi(hwDescSystems);
        // The stores are cleared after the switch, so routines registered during an earlier
        // conversion do not carry over.
        AcmlSdsp.clear();
    }

    public EngineTaskDriverSysApi getEngineTaskDriverSysApi() {
        return engineTaskDriverSysApi;
    }
}
