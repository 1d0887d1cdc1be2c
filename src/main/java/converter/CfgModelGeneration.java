/*
 * Converts a loaded or JSON-read EtdModel into a bank configuration model for every network,
 * pushing the chosen hardware system and run mode into shared singletons before any conversion
 * starts. The constructors must run first: they resolve the hardware, set the optimization level
 * and record the modes that exec later copies into TestOptions. exec walks each network's FLNs
 * through CfgModelGenerationSingleFln, gathers the per-FLN banks into NwBankCfg and BankCfg, and
 * then links, validates and writes JSON. In debug or test mode it also builds the unified
 * per-network banks and the binary dumps.
 */
package converter;

import cfgModel.BankCfg;
import cfgModel.BankCfgDeploy;
import cfgModel.BpConvert;
import cfgModel.FlnBankCfg;
import cfgModel.NwBankCfg;
import cfgModel.SemaphoreCsv;

import commonChip.CompilerAssemblerExecuter;

import controlResources.common.ResourceAllocCfg;

import dsp.common.Calc;
import dsp.common.Capture;
import dsp.common.FileTools;
import dsp.common.SystemSettings;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.chip.HwDescName;
import dsp.common.enums.FlnType;
import dsp.etdmodel.general.EtdModel;
import dsp.etdmodel.general.FlnSingle;
import dsp.etdmodel.general.FlnSingleDesc;
import dsp.etdmodel.general.NwModel;
import dsp.etdmodel.general.TdBox;

import engineTask.sdspCommon.EngineTaskDriverSys;

import hwDescManager.common.HwDescApi;
import hwDescManager.common.HwDescSystems;
import hwDescManager.common.ProtiumMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import logger.Logger;

import lynxWorkInProcess.WorkInProcess;

import routine.acml.AcmlSdsp;

import validation.cfgValidationExecuter;

/**
 * The CfgModelGeneration generates CfgModel for all networks(nets) in one EtdModel
 */
public class CfgModelGeneration
{

    /**
     * Default output directory, used unless a constructor receives a non-null outPath.
     */
    private String outPath = Calc.fullfile(SystemSettings.WORK_DIR, "build", "testoutput", "temp",
            "CfgModelGeneration");

    /**
     * The mode fields are only stored here; exec copies debugMode, testMode and logLevel into the
     * shared TestOptions at the start of each run.
     */
    private boolean debugMode;
    private boolean testMode;
    private String logLevel;
    /**
     * Boxed, but unboxed in the main constructor when the Protium mode is set, so a null value is
     * not accepted there.
     */
    private Boolean protiumMode;
    private boolean tracerMode;
    // Members
    EtdModel etdModel; // Etd
    /**
     * "ALL" converts every FLN; any other value converts only FLNs whose type's toString matches
     * it exactly, and the rest are skipped but still counted for progress.
     */
    String flnTypeToExec = "ALL"; // FlnType
    /**
     * Passed to Capture.init in debug or test mode; the shorter constructors pass an empty string.
     */
    String captureFilePath = "";

    // Aux

    private TestOptions testOptions = TestOptions.getInstance();

    /**
     * Reads the model from etdModelFilePath, because the model argument passed on is null, and
     * uses caracal hardware, Protium mode on and tracer off.
     */
    public CfgModelGeneration(String etdModelFilePath, String outPath, boolean debugMode,
                               boolean testMode, String logLevel)
    {
        // The trailing "" is a String, so this resolves to the captureFilePath constructor and
        // leaves the static optimization level unchanged.
        this(etdModelFilePath, null, outPath, debugMode, testMode, logLevel, true, false, "caracal", "");
    }

    /**
     * Same defaults as the path-only constructor, but a non-null etdModel is used directly and the
     * file path is then ignored.
     */
    public CfgModelGeneration(String etdModelFilePath, EtdModel etdModel, String outPath, boolean debugMode,
                               boolean testMode, String logLevel)
    {
        this(etdModelFilePath, etdModel, outPath, debugMode, testMode, logLevel, true, false, "caracal", "");
    }

