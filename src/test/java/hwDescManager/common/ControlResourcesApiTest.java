/*
 * Queries ControlResourcesApi for CARACAL and LYNX and checks what the converter reads from it.
 * That covers the engines matching a capability request, the per-proc-type weight arrays indexed
 * by engine ordinal, the region bit mask of an engine list, RMA ids against the RMA count, and the
 * DFM placeholder encoding. chip sets the chip in WorkInProcess and HwDescApi and returns that
 * singleton's api, so every call switches shared state. request builds an EngCapabilities from an
 * engine type, a copy type, an optional ASIP connectivity and any number of memory connectivities.
 * The static lynxHybridEngines flag is reset after each test so the hybrid engine set does not
 * leak into other tests.
 */
package hwDescManager.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import controlResources.common.EngCapabilities;
import controlResources.common.EngCapabilities.AsipConnectivity;
import controlResources.common.EngCapabilities.CopyType;
import controlResources.common.EngCapabilities.EngineType;
import controlResources.common.EngCapabilities.MemoryConnectivity;
import controlResources.common.EnginesCommon;
import controlResources.common.EnginesTigerCaracal;
import controlResources.common.IEngines;
import controlResources.common.RmaId;
import controlResources.lynx.EnginesLynx;

import dsp.common.enums.ProcTypes;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import lynxWorkInProcess.WorkInProcess;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Engine capabilities, weights, regions and RMA ids of the chips, as the converter reads them. */
class ControlResourcesApiTest {

    @AfterEach
    void resetHybrid() {
        WorkInProcess.lynxHybridEngines = false;
    }

    @Test
    void capableEnginesMatchTheRequest() {
        ControlResourcesApi caracal = chip(HwDescSystems.CARACAL);
        EngCapabilities dspa = request(EngineType.DSPA, CopyType.NSDMA, AsipConnectivity.SDSPA);
        dspa.setEngineUnderProcess(0);
        assertEquals(Set.of(EnginesTigerCaracal.SDSPA), caracal.getCapableEngines(dspa));

        EngCapabilities toL1A = request(EngineType.COPY, CopyType.SDMA, AsipConnectivity.SDSPA,
                MemoryConnectivity.SRC_L2, MemoryConnectivity.SNK_L1A);
        // List.copyOf keeps the set's iteration order, so the four SDMA_A engines must come back
        // in this order.
        assertEquals(List.of(EnginesTigerCaracal.SDMA_A0, EnginesTigerCaracal.SDMA_A1, EnginesTigerCaracal.SDMA_A2,
                EnginesTigerCaracal.SDMA_A3), List.copyOf(caracal.getCapableEngines(toL1A)));

        // Without ASIP connectivity, the request still finds eight engines, all named SDMA_C.
        EngCapabilities toL1C = request(EngineType.COPY, CopyType.SDMA, null,
                MemoryConnectivity.SRC_L2, MemoryConnectivity.SNK_L1C);
        Set<IEngines> sdmaC = caracal.getCapableEngines(toL1C);
        assertEquals(8, sdmaC.size());
        assertTrue(sdmaC.stream().allMatch(e -> e.name().startsWith("SDMA_C")));

        EngCapabilities pairCopy = request(EngineType.COPY, CopyType.SDMA, null,
                MemoryConnectivity.SRC_L2, MemoryConnectivity.SNK_L1A);
        // Without hybrid engines the LYNX pair copy can use PROCESS2_TDMA4B; with the static flag
        // set, TDMA3B is offered and no TDMA4 engine is.
        assertTrue(chip(HwDescSystems.LYNX).getCapableEngines(pairCopy).contains(EnginesLynx.PROCESS2_TDMA4B));
        WorkInProcess.lynxHybridEngines = true;
        Set<IEngines> hybrid = chip(HwDescSystems.LYNX).getCapableEngines(pairCopy);
        assertTrue(hybrid.contains(EnginesLynx.PROCESS2_TDMA3B));
        assertFalse(hybrid.stream().anyMatch(e -> e.name().contains("TDMA4")));
    }

    @Test
    void weightsPreferTheProcTypesOwnEngines() {
        ControlResourcesApi caracal = chip(HwDescSystems.CARACAL);
        // The array is indexed by getEngineOrdinal, and a larger weight marks a preferred engine.
        int[] sdspa = caracal.getProcType2WeightsMap(ProcTypes.PROCESS0_SDSPA);
        for (int c = 0; c <= 7; c++) {
            // Every SDMA_A engine must outweigh every SDMA_C engine for the SDSPA proc type, which
            // makes 8 × 4 comparisons.
            int sdmaC = caracal.getEngineOrdinal(EnginesTigerCaracal.valueOf("SDMA_C" + c));
            for (int a = 0; a <= 3; a++) {
                int sdmaA = caracal.getEngineOrdinal(EnginesTigerCaracal.valueOf("SDMA_A" + a));
                assertTrue(sdspa[sdmaA] > sdspa[sdmaC], "SDMA_A" + a + " over SDMA_C" + c);
            }
        }
        // CONTROL and UNDEFINED get null, not an empty array.
        assertNull(caracal.getProcType2WeightsMap(ProcTypes.CONTROL));
        assertNull(caracal.getProcType2WeightsMap(ProcTypes.UNDEFINED));

        ControlResourcesApi lynx = chip(HwDescSystems.LYNX);
        int[] process1 = lynx.getProcType2WeightsMap(ProcTypes.PROCESS1_SDSPA);
        for (IEngines other : lynx.getEngineValues()) {
            if (!other.name().startsWith("PROCESS1_")) {
                // Swaps the first 8 characters, the length of 'PROCESSn', for PROCESS1, so
                // PROCESS2_TDMA4B maps to PROCESS1_TDMA4B; valueOf throws if no such engine
                // exists.
                IEngines own = EnginesLynx.valueOf("PROCESS1" + other.name().substring("PROCESSn".length()));
                assertTrue(process1[lynx.getEngineOrdinal(other)] < process1[lynx.getEngineOrdinal(own)],
                        other + " below " + own);
            }
        }
    }

