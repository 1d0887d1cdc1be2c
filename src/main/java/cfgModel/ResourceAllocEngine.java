package cfgModel;

import controlResources.common.EngCapabilities;
import controlResources.common.EnginesCommon;
import controlResources.common.IEngines;

import dsp.common.enums.ProcTypes;

import hwDescManager.common.HwDescApi;
import hwDescManager.common.HwDescSystems;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A request for one engine: the proc type asking, the capabilities needed, the engines able to
 * serve it and, once allocated, the engine. Identity equality (used as a map key).
 */
public class ResourceAllocEngine {
    // Engines of the chip by engine type, in engine order; filled by fillEngMap.
    private static final Map<EngCapabilities.EngineType, List<IEngines>> engMap = new LinkedHashMap<>();
    /**
     * The system engMap was built for; setEng refills the map when the current system object
     * differs.
     */
    private static HwDescSystems engMapSystem;

    private ProcTypes procType = ProcTypes.UNDEFINED;
    private EngCapabilities.CopyType copyTypeReq;
    /**
     * An index among the engines of the requested type, not among all engines; 0 by default.
     */
    private Integer engId = 0;
    private EngCapabilities engRequirements = new EngCapabilities();
    private Set<IEngines> capabaleEngines = new LinkedHashSet<>();
    private Set<IEngines> constraintedCapabaleEngines = new LinkedHashSet<>();
    /**
     * UNDEFINED marks an unallocated request; setEng picks an engine only while it is UNDEFINED.
     */
    private IEngines engine = EnginesCommon.UNDEFINED;

    public ResourceAllocEngine() {
    }

    /**
     * The copy type is both recorded and added to the requirements; procType stays UNDEFINED.
     */
    public ResourceAllocEngine(EngCapabilities.EngineType engType, EngCapabilities.CopyType copyType, int engId) {
        this.copyTypeReq = copyType;
        this.engId = engId;
        engRequirements.setEngineType(engType);
        engRequirements.add(copyType);
    }

    public ResourceAllocEngine(ProcTypes procType, EngCapabilities.CopyType copyType, EngCapabilities.EngineType engType,
            int engId) {
        this(engType, copyType, engId);
        this.procType = procType;
    }

    /**
     * Copies the requirements and both engine sets, so either object can be narrowed without
     * affecting the other; the engine itself is shared.
     */
    public ResourceAllocEngine(ResourceAllocEngine other) {
        this.procType = other.procType;
        this.copyTypeReq = other.copyTypeReq;
        this.engId = other.engId;
        this.engRequirements = new EngCapabilities(other.engRequirements);
        this.capabaleEngines = new LinkedHashSet<>(other.capabaleEngines);
        this.constraintedCapabaleEngines = new LinkedHashSet<>(other.constraintedCapabaleEngines);
        this.engine = other.engine;
    }

    /**
     * Groups the engines of the current chip by engine type.
     */
    public static void fillEngMap() {
        engMap.clear();
        engMapSystem = HwDescApi.getInstance().getCrSystem();
        for (IEngines engine : HwDescApi.getInstance().getControlResourcesApi().getEngineValues()) {
            EngCapabilities capabilities = HwDescApi.getInstance().getControlResourcesApi().getEngineCapabilities(engine);
            // Engines with no capabilities or no engine type stay out of engMap, so setEng never
            // picks them.
            if (capabilities != null && capabilities.getEngineType() != null) {
                engMap.computeIfAbsent(capabilities.getEngineType(), t -> new ArrayList<>()).add(engine);
            }
        }
    }

    /**
     * When the request has no engine yet, gives it the first engine of its type that covers its
     * requirements, preferring the engine of index engId among the engines of that type. Returns
     * the request's engine (UNDEFINED when none can serve it).
     */
    public static IEngines setEng(ResourceAllocEngine request) {
        if (request.engine != EnginesCommon.UNDEFINED) {
            return request.engine;
        }
        // Compared by reference. On the first call the map is filled whenever the current system
        // is not null, since engMapSystem starts null.
        if (engMapSystem != HwDescApi.getInstance().getCrSystem()) {
            fillEngMap();
        }
        // An engine type with no engines gives an empty list, leaving the engine UNDEFINED.
        List<IEngines> typeEngines = engMap.getOrDefault(request.getEngType(), new ArrayList<>());
        Set<IEngines> capable = HwDescApi.getInstance().getControlResourcesApi().getCapableEngines(request.engRequirements);
        int id = request.engId;
        // Example: engId 2 takes the third engine of the type if it is capable. A negative or too
        // large engId, or an incapable engine, falls back to the first capable engine in engine
        // order.
        if (id >= 0 && id < typeEngines.size() && capable.contains(typeEngines.get(id))) {
            request.engine = typeEngines.get(id);
        } else {
            for (IEngines engine : typeEngines) {
                if (capable.contains(engine)) {
                    request.engine = engine;
                    break;
                }
            }
        }
        return request.engine;
    }

    /**
     * Same proc type, engine type, engine and engine id.
     */
    public static boolean isEqual(ResourceAllocEngine a, ResourceAllocEngine b) {
        // Requirements other than the engine type are not compared; engId is boxed, so it is
        // compared with Objects.equals.
        return a.procType == b.procType && a.getEngType() == b.getEngType() && a.engine == b.engine
                && Objects.equals(a.engId, b.engId);
    }

    public void addEngineRequirement(EngCapabilities requirement) {
        // Engine type and process already set here are kept; the sets are merged.
        engRequirements.addAll(requirement);
    }

    /**
     * The copy type given at construction, else the first one of the requirements, else NSDMA.
     */
    public EngCapabilities.CopyType getCopyTypeReq() {
        if (copyTypeReq != null) {
            return copyTypeReq;
        }
        Set<EngCapabilities.CopyType> copyTypes = engRequirements.getCopyType();
        // First in insertion order, since the requirement sets are LinkedHashSets.
        return copyTypes.isEmpty() ? EngCapabilities.CopyType.NSDMA : copyTypes.iterator().next();
    }

    /**
     * The engine type of the requirements.
     */
    public EngCapabilities.EngineType getEngType() {
        return engRequirements.getEngineType();
    }

    public EngCapabilities getEngRequirements() {
        return engRequirements;
    }

    public String engRequirementsToString() {
        return engRequirements.toString();
    }

    public ProcTypes getProcType() {
        return procType;
    }

    public void setProcType(ProcTypes procType) {
        this.procType = procType;
    }

    public Integer getEngId() {
        return engId;
    }

    public void setEngId(int engId) {
        this.engId = engId;
    }

    public IEngines getEngine() {
        return engine;
    }

    public void setEngine(IEngines engine) {
        this.engine = engine;
    }

    public Set<IEngines> getCapabaleEngines() {
        return capabaleEngines;
    }

    public void setCapabaleEngines(Set<IEngines> capabaleEngines) {
        // Stores the given set itself, so later changes by the caller show here.
        this.capabaleEngines = capabaleEngines;
    }

    public Set<IEngines> getConstraintedCapabaleEngines() {
        return constraintedCapabaleEngines;
    }

    public void setConstraintedCapabaleEngines(Set<IEngines> constraintedCapabaleEngines) {
        this.constraintedCapabaleEngines = constraintedCapabaleEngines;
    }

    @Override
    public String toString() {
        return "procType=" + procType + " engType=" + getEngType() + " copyType=" + getCopyTypeReq() + " engId="
                + engId + " engine=" + engine + " requirements=" + engRequirements;
    }
}