    // Constructor
    public CfgModelGeneration(String etdModelFilePath, EtdModel etdModel, String outPath, boolean debugMode,
            boolean testMode, String logLevel, Boolean protiumMode, Boolean tracerMode, String hwTypeStr,
            Integer cfgOptLevel)
    {
        // Delegates with an empty capture path, so the hardware and mode setup runs before the
        // optimization level is applied.
        this(etdModelFilePath, etdModel, outPath, debugMode, testMode, logLevel, protiumMode, tracerMode, hwTypeStr, "");
        // Must come before the next line, because isOptimized compares against the static level
        // set here; for example, 1 selects ForceSingleCopyOpt and makes ForceSingleCopyDefault
        // true, while null selects None and makes it false.
        controlResources.common.CfgOptimizationLevel.setCfgOptLevel(cfgOptLevel);
        ResourceAllocCfg.ForceSingleCopyDefault = controlResources.common.CfgOptimizationLevel.ForceSingleCopyOpt.isOptimized();
    }

    // Constructor
    public CfgModelGeneration(String etdModelFilePath, EtdModel etdModel, String outPath, boolean debugMode,
                              boolean testMode, String logLevel, Boolean protiumMode, Boolean tracerMode,
                              String hwTypeStr, Integer cfgOptLevel, String flnType, String captureFilePath)
    {
        // Same order as the constructor above; flnType then replaces the "ALL" default after the
        // delegated setup.
        this(etdModelFilePath, etdModel, outPath, debugMode, testMode, logLevel, protiumMode, tracerMode, hwTypeStr, captureFilePath);
        controlResources.common.CfgOptimizationLevel.setCfgOptLevel(cfgOptLevel);
        ResourceAllocCfg.ForceSingleCopyDefault = controlResources.common.CfgOptimizationLevel.ForceSingleCopyOpt.isOptimized();
        this.flnTypeToExec = flnType;
    }

    // Constructor
    public CfgModelGeneration(String etdModelFilePath, EtdModel etdModel, String outPath, boolean debugMode,
                              boolean testMode, String logLevel, Boolean protiumMode, Boolean tracerMode,
                              String hwTypeStr, String captureFilePath)
    {
        // A null outPath keeps the default under the work directory.
        if (outPath != null)
        {
            this.outPath = outPath;
        }
        if (etdModel != null)
        {
            // load from the object with the Result
            this.etdModel = etdModel;
        }
        else
        {
            // Only reached when no model object is given; the model must be loaded here, because
            // its hardware name is needed on the next step.
            this.etdModel = EtdModel.fromJson(etdModelFilePath);
        }

        // The resolved system is installed in WorkInProcess, HwDescApi and EngineTaskDriverSys, so
        // every later use of those singletons in this run sees the same hardware.
        HwDescSystems hwDescSystem = getHwDescSystem(hwTypeStr, this.etdModel.getHwDescName());
        WorkInProcess.setChipConfiguration(hwDescSystem);
        HwDescApi.getInstance().setCrSystem(hwDescSystem);
        EngineTaskDriverSys.getInstance().setCrSystem(hwDescSystem);
        this.debugMode = debugMode;
        this.testMode = testMode;
        this.logLevel = logLevel;
        this.protiumMode = protiumMode;
        // true selects PROTIUM_MODE and false selects SIMULATOR_MODE; exec and the single-FLN
        // conversion read the mode back from HwDescApi to decide whether to add trace events.
        HwDescApi.getInstance().setProtiumMode(protiumMode ? ProtiumMode.PROTIUM_MODE : ProtiumMode.SIMULATOR_MODE);
        this.tracerMode = tracerMode;
        this.captureFilePath = captureFilePath;
    }

