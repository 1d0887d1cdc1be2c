package controlResources.common;

/**
 * An engine of a chip, or a virtual engine the drivers use before allocation. Implemented by the
 * engine enums (EnginesCommon, EnginesTigerCaracal, EnginesLynx).
 */
public interface IEngines {
    boolean isSdspAEngine();

    boolean isSdspCEngine();

    /**
     * @return true for the placeholder engines that the allocation replaces by real ones
     */
    boolean isVirtualEngine();

    /**
     * Every enum already implements name(), so declaring it here lets callers print any engine.
     */
    String name();
}
