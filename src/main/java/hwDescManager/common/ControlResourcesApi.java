/*
 * Models the engines of one chip for resource allocation: which engines exist, each engine's fixed
 * process, region and group index, its changeable capabilities, and the weights used to match
 * requests to engines. The constructor picks the engine enum from the chip (no engines for any
 * other chip), builds one EngineEntry per engine keyed by its position in that enum's values(),
 * then fills in the default capabilities. Entries never change after construction. Capabilities
 * are narrowed in place by DFM removal and rebuilt by restoreAllEngineCapabilities. LYNX facts are
 * parsed from engine names, while CARACAL/TIGER facts come from the ordinal ranges of the SDMA
 * constants.
 */
package hwDescManager.common;

import addrSpace.lynx.DfmPipeChannel;

import controlResources.common.EngCapabilities;
import controlResources.common.EngCapabilities.AsipConnectivity;
import controlResources.common.EngCapabilities.CopyType;
import controlResources.common.EngCapabilities.EngineType;
import controlResources.common.EngCapabilities.Functionality;
import controlResources.common.EngCapabilities.MemoryConnectivity;
import controlResources.common.EnginesTigerCaracal;
import controlResources.common.IEngines;
import controlResources.lynx.EnginesLynx;

import dsp.common.TestOptions;
import dsp.common.enums.ProcTypes;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lynxWorkInProcess.WorkInProcess;

/**
 * Engines of one chip: their capabilities, regions and allocation weights, and the number of
 * RMAs. CARACAL and TIGER use EnginesTigerCaracal, LYNX uses EnginesLynx; an engine's ordinal is
 * its index in getEngineValues(). The capabilities start from the chip's defaults, and the DFM
 * pipe channels in them can be removed and restored.
 */
public class ControlResourcesApi {
    /**
     * Returned by getNumberOfRmas; any chip other than LYNX, CARACAL and TIGER has no RMAs.
     */
    private static final int TIGER_CARACAL_RMAS = 8;
    private static final int LYNX_RMAS = 13;

    // Matching weights: a preferred engine, any other engine (CARACAL/TIGER), an engine of another
    // process (LYNX), and TDMA_C for the CPL2TOL1C copies of its own process (LYNX).
    private static final int WEIGHT_PREFERRED = 2;
    private static final int WEIGHT_OTHER = 1;
    private static final int WEIGHT_OTHER_PROCESS = 0;
    /**
     * This is above WEIGHT_PREFERRED, so on LYNX a request that is neither SDSPA nor SDSPC weighs
     * TDMA_C above the other engines of its process.
     */
    private static final int WEIGHT_TDMA_C_CPL2TOL1C = 3;

    // CARACAL/TIGER regions: one per SDMA pair (C0/C1 .. C6/C7, A0/A1, A2/A3), then the cores.
    private static final int SDMA_A_FIRST_REGION = 4;
    /**
     * The cores come after the six SDMA regions: SDMA_C pairs use regions 0..3 and SDMA_A pairs
     * use 4..5, so SDSPA sits in region 6 and SDSPC in 7.
     */
    private static final int SDSPA_REGION = 6;
    private static final int SDSPC_REGION = 7;
    // SDMA_C0..C3, the first half, decompress and are preferred for CPL2TOL1C copies; SDMA_C4..C7
    // are preferred for SDSPC.
    private static final int SDMA_C_FIRST_HALF = 4;

    /**
     * A LYNX region is process * 7 plus the kind's region, so process 1's TDMA_C lands in region 8
     * and its SCPU in region 13.
     */
    private static final int LYNX_REGIONS_PER_PROCESS = 7;
    /**
     * getLynxProcess reads the digits between this prefix and the first underscore.
     */
    private static final String LYNX_PROCESS_PREFIX = "PROCESS";