    /**
     * Runs once per conversion; it relies on the constructor having set the hardware system in
     * HwDescApi, which it reads back below.
     */
    public void exec() throws RuntimeException
    {
        testOptions.setDebugMode(this.debugMode);
        testOptions.setTestMode(this.testMode);
        final String testName = "generateCfgModel";
        // The output directory is created before TestOptions is pointed at it, so log files and
        // debug output have somewhere to go.
        FileTools.createDir(this.outPath);

        testOptions.setTestName(testName);
        testOptions.setTestPath(this.outPath);
        testOptions.setLogLevel(this.logLevel);

        // When convBeLoggerMode is set, logging and testInit are left to whoever set that flag,
        // and this run reuses the existing TestOptions state.
        if(!testOptions.convBeLoggerMode)
        {
            if (!TestOptions.getInstance().isLogLevelOFF())
            {
                testOptions.enableLogFile();
            }
            testOptions.testInit();
        }

        // Read after testInit, because that call can set up the debug directory; each network
        // writes under debugDir/net<netId>.
        String debugDir = testOptions.getDebugDir();
        String testPath = testOptions.testPath;
        Logger logger = Logger.getInstance(testPath);

        testOptions.logger.info("CBE component - CfgConv has started conversion.");

        HwDescSystems hwDescSystem = HwDescApi.getInstance().getCrSystem();
        // Collects one NwBankCfg per network in model order; the debug build loop below depends on
        // that order.
        BankCfg bankCfg = new BankCfg(hwDescSystem);

        // Start time for the total run time logged at the end.
        long startRunTime = System.currentTimeMillis();



        //        prevents false alarm of loading detections
        EngineTaskDriverSys.getInstance().getEngineTaskDriverSysApi().getBootC();
        // Both boot calls are made for their side effect only; their results are discarded.
        EngineTaskDriverSys.getInstance().getEngineTaskDriverSysApi().getBootA();

        if (testOptions.isDebugMode() || testOptions.isTestMode())
        {
            // Capture is used only in debug or test mode, and is saved under testPath/CaptureTest
            // after all networks are done.
            Capture.init(this.captureFilePath);
        }

        // Loop over all networks
        for (NwModel nwModel : etdModel.getNwModelList())
        {
            // configuration dependent init
            Integer netId = nwModel.getNetId();
            // Sets the number of steps in progress phase 2; each FLN below adds exactly one step,
            // whether it is converted, filtered out or a dummy.
            int nofFlns = nwModel.getFlns().size();
            TestOptions.getInstance().progressManager.setPhase(2, netId, nofFlns);
            TestOptions.getInstance().logger.info("Converter of netId=" + netId + " is running...");
            // The logger is reset for each network, so the debug files saved after the FLN loop
            // hold only that network's data.
            logger.init();
            NwBankCfg nwBankCfg = new NwBankCfg(netId);

            // Variables allocation
            FlnBankCfg flnBankCfg = new FlnBankCfg();
            // For example, netId 2 gives debugDir/net2, which holds the per-FLN folders and the
            // CSV and debug files for that network.
            String curNetDir = Calc.fullfile(debugDir, "net" + netId);
            BpConvert bpConvert = new BpConvert(curNetDir);
            List<Tuple2<Integer, TdBox>> startTdbs = new ArrayList<>();
            SemaphoreCsv semaphoreCsv = new SemaphoreCsv(curNetDir);
            // Resets the FLN counter for each network, so the counting starts again for every net.
            AddFlnControlCode.resetFlnCounter();
            // Loop on all Flns
            for (int flnIndx = 0; flnIndx < nofFlns; flnIndx++)
            {
                // A missing FLN type becomes FlnType.NULL, so the filter and the error message
                // never see null.
                FlnType curFlnType = nwModel.getFlns().get(flnIndx).getFlnType();
                int dnnConvFlnId = nwModel.getFlns().get(flnIndx).getDnnConvFlnId();
                if (curFlnType == null)
                {
                    curFlnType = FlnType.NULL;
                }

                // Define if the fln should run
                boolean execFln = false;
                // For example, with flnTypeToExec "ALL" every FLN passes; with any other value
                // only FLNs whose type string equals it are converted.
                if (this.flnTypeToExec.equals("ALL") || curFlnType.toString().equals(this.flnTypeToExec))
                {
                    execFln = true;
                }

                //TODO SAVE FLN_TYPE
                if (execFln)
                {
                    try
                    {
                        // Dummy FLNs add their progress step here; continue then skips the
                        // increment at the bottom, so they are not counted twice.
                        if (!nwModel.getFlns().get(flnIndx).isRealActionFln())// skip dummy FLNs
                        {
                            TestOptions.getInstance().progressManager.incProgressInPhase();
                            continue;
                        }

                        //FLN LOOP
                        CfgModelGenerationSingleFln cfgModelGenerationSingleFln = new CfgModelGenerationSingleFln();
                        FlnSingleDesc flnSingleDesc = nwModel.getFln(flnIndx);
                        FlnSingle flnSingle = nwModel.readFlnSingle(flnIndx);
                        // Builds the whole bank for one FLN; the result is also kept in flnBankCfg
                        // after the loop for the Protium trace event.
                        flnBankCfg = cfgModelGenerationSingleFln.exec(flnSingle, curNetDir, curFlnType,
                                dnnConvFlnId, hwDescSystem);

                        if (tracerMode)
                        {
                            // In tracer mode each converted FLN's bank gets a sniffer command
                            // before it is added to the network.
                            flnBankCfg.addSnifferCommand();
                        }
                        nwBankCfg.add(flnBankCfg);
                        if (testOptions.isDebugMode() || testOptions.isTestMode())
                        {
                            // save fln convert info in text file
                            bpConvert.generateConvertFile(flnBankCfg);
                        }

                        // Only StartTdb nodes are collected, paired with the FLN id from the
                        // descriptor; after the loop they go to saveInjectInfo for this network.
                        if (testOptions.isTestMode() && nwModel.getFlns().size() > 0)
                        {
                            for (TdBox tdBox : flnSingle.getNodes())
                            {
                                if (tdBox.getNodeType().equals("StartTdb"))
                                {
                                    startTdbs.add(new Tuple2<>(flnSingleDesc.getFlnId(), tdBox));
                                }
                            }


                        }
                    }
                    catch (Throwable e)
                    {
                        // For example, "NetId:0, FlnId:3, DnnConvFlnId:7, FlnType:NULL, Error:…".
                        // FlnId is the loop index here, not the descriptor's FLN id.
                        String newMsg = (new StringBuilder())
                                .append("NetId:").append(netId)
                                .append(", FlnId:").append(flnIndx)
                                .append(", DnnConvFlnId:").append(dnnConvFlnId)
                                .append(", FlnType:").append(curFlnType)
                                .append(", Error:").append(e.getLocalizedMessage()).toString();
                        Exception newE = new Exception(newMsg);
                        // The original stack trace is copied onto the new exception, so the
                        // reported trace points to where the FLN conversion failed.
                        newE.setStackTrace(e.getStackTrace());
                        // A failure stops the whole conversion; no later FLN or network is
                        // processed.
                        throw new RuntimeException(newE);
                    }
                }
                // Progress step for converted FLNs and for FLNs the type filter left out.
                TestOptions.getInstance().progressManager.incProgressInPhase();
            } // loop on all Flns

            if(HwDescApi.getInstance().getProtiumMode() == ProtiumMode.PROTIUM_MODE) {
                // Applies to flnBankCfg as left by the loop: the last converted FLN's bank, or a
                // fresh empty one if no FLN of this network was converted.
                flnBankCfg.addTraceLastEvent();
            }

            // Add cfgModel to bankcfg
            bankCfg.add(new NwBankCfg(nwBankCfg));

            // The debug files are written only for networks that have FLNs.
            if (testOptions.isTestMode() && nwModel.getFlns().size() > 0)
            {
                logger.saveDebugInfo(curNetDir);
                logger.saveValuesCheck(curNetDir);
                logger.saveInjectInfo(curNetDir, startTdbs);
                logger.saveHwIdInfo(curNetDir);
            }
            if (testOptions.isDebugMode() || testOptions.isTestMode())
            {
                // Written per network in debug or test mode, using the semaphore list and ETD
                // counts held by DependenciesManager.
                semaphoreCsv.generateCsvFile(DependenciesManager.getSemaphoresList());
                TestOptions.getInstance().logger.debug(
                        "Total ETDs: " + DependenciesManager.getEtdCountMap());
            }
            TestOptions.getInstance().logger.info("Converter of netId=" + netId + " is done!");

        } // Loop over all networks


        if (testOptions.isDebugMode() || testOptions.isTestMode())
        {
            TestOptions.getInstance().logger.info("CaptureTest output path: " + Calc.fullfile(testPath, "CaptureTest"));
            Capture.save(Calc.fullfile(testPath, "CaptureTest"));
        }

        //LINKER

        SdspLinker sdspLinker = new SdspLinker(bankCfg);
        // Linking happens after all networks are collected, because it works on the whole BankCfg;
        // the linker result is then handed to validation.
        sdspLinker.exec(testPath);

        // validation and linking at bank level
        cfgValidationExecuter validationExec = new cfgValidationExecuter(bankCfg, sdspLinker);
        validationExec.exec();

        // The result of ScpuLinker decides what saveInject32Info writes.
        boolean isScpuActive = ScpuLinker.exec(bankCfg, testPath);
        logger.saveInject32Info(debugDir, isScpuActive);

        // The full model JSON is written after linking and validation, so it holds their results.
        BankCfg.toJson(testPath, "cfgModel_Full", bankCfg);
        HwDescApi.getInstance().getChipPackagingApi().cfgConvArgumentsToJson(testPath);

        //-------------------------------
        // SDSP  build - debug
        if ((testOptions.isDebugMode() || testOptions.isTestMode()))
        {
            // Stays true only if every network has no FLNs; in that case the binary dump and the
            // Lynx assembler step are skipped.
            boolean emptyModel = true;

            if (testOptions.isDebugMode())
            {
                AcmlSdsp.getSdspA().saveBin(Calc.fullfile(testPath,
                        "sdpsA.txt")); //save sdspA, end of conversion
                AcmlSdsp.getSdspC().saveBin(
                        Calc.fullfile(testPath, "sdpsC.txt")); //save sdspC, end of conversion
            }

            BankCfgDeploy cfgBankDeploy = BankCfgDeploy.getInstance();
            // init(0, true) runs once before the per-network init(netId, false) calls.
            cfgBankDeploy.init(0, true);

            // Counts every network, including empty ones, so it stays in step with the order in
            // which the first loop added one NwBankCfg per network.
            int nwBankCfgId = 0;
            for (NwModel nwModel : etdModel.getNwModelList())
            {
                Integer netId = nwModel.getNetId();
                String curNetDir = Calc.fullfile(debugDir, "net" + netId);
                if ((nwModel.getFlns().size() > 0))
                {
                    try
                    {
                        NwBankCfg nwBankCfg = bankCfg.getNwBankCfgList().get(nwBankCfgId);
                        // The unified bank must be computed before it is read back and before
                        // counters, interrupts and the active section are added to it.
                        nwBankCfg.calcUnifiedBank();
                        FlnBankCfg unifiedBankCfg = nwBankCfg.getNwUnifiedBank();
                        unifiedBankCfg.addCountersToCfgBank();
                        unifiedBankCfg.addInterruptEofToCfgBank();
                        cfgBankDeploy.init(netId, false);
                        unifiedBankCfg.setActiveSection();
                        unifiedBankCfg.export(Calc.fullfile(curNetDir, "cfgModel_Full.txt"));
                        AcmlSdsp.getSdspA()
                                .saveRoutinesList(Calc.fullfile(curNetDir, "sdpsA.f")); //save sdspA, end of conversion
                        AcmlSdsp.getSdspC().saveRoutinesList(
                                Calc.fullfile(curNetDir, "sdpsC.f")); //save sdspC, end of conversion
                        // Per-FLN exports need both debug and test mode, unlike the rest of this
                        // block.
                        if (testOptions.isDebugMode() && testOptions.isTestMode())
                        {
                            cfgBankDeploy
                                    .toText(Calc.fullfile(curNetDir, "CFG_BANK_BLOB_Full.csv"));

                            for (FlnBankCfg flnBankCfg : nwBankCfg.getFlnBankCfgList())
                            {
                                String curFlnDir =
                                        Calc.fullfile(curNetDir, "fln" + flnBankCfg.flnIndex);
                                // Writes into net<netId>/fln<flnIndex>, the same folder the
                                // single-FLN conversion used for its debug output.
                                flnBankCfg.export(Calc.fullfile(curFlnDir, "cfgModel.txt"));
                                flnBankCfg.toJson(Calc.fullfile(curFlnDir, "cfgModel.json"));
                            }
                        }
                    }
                    catch (IOException e)
                    {
                        // An export failure is only printed; the loop goes on, and the network
                        // still counts as non-empty.
                        e.printStackTrace();
                    }
                    emptyModel = false;
                }
                nwBankCfgId += 1;
            }

            if (!emptyModel)
            {
                cfgBankDeploy.toBin(Calc.fullfile(debugDir, "cfgA_Full.bin"),
                        Calc.fullfile(debugDir, "cfgC_Full.bin")); //save mem_CFG_BANK Full
                if(HwDescApi.getInstance().getCrSystem() == HwDescSystems.LYNX)
                {
                    // The compiler and assembler step runs only for Lynx hardware.
                    CompilerAssemblerExecuter.exec(bankCfg, outPath);
                }
            }
        }

        testOptions.logger.info("Message: Opt level - " + controlResources.common.CfgOptimizationLevel.getCfgOptLevel());

        testOptions.logger.info(SystemSettings.LINE_SEP + "CfgConv runs: " + (System.currentTimeMillis() - startRunTime) + " [msec]");
        testOptions.logger.info("CBE component - CfgConv finished conversion.");
        testOptions.logger.info("CfgModel generated successfully");

    }