    @Test
    void rma2RgnSetsOneBitPerRegion() {
        ControlResourcesApi caracal = chip(HwDescSystems.CARACAL);
        for (IEngines engine : caracal.getEngineValues()) {
            // Each single engine maps to exactly one region bit.
            assertEquals(1, Integer.bitCount(caracal.getRma2Rgn(List.of(engine))), engine.name());
        }
        int c0 = caracal.getRma2Rgn(List.of(EnginesTigerCaracal.SDMA_C0));
        // SDMA_C0 and SDMA_C1 share a region, while adding SDMA_C2 sets a second bit, so SDMA_C2
        // lies in another region.
        assertEquals(c0, caracal.getRma2Rgn(List.of(EnginesTigerCaracal.SDMA_C1)));
        assertEquals(2, Integer.bitCount(caracal.getRma2Rgn(
                List.of(EnginesTigerCaracal.SDMA_C0, EnginesTigerCaracal.SDMA_C1, EnginesTigerCaracal.SDMA_C2))));
        // Arrays.asList allows the null entry; null, the virtual engine and UNDEFINED add no bit,
        // leaving the mask of SDMA_C0 alone.
        assertEquals(c0, caracal.getRma2Rgn(Arrays.asList(null, EnginesCommon.VIRTUAL_COPY_ENGINE_0,
                EnginesCommon.UNDEFINED, EnginesTigerCaracal.SDMA_C0)));

        ControlResourcesApi lynx = chip(HwDescSystems.LYNX);
        // The A and B halves of a LYNX TDMA share one region.
        assertEquals(lynx.getRma2Rgn(List.of(EnginesLynx.PROCESS3_TDMA4A)),
                lynx.getRma2Rgn(List.of(EnginesLynx.PROCESS3_TDMA4B)));
    }

    @Test
    void rmaIdsStayBelowTheNumberOfRmas() {
        for (HwDescSystems system : List.of(HwDescSystems.CARACAL, HwDescSystems.LYNX)) {
            ControlResourcesApi api = chip(system);
            // Every proc type but UNDEFINED owns an RMA.
            for (ProcTypes procType : EnumSet.range(ProcTypes.PROCESS0_SDSPA, ProcTypes.CONTROL)) {
                assertTrue(RmaId.getRmaId(procType) < api.getNumberOfRmas(), system + " " + procType);
            }
        }
    }

    @Test
    void dfmPlaceholderRoundTrips() {
        // Setting the chip prepares the address manager used by getDfmType; the returned api is
        // not used.
        chip(HwDescSystems.LYNX);
        for (CopyType type : CopyType.values()) {
            for (int id = 0; id <= 7; id++) {
                for (boolean high : new boolean[] {false, true}) {
                    // Every copy type, virtual engine id from 0 to 7 and half must give a
                    // placeholder in the DFM range that decodes back.
                    int value = EnginesCommon.dfmPlaceholder(id, type, high);
                    assertTrue(EnginesCommon.isDfmRange(value));
                    assertEquals(type, HwDescApi.getInstance().getAddrManagerApi().getDfmType(value));
                    // The low four bits hold twice the id, plus possibly one, so for id 3 they are
                    // 6 or 7.
                    assertEquals(id, (value & 0xf) / 2);
                    assertEquals(high, (value & EnginesCommon.virtualEngineAddressLowMask) != 0);
                }
            }
        }
        assertFalse(EnginesCommon.isDfmRange(0x1000));
    }

    private static ControlResourcesApi chip(HwDescSystems system) {
        WorkInProcess.setChipConfiguration(system);
        HwDescApi.getInstance().setCrSystem(system);
        return HwDescApi.getInstance().getControlResourcesApi();
    }

    private static EngCapabilities request(EngineType type, CopyType copyType, AsipConnectivity asip,
            MemoryConnectivity... memory) {
        EngCapabilities req = new EngCapabilities();
        req.setEngineType(type);
        // The copy type is always added, even for non-copy engine types such as DSPA.
        req.add(copyType);
        // A null ASIP connectivity is skipped rather than added.
        if (asip != null) {
            req.add(asip);
        }
        for (MemoryConnectivity m : memory) {
            req.add(m);
        }
        return req;
    }
}