    /**
     * Every copy type except NSDMA; setCore gives NSDMA to the cores instead.
     */
    private static final Set<CopyType> TDMA_COPY_TYPES = EnumSet.complementOf(EnumSet.of(CopyType.NSDMA));
    private static final List<CopyType> SDMA_COPY_TYPES = Arrays.asList(
            CopyType.SDMA, CopyType.DFM_SNK, CopyType.DFM_SRC, CopyType.DFM_SRC_SNK);
    /**
     * SDMA_C also reaches L0 and PSUM, besides L2, L1C and DFM. TDMA_C_MEMORY below is this same
     * list without L0.
     */
    private static final List<MemoryConnectivity> SDMA_C_MEMORY = Arrays.asList(
            MemoryConnectivity.SRC_L2, MemoryConnectivity.SNK_L2, MemoryConnectivity.SRC_L1C,
            MemoryConnectivity.SNK_L1C, MemoryConnectivity.SNK_PSUM, MemoryConnectivity.SRC_L0,
            MemoryConnectivity.SNK_L0, MemoryConnectivity.SRC_DFM, MemoryConnectivity.SNK_DFM);
    private static final List<MemoryConnectivity> SDMA_A_MEMORY = Arrays.asList(
            MemoryConnectivity.SRC_L2, MemoryConnectivity.SNK_L2, MemoryConnectivity.SRC_L1A,
            MemoryConnectivity.SNK_L1A, MemoryConnectivity.SRC_DFM, MemoryConnectivity.SNK_DFM);
    private static final List<MemoryConnectivity> TDMA_C_MEMORY = Arrays.asList(
            MemoryConnectivity.SRC_L2, MemoryConnectivity.SNK_L2, MemoryConnectivity.SRC_L1C,
            MemoryConnectivity.SNK_L1C, MemoryConnectivity.SNK_PSUM, MemoryConnectivity.SRC_DFM,
            MemoryConnectivity.SNK_DFM);
    /**
     * Used for the LYNX TDMA3 and TDMA4 pairs: L2, L1A and L1C, with no DFM or PSUM.
     */
    private static final List<MemoryConnectivity> TDMA_PAIR_MEMORY = Arrays.asList(
            MemoryConnectivity.SRC_L2, MemoryConnectivity.SNK_L2, MemoryConnectivity.SRC_L1A,
            MemoryConnectivity.SNK_L1A, MemoryConnectivity.SRC_L1C, MemoryConnectivity.SNK_L1C);

    /**
     * Kinds of LYNX engines (an EnginesLynx name is PROCESS<p>_<kind>), with the region within
     * the process (a TDMA pair shares one) and the index within the group.
     */
    private enum LynxKind {
        /**
         * These names must match the text after the first underscore of every EnginesLynx name,
         * because getLynxKind resolves them with valueOf, which throws IllegalArgumentException
         * for an unknown suffix.
         */
        TDMA_F(0, 0),
        TDMA_C(1, 0),
        TDMA3A(2, 0),
        TDMA3B(2, 1),
        TDMA4A(3, 0),
        TDMA4B(3, 1),
        SDSPA(4, 0),
        SDSPC(5, 0),
        SCPU(6, 0);

        /**
         * Ranges over 0..6, below LYNX_REGIONS_PER_PROCESS, so the regions of different processes
         * never overlap.
         */
        private final int region;
        private final int groupIndex;

        LynxKind(int region, int groupIndex) {
            this.region = region;
            this.groupIndex = groupIndex;
        }
    }

    /** Fixed facts of one engine. */
    private static final class EngineEntry {
        /**
         * Position in getEngineValues(); it also indexes the array built by
         * getProcType2WeightsMap.
         */
        private final int ordinal;
        /**
         * Always 0 on CARACAL/TIGER.
         */
        private final int process;
        /**
         * The bit position that getRma2Rgn sets for this engine.
         */
        private final int region;
        private final int groupIndex;

        private EngineEntry(int ordinal, int process, int region, int groupIndex) {
            this.ordinal = ordinal;
            this.process = process;
            this.region = region;
            this.groupIndex = groupIndex;
        }
    }

