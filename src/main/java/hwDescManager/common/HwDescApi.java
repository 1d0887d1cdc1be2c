/*
 * Holds one hardware description for the program: the selected chip, the protium mode, and one API
 * object for each concern, all reached through getInstance. Selecting a chip replaces all four API
 * objects together. Objects fetched before a switch still describe the old chip, and the protium
 * mode is kept across the switch.
 */
package hwDescManager.common;

/**
 * Hardware description of the current chip (singleton). setCrSystem selects the chip and builds
 * its APIs anew, so engine capabilities start from the chip's defaults.
 */
public class HwDescApi {
    private static HwDescApi instance = null;

    private HwDescSystems crSystem;
    private ProtiumMode protiumMode = ProtiumMode.SIMULATOR_MODE;
    private ControlResourcesApi controlResourcesApi;
    private AddrManagerApi addrManagerApi;
    private CrSysApi crSysApi;
    private ChipPackagingApi chipPackagingApi;

    private HwDescApi() {
        // Starting as UNDEFINED means the getters return API objects even before a chip is chosen.
        setCrSystem(HwDescSystems.UNDEFINED);
    }

    public static synchronized HwDescApi getInstance() {
        if (instance == null) {
            instance = new HwDescApi();
        }
        return instance;
    }

    public void setCrSystem(HwDescSystems crSystem) {
        this.crSystem = crSystem;
        controlResourcesApi = new ControlResourcesApi(crSystem);
        // Built second because AddrManagerApi is given the ControlResourcesApi that was just
        // created.
        addrManagerApi = new AddrManagerApi(crSystem, controlResourcesApi);
        crSysApi = new CrSysApi(crSystem);
        chipPackagingApi = new ChipPackagingApi(crSystem);
    }

    public HwDescSystems getCrSystem() {
        return crSystem;
    }

    public ProtiumMode getProtiumMode() {
        return protiumMode;
    }

    public void setProtiumMode(ProtiumMode protiumMode) {
        this.protiumMode = protiumMode;
    }

    public ControlResourcesApi getControlResourcesApi() {
        return controlResourcesApi;
    }

    public AddrManagerApi getAddrManagerApi() {
        return addrManagerApi;
    }

    public CrSysApi getCrSysApi() {
        return crSysApi;
    }

    public ChipPackagingApi getChipPackagingApi() {
        return chipPackagingApi;
    }
}