    /**
     * Turns the hardware string into a system, matching case-insensitively with an English locale,
     * and asserts that it agrees with the model's hardware name. Example: "IMX500" gives CARACAL,
     * and "lynxhybrid" gives LYNX and also sets the hybrid-engine flag.
     */
    private HwDescSystems getHwDescSystem(String hwTypeStr, HwDescName modelHwDescName)
    {
        HwDescSystems hw;
        //get the HW part
        if (hwTypeStr.toLowerCase(Locale.ENGLISH).equals("caracal") || hwTypeStr.toLowerCase(Locale.ENGLISH).equals("imx500"))
        {
            hw = HwDescSystems.CARACAL;
        }
        else if (hwTypeStr.toLowerCase(Locale.ENGLISH).equals("tiger")
                || hwTypeStr.toLowerCase(Locale.ENGLISH).equals("svp8150"))
        {
            hw = HwDescSystems.TIGER;
        }
        else if (hwTypeStr.toLowerCase(Locale.ENGLISH).equals("lynx")
                || hwTypeStr.toLowerCase(Locale.ENGLISH).equals("cxd5623gg"))
        {
            hw = HwDescSystems.LYNX;
        }
        else if (hwTypeStr.toLowerCase(Locale.ENGLISH).equals("lynxhybrid"))
        {
            WorkInProcess.lynxHybridEngines = true;
            hw = HwDescSystems.LYNX;
        }
        else
        {
            TestOptions.getInstance().assertion(false, "Invalid Hw Type, " + hwTypeStr + " is not supported !");
            // Reached after a failed assertion if that assertion does not throw.
            hw = HwDescSystems.UNDEFINED;
        }

        HwDescSystems debugHw = hw;

        // Tiger is treated as Caracal on both sides before the check, so a Tiger hardware argument
        // with a Caracal model, or the other way round, passes; the value returned is still the
        // unmapped hw.
        if (modelHwDescName == HwDescName.TIGER)
        {
            modelHwDescName = HwDescName.CARACAL;
        }

        if (debugHw == HwDescSystems.TIGER)
        {
            debugHw = HwDescSystems.CARACAL;
        }

        TestOptions.getInstance().assertion(debugHw.toString() == modelHwDescName.toString(),
                "External HW Parameter & Model HW Parameter should be Synced");

        return hw;
    }
}