    private final HwDescSystems chip;
    private final IEngines[] engines;
    /**
     * Both maps are LinkedHashMaps filled in ordinal order. entries is fixed once the constructor
     * ends, while capabilities is rebuilt by restoreAllEngineCapabilities and edited by
     * removeDfmFromEngineCapabilities.
     */
    private final Map<IEngines, EngineEntry> entries = new LinkedHashMap<IEngines, EngineEntry>();
    private final Map<IEngines, EngCapabilities> capabilities = new LinkedHashMap<IEngines, EngCapabilities>();

    ControlResourcesApi(HwDescSystems chip) {
        this.chip = chip;
        if (chip == HwDescSystems.LYNX) {
            engines = EnginesLynx.values();
        } else if (chip == HwDescSystems.CARACAL || chip == HwDescSystems.TIGER) {
            engines = EnginesTigerCaracal.values();
        } else {
            // With no engines, the counts are 0, capable sets are empty, and
            // getProcType2WeightsMap returns an empty array for any type that has a process.
            engines = new IEngines[0];
        }
        for (int ordinal = 0; ordinal < engines.length; ordinal++) {
            entries.put(engines[ordinal], createEntry(engines[ordinal], ordinal));
        }
        // Every engine needs a capabilities entry before any query, because getCapableEngines
        // dereferences the map lookup directly.
        restoreAllEngineCapabilities();
    }

    /**
     * @return the engines of the chip whose capabilities cover the request, in ordinal order
     *         (without TDMA4A/TDMA4B on the LYNX hybrid chip)
     */
    public Set<IEngines> getCapableEngines(EngCapabilities requiredCapabilities) {
        Set<IEngines> capable = new LinkedHashSet<IEngines>();
        for (IEngines engine : engines) {
            // The hybrid check runs first, so TDMA4A/TDMA4B are dropped whatever their
            // capabilities; covers decides for every other engine.
            if (!isAbsentHybridEngine(engine) && capabilities.get(engine).covers(requiredCapabilities)) {
                capable.add(engine);
            }
        }
        return capable;
    }

    /**
     * @return a copy of the engine's current capabilities
     */
    public EngCapabilities getEngineCapabilities(IEngines engine) {
        // Called only for its check, which reports through TestOptions.assertion when the engine
        // is null or not an engine of this chip.
        getEntry(engine);
        return new EngCapabilities(capabilities.get(engine));
    }

    public int getEngineOrdinal(IEngines engine) {
        return getEntry(engine).ordinal;
    }

    public IEngines[] getEngineValues() {
        // The clone gives the caller its own array, so changes to it cannot change the ordinals
        // held here.
        return engines.clone();
    }

    public int getNumberOfEngines() {
        return engines.length;
    }

    public int getNumberOfRmas() {
        if (chip == HwDescSystems.LYNX) {
            return LYNX_RMAS;
        }
        if (chip == HwDescSystems.CARACAL || chip == HwDescSystems.TIGER) {
            return TIGER_CARACAL_RMAS;
        }
        return 0;
    }

    /**
     * @return the matching weight of every engine (by ordinal) for requests of the proc type,
     *         null for CONTROL and UNDEFINED
     */
    public int[] getProcType2WeightsMap(ProcTypes procType) {
        Integer process = procType.getProcess();
        if (process == null) {
            return null;
        }
        // Filled by ordinal rather than by loop position, though the two agree because engines is
        // walked in ordinal order.
        int[] weights = new int[engines.length];
        for (IEngines engine : engines) {
            EngineEntry entry = entries.get(engine);
            // The casts follow from the constructor: a LYNX object holds only EnginesLynx values,
            // and CARACAL/TIGER objects hold only EnginesTigerCaracal values.
            if (chip == HwDescSystems.LYNX) {
                weights[entry.ordinal] = getLynxWeight(procType, process, (EnginesLynx) engine, entry);
            } else {
                weights[entry.ordinal] = getTigerCaracalWeight(procType, (EnginesTigerCaracal) engine, entry);
            }
        }
        return weights;
    }

