package controlResources.common;

import addrSpace.lynx.DfmPipeChannel;

import dsp.common.enums.ProcTypes;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A set of engine capabilities: what an engine can do, or what a request needs. An absent engine
 * type or process means "any". The sets are kept in insertion order and returned live.
 */
public class EngCapabilities {

    public enum EngineType {
        DSPA,
        DSPC,
        SCPU,
        COPY,
        PSUM,
        CONTROL
    }

    public enum CopyType {
        NSDMA,
        SDMA,
        DFM_SNK,
        DFM_SRC,
        DFM_SRC_SNK,
        MEM_TDMAsnk_DFM_SDSPA,
        MEM_TDMAsnk_DFM_SDSPC,
        SDSPA_DFM_TDMAsrc_MEM,
        SDSPC_DFM_TDMAsrc_MEM;

        /**
         * @return true for the DFM transfers whose other end is memory through a TDMA engine
         */
        public boolean isDfmL2() {
            return this == MEM_TDMAsnk_DFM_SDSPA || this == MEM_TDMAsnk_DFM_SDSPC
                    || this == SDSPA_DFM_TDMAsrc_MEM || this == SDSPC_DFM_TDMAsrc_MEM;
        }
    }

    public enum AsipConnectivity {
        SDSPA,
        SDSPC,
        SCPU
    }

    public enum Functionality {
        Decompression
    }

    public enum MemoryConnectivity {
        SRC_L0,
        SNK_L0,
        SRC_L1A,
        SNK_L1A,
        SRC_L1C,
        SNK_L1C,
        SNK_PSUM,
        SRC_L2,
        SNK_L2,
        SRC_DFM,
        SNK_DFM
    }

    private EngineType engineType;
    private Integer process;
    /**
     * Insertion order matters: getCopyTypeReq takes the first copy type.
     */
    private Set<CopyType> copyType = new LinkedHashSet<CopyType>();
    private Set<AsipConnectivity> asipConnectivity = new LinkedHashSet<AsipConnectivity>();
    private Set<Functionality> functionality = new LinkedHashSet<Functionality>();
    private Set<MemoryConnectivity> memoryConnectivity = new LinkedHashSet<MemoryConnectivity>();
    private Set<DfmPipeChannel> dfmPipeChannels = new LinkedHashSet<DfmPipeChannel>();

    public EngCapabilities() {
    }

    /**
     * Type and process are set first so addAll keeps them; the sets are new, so the copy's sets
     * are independent.
     */
    public EngCapabilities(EngCapabilities other) {
        engineType = other.engineType;
        process = other.process;
        addAll(other);
    }

    /**
     * @return the process index of a proc type, null for CONTROL and UNDEFINED
     */
    public static Integer getProcess(ProcTypes procType) {
        return procType == null ? null : procType.getProcess();
    }

    /**
     * Adds every entry of other. The engine type and process of other are taken only where this
     * has none.
     */
    public void addAll(EngCapabilities other) {
        // Only an unset type is filled; a different type in other is dropped without notice.
        if (engineType == null) {
            engineType = other.engineType;
        }
        if (process == null) {
            process = other.process;
        }
        copyType.addAll(other.copyType);
        asipConnectivity.addAll(other.asipConnectivity);
        functionality.addAll(other.functionality);
        memoryConnectivity.addAll(other.memoryConnectivity);
        dfmPipeChannels.addAll(other.dfmPipeChannels);
    }

    /**
     * @return true when these capabilities serve the request: the same engine type and process
     *         where the request names them, and every copy type, ASIP, functionality and memory
     *         connection of the request
     */
    public boolean covers(EngCapabilities req) {
        // A request with no engine type or process matches any; an unset type here fails a request
        // that names one.
        if (req.engineType != null && req.engineType != engineType) {
            return false;
        }
        if (req.process != null && !req.process.equals(process)) {
            return false;
        }
        // dfmPipeChannels are not checked, and an empty request set is covered by anything.
        return copyType.containsAll(req.copyType)
                && asipConnectivity.containsAll(req.asipConnectivity)
                && functionality.containsAll(req.functionality)
                && memoryConnectivity.containsAll(req.memoryConnectivity);
    }

    public void add(CopyType type) {
        copyType.add(type);
    }

    public void add(AsipConnectivity asip) {
        asipConnectivity.add(asip);
    }

    public void add(MemoryConnectivity memory) {
        memoryConnectivity.add(memory);
    }

    /**
     * @return the number of capability entries
     */
    public int getRank() {
        // Counts set entries only; engine type and process add nothing. For example, 2 copy types
        // and 1 memory connection give 3.
        return copyType.size() + asipConnectivity.size() + functionality.size()
                + memoryConnectivity.size() + dfmPipeChannels.size();
    }

    public EngineType getEngineType() {
        return engineType;
    }

    public void setEngineType(EngineType engineType) {
        this.engineType = engineType;
    }

    /**
     * In a request, null means any process.
     */
    public void setEngineUnderProcess(Integer process) {
        this.process = process;
    }

    public Set<CopyType> getCopyType() {
        return copyType;
    }

    public Set<AsipConnectivity> getAsipConnectivity() {
        return asipConnectivity;
    }

    /**
     * Replaces the ASIP connectivity by a copy of the given set.
     */
    public void setAsipConnectivity(Set<AsipConnectivity> asipConnectivity) {
        // Copies the set, unlike the getters, which return live sets.
        this.asipConnectivity = new LinkedHashSet<AsipConnectivity>(asipConnectivity);
    }

    public Set<Functionality> getFunctionality() {
        return functionality;
    }

    public Set<MemoryConnectivity> getMemoryConnectivity() {
        return memoryConnectivity;
    }

    /**
     * @return the DFM pipe channels the engine may use (live set)
     */
    public Set<DfmPipeChannel> getDfmPipeChannels() {
        return dfmPipeChannels;
    }

    @Override
    public String toString() {
        return "EngineType: " + engineType + ", Process: " + process + ", CopyType: " + copyType
                + ", Asip: " + asipConnectivity + ", Functionality: " + functionality
                + ", Memory: " + memoryConnectivity + ", DfmPipeChannels: " + dfmPipeChannels;
    }
}