    /**
     * @return the RMA2RGN value: one bit per region of the real engines in the list
     */
    public int getRma2Rgn(List<IEngines> engineList) {
        int rma2Rgn = 0;
        for (IEngines engine : engineList) {
            // Null engines and engines of another chip are skipped instead of asserted, so they
            // add no bit. Example on TIGER: SDMA_C2, SDMA_A1 and SDSPC set bits 1, 4 and 7, which
            // gives 0x92.
            EngineEntry entry = engine == null ? null : entries.get(engine);
            if (entry != null) {
                // Engines that share a region, such as a TDMA pair or SDMA_C0 and SDMA_C1, set the
                // same bit.
                rma2Rgn |= 1 << entry.region;
            }
        }
        return rma2Rgn;
    }

    /**
     * @return true when the engine of this ordinal has index engId within its group (SDMA_C3: 3,
     *         TDMA3B: 1, a core: 0)
     */
    public boolean isEngIdMatching(int engineOrdinal, Integer engId) {
        // An out-of-range ordinal or a null id gives false instead of an exception. engId is
        // unboxed for the comparison, which is why it is tested for null first.
        return engId != null && engineOrdinal >= 0 && engineOrdinal < engines.length
                && entries.get(engines[engineOrdinal]).groupIndex == engId;
    }

    /**
     * Removes a DFM pipe channel from the capabilities of every engine of the process.
     */
    public void removeDfmFromEngineCapabilities(Integer process, DfmPipeChannel channel) {
        for (IEngines engine : engines) {
            // A null process removes nothing. Every CARACAL/TIGER engine has process 0. The
            // removal lasts until restoreAllEngineCapabilities runs.
            if (process != null && entries.get(engine).process == process) {
                capabilities.get(engine).getDfmPipeChannels().remove(channel);
            }
        }
    }

    /**
     * Sets the capabilities of every engine back to the chip's defaults.
     */
    public void restoreAllEngineCapabilities() {
        // Clearing first discards any earlier DFM removals; each engine then gets newly built
        // defaults, which again hold every DFM pipe channel.
        capabilities.clear();
        for (IEngines engine : engines) {
            capabilities.put(engine, createCapabilities(engine));
        }
    }

    private EngineEntry getEntry(IEngines engine) {
        EngineEntry entry = engine == null ? null : entries.get(engine);
        TestOptions.getInstance().assertion(entry != null, "Engine " + engine + " is not an engine of " + chip);
        return entry;
    }

    private boolean isAbsentHybridEngine(IEngines engine) {
        // Only LYNX with the lynxHybridEngines setting has absent engines, which makes the
        // EnginesLynx cast below valid.
        if (chip != HwDescSystems.LYNX || !WorkInProcess.lynxHybridEngines) {
            return false;
        }
        LynxKind kind = getLynxKind((EnginesLynx) engine);
        return kind == LynxKind.TDMA4A || kind == LynxKind.TDMA4B;
    }

    private static EngineEntry createEntry(IEngines engine, int ordinal) {
        if (engine instanceof EnginesLynx) {
            EnginesLynx lynxEngine = (EnginesLynx) engine;
            LynxKind kind = getLynxKind(lynxEngine);
            int process = getLynxProcess(lynxEngine);
            // Example: PROCESS1_TDMA3B gets process 1, region 1 * 7 + 2 = 9, and group index 1.
            return new EngineEntry(ordinal, process, process * LYNX_REGIONS_PER_PROCESS + kind.region, kind.groupIndex);
        }
        EnginesTigerCaracal tcEngine = (EnginesTigerCaracal) engine;
        int region;
        // The region is chosen by side. The group index is the SDMA index, and 0 for both cores.
        // For example, SDMA_A3 gets region 4 + 3 / 2 = 5 and index 3, and SDMA_C5 gets region 5 /
        // 2 = 2 and index 5.
        if (tcEngine == EnginesTigerCaracal.SDSPA) {
            region = SDSPA_REGION;
        } else if (tcEngine == EnginesTigerCaracal.SDSPC) {
            region = SDSPC_REGION;
        } else if (isSdmaA(tcEngine)) {
            region = SDMA_A_FIRST_REGION + getSdmaIndex(tcEngine) / 2;
        } else {
            region = getSdmaIndex(tcEngine) / 2;
        }
        return new EngineEntry(ordinal, 0, region, getSdmaIndex(tcEngine));
    }

    private static EngCapabilities createCapabilities(IEngines engine) {
        EngCapabilities caps = engine instanceof EnginesLynx
                ? createLynxCapabilities((EnginesLynx) engine)
                : createTigerCaracalCapabilities((EnginesTigerCaracal) engine);
        // Every engine starts with all DFM pipe channels; removeDfmFromEngineCapabilities then
        // narrows them per process.
        caps.getDfmPipeChannels().addAll(EnumSet.allOf(DfmPipeChannel.class));
        return caps;
    }

    private static EngCapabilities createTigerCaracalCapabilities(EnginesTigerCaracal engine) {
        EngCapabilities caps = new EngCapabilities();
        // Every CARACAL/TIGER engine belongs to process 0, as in its EngineEntry.
        caps.setEngineUnderProcess(0);
        if (engine == EnginesTigerCaracal.SDSPA) {
            setCore(caps, EngineType.DSPA, AsipConnectivity.SDSPA);
        } else if (engine == EnginesTigerCaracal.SDSPC) {
            setCore(caps, EngineType.DSPC, AsipConnectivity.SDSPC);
        } else if (isSdmaA(engine)) {
            setCopy(caps, SDMA_COPY_TYPES, SDMA_A_MEMORY);
            caps.add(AsipConnectivity.SDSPA);
        } else {
            setCopy(caps, SDMA_COPY_TYPES, SDMA_C_MEMORY);
            caps.add(AsipConnectivity.SDSPC);
            // Only SDMA_C0..C3, whose index is below 4, get Decompression.
            if (getSdmaIndex(engine) < SDMA_C_FIRST_HALF) {
                caps.getFunctionality().add(Functionality.Decompression);
            }
        }
        return caps;
    }

    private static EngCapabilities createLynxCapabilities(EnginesLynx engine) {
        EngCapabilities caps = new EngCapabilities();
        caps.setEngineUnderProcess(getLynxProcess(engine));
        // The kind is parsed from the engine name. TDMA3A/B and TDMA4A/B fall through to the
        // default case.
        switch (getLynxKind(engine)) {
            case TDMA_F:
                // TDMA_F is the only kind given every memory connectivity value and both DSP
                // connections.
                setCopy(caps, TDMA_COPY_TYPES, Arrays.asList(MemoryConnectivity.values()));
                caps.add(AsipConnectivity.SDSPA);
                caps.add(AsipConnectivity.SDSPC);
                break;
            case TDMA_C:
                setCopy(caps, TDMA_COPY_TYPES, TDMA_C_MEMORY);
                caps.add(AsipConnectivity.SDSPC);
                break;
            case SDSPA:
                setCore(caps, EngineType.DSPA, AsipConnectivity.SDSPA);
                break;
            case SDSPC:
                setCore(caps, EngineType.DSPC, AsipConnectivity.SDSPC);
                break;
            case SCPU:
                setCore(caps, EngineType.SCPU, AsipConnectivity.SCPU);
                break;
            default:
                // The TDMA pairs copy only as SDMA, between L2, L1A and L1C.
                setCopy(caps, Arrays.asList(CopyType.SDMA), TDMA_PAIR_MEMORY);
                break;
        }
        return caps;
    }

    /**
     * A core is marked as COPY-type NSDMA together with its own ASIP connection.
     */
    private static void setCore(EngCapabilities caps, EngineType type, AsipConnectivity asip) {
        caps.setEngineType(type);
        caps.add(CopyType.NSDMA);
        caps.add(asip);
    }

    private static void setCopy(EngCapabilities caps, Collection<CopyType> copyTypes,
            Collection<MemoryConnectivity> memory) {
        caps.setEngineType(EngineType.COPY);
        caps.getCopyType().addAll(copyTypes);
        caps.getMemoryConnectivity().addAll(memory);
    }

    private int getTigerCaracalWeight(ProcTypes procType, EnginesTigerCaracal engine, EngineEntry entry) {
        boolean preferred;
        // SDSPA requests prefer the SDMA_A engines and SDSPA. SDSPC requests prefer SDSPC and
        // SDMA_C4..C7. Any other request prefers SDMA_C0..C3. Example: SDMA_C6 weighs 2 for SDSPC
        // and 1 for any other request.
        if (procType.isTypeSdspA()) {
            preferred = isSdmaA(engine) || engine == EnginesTigerCaracal.SDSPA;
        } else if (procType.isTypeSdspC()) {
            preferred = engine == EnginesTigerCaracal.SDSPC
                    || (isSdmaC(engine) && entry.groupIndex >= SDMA_C_FIRST_HALF);
        } else {
            preferred = isSdmaC(engine) && entry.groupIndex < SDMA_C_FIRST_HALF;
        }
        return preferred ? WEIGHT_PREFERRED : WEIGHT_OTHER;
    }

    private int getLynxWeight(ProcTypes procType, int process, EnginesLynx engine, EngineEntry entry) {
        // Process is checked first: engines of another process weigh 0 whatever their kind.
        if (entry.process != process) {
            return WEIGHT_OTHER_PROCESS;
        }
        // A request that is neither SDSPA nor SDSPC is treated as a CPL2TOL1C copy; for it, every
        // engine of the process except TDMA_C keeps WEIGHT_PREFERRED.
        boolean cpL2ToL1C = !procType.isTypeSdspA() && !procType.isTypeSdspC();
        if (cpL2ToL1C && getLynxKind(engine) == LynxKind.TDMA_C) {
            return WEIGHT_TDMA_C_CPL2TOL1C;
        }
        return WEIGHT_PREFERRED;
    }

    /**
     * Treats the constants from SDMA_A0 to SDMA_A3 by ordinal as one consecutive block.
     */
    private static boolean isSdmaA(EnginesTigerCaracal engine) {
        return engine.ordinal() >= EnginesTigerCaracal.SDMA_A0.ordinal()
                && engine.ordinal() <= EnginesTigerCaracal.SDMA_A3.ordinal();
    }

    /**
     * Only the upper bound is checked, so every constant up to SDMA_C7 counts as SDMA_C.
     */
    private static boolean isSdmaC(EnginesTigerCaracal engine) {
        return engine.ordinal() <= EnginesTigerCaracal.SDMA_C7.ordinal();
    }

    /** Index of an SDMA engine within its side (SDMA_C3: 3, SDMA_A1: 1); 0 for the cores. */
    private static int getSdmaIndex(EnginesTigerCaracal engine) {
        // SDMA_A is tested first, so an SDMA_A index is counted from SDMA_A0.
        if (isSdmaA(engine)) {
            return engine.ordinal() - EnginesTigerCaracal.SDMA_A0.ordinal();
        }
        if (isSdmaC(engine)) {
            return engine.ordinal() - EnginesTigerCaracal.SDMA_C0.ordinal();
        }
        return 0;
    }

    private static LynxKind getLynxKind(EnginesLynx engine) {
        // Splits at the first underscore, so a kind that holds its own underscore stays whole:
        // PROCESS0_TDMA_C gives TDMA_C.
        return LynxKind.valueOf(engine.name().substring(engine.name().indexOf('_') + 1));
    }

    private static int getLynxProcess(EnginesLynx engine) {
        // A name that does not have this shape throws an unchecked exception here.
        return Integer.parseInt(engine.name().substring(LYNX_PROCESS_PREFIX.length(), engine.name().indexOf('_')));
    }
}
