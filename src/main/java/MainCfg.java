/*
 * Command-line entry point for the configuration converter. It builds two option sets and answers
 * --version or --help from the first argument alone. Otherwise it parses the union of both sets
 * into mode flags and string settings. Two flags change process-wide state before generation
 * starts: prot through the HwDescApi singleton and profile through CyclesProfile. The collected
 * values then go to one CfgModelGeneration, whose exec runs the conversion.
 */
import controlResources.common.CfgOptimizationLevel;

import converter.CfgModelGeneration;

import dsp.common.SystemSettings;
import dsp.common.TestOptions;

import engineTask.sdspV1.CyclesProfile;

import hwDescManager.common.HwDescApi;
import hwDescManager.common.ProtiumMode;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class MainCfg {
    /**
     * Printed by --version and placed first in the help header.
     */
    private static final String RELEASE_VERSION = "1.0.0";
    /**
     * Long option names. Several advanced options use the same strings as their short names, and
     * CommandLine lookups with these strings match either form.
     */
    private static final String FILE_PATH_ARG = "filePath";
    private static final String OUT_DIR_ARG = "outDirPath";
    private static final String DEBUG_ARG = "debug";
    private static final String TEST_ARG = "test";
    private static final String LOG_LEVEL_ARG = "log";
    private static final String OPTIMIZATION_LEVEL_ARG = "opt";
    private static final String PROTIUM_MODE_ARG = "prot";
    private static final String TRACER_MODE_ARG="tracer";
    private static final String HW_TYPE_ARG = "hw";
    private static final String FLN_TYPE_ARG = "flnType";
    private static final String PROFILING_MODE_ARG = "profile";
    private static final String VERSION_ARG = "version";
    private static final String HELP_ARG = "help";

    public static void main(String[] args) {
        // Only the first argument is compared with --version and --help. Either flag in a later
        // position falls through to full parsing, where the required -f option still applies.
        String firstArg = args[0];

        Options userOptions = getUserOptions();
        Options advOptions = getAdvancedOptions();

        // Parsing uses the union so advanced flags are accepted, while help below prints only the
        // user set, so the advanced options stay out of the usage text.
        Options totalOptions = uniteOptions(userOptions, advOptions);

        // handle command line parameters
        switch (firstArg) {
            case "--" + VERSION_ARG:
                TestOptions.getInstance().logger.info(RELEASE_VERSION);
                break;

            case "--" + HELP_ARG:
                HelpFormatter formatter = new HelpFormatter();
                formatter.printHelp("DspCfgConv", getHelpHeader(), userOptions, getHelpFooter());
                break;

            default:
                parseArguments(args, totalOptions);
                break;

        }
    }

    private static void parseArguments(String[] args, Options options) {
        CommandLineParser parser = new DefaultParser();
        CommandLine cmd = null;
        try {
            // With stopAtNonOption set to true, an unknown token raises no error: parsing stops
            // there and the remaining tokens are kept as plain arguments. A missing required -f
            // still throws MissingOptionException, a ParseException, which is logged before exit
            // status 1.
            cmd = parser.parse(options, args, true);

            // Not null once parsing succeeds, because filePath is required and takes a value.
            String nwModelPath = cmd.getOptionValue(FILE_PATH_ARG);
            boolean debugMode = false;
            boolean testMode = false;
            boolean protiumMode = false;
            boolean tracerMode = false;

            //out dir parser
            String outDirPath = parseStringArgCmd(cmd, OUT_DIR_ARG, null);

            // check for debug mode
            if (cmd.hasOption(DEBUG_ARG))
                debugMode = true;

            // check for test mode
            if (cmd.hasOption(TEST_ARG))
                testMode = true;

            // Logger parser
            String logLevel = parseStringArgCmd(cmd, LOG_LEVEL_ARG, "off");

            //Hw type parser
            String hwTypeString = parseStringArgCmd(cmd, HW_TYPE_ARG, "caracal");

            //Fln type parser
            String flnTypeString = parseStringArgCmd(cmd, FLN_TYPE_ARG, "ALL");

            // optimization parser
            Integer defaultOptLevel = CfgOptimizationLevel.None.getValue();
            // The default optimization level is carried as a decimal string so it passes through
            // parseStringArgCmd like the other settings; Integer.valueOf turns it back into a
            // number when the generator is built.
            String optStr = defaultOptLevel.toString();
            String optLevel = parseStringArgCmd(cmd, OPTIMIZATION_LEVEL_ARG, optStr);

            //debug capture settings json
            String captureFilePath = cmd.getOptionValue("captureSettingsFile");

            // The prot and profile settings are written into global state rather than passed to
            // the generator, so they must be set before exec runs. StartEtd, for example, reads
            // the profiling flag when it builds its commands.
            if (cmd.hasOption(PROTIUM_MODE_ARG)) {
                HwDescApi.getInstance().setProtiumMode(ProtiumMode.PROTIUM_MODE);
                protiumMode = true;
            }
            if (cmd.hasOption(TRACER_MODE_ARG)) {
                tracerMode = true;
            }
            if (cmd.hasOption(PROFILING_MODE_ARG)) {
                CyclesProfile.setFlnCyclesProfile(true);
            }

            // A non-numeric -opt value makes Integer.valueOf throw NumberFormatException, which
            // the ParseException handler below does not catch. The second constructor argument is
            // always null here.
            CfgModelGeneration etdModelGeneration = new CfgModelGeneration(nwModelPath, null, outDirPath, debugMode, testMode, logLevel,
                    protiumMode,tracerMode, hwTypeString, Integer.valueOf(optLevel), flnTypeString, captureFilePath);
            etdModelGeneration.exec();

        } catch (ParseException e) {
            TestOptions.getInstance().logger.error(e.getMessage());

            System.exit(1);
        }
    }

    private static Options getUserOptions() {

        Options options = new Options();

        // Required and takes a value, so parsing fails unless -f is followed by a path.
        Option filePath = new Option("f", FILE_PATH_ARG, true, "the file path of etdModel (.json)");
        filePath.setArgName("EXEC MODEL PATH");
        filePath.setRequired(true);
        options.addOption(filePath);

        Option outDirPath = new Option("o", OUT_DIR_ARG, true, "the output dir path");
        outDirPath.setArgName("OUTPUT DIR PATH");
        outDirPath.setRequired(false);
        options.addOption(outDirPath);

        // Read in parseArguments through its long name, which has no matching constant.
        Option captureFilePath = new Option("c", "captureSettingsFile", true, "read Capture setting from file");
        captureFilePath.setRequired(false);
        options.addOption(captureFilePath);

        // Help and version are registered so the help text lists them and parsing accepts them,
        // but main acts on them only when they are the first argument.
        Option help = Option.builder()
                .longOpt(HELP_ARG)
                .desc("help information")
                .required(false)
                .build();
        options.addOption(help);

        Option version = Option.builder()
                .longOpt(VERSION_ARG)
                .desc("version information")
                .required(false)
                .build();
        options.addOption(version);

        return options;
    }

    private static Options getAdvancedOptions() {
        Options options = new Options();

        // advanced Options
        Option isDebugMode = new Option("d", DEBUG_ARG, false, "boolean, debugMode enable flag");
        isDebugMode.setRequired(false);
        options.addOption(isDebugMode);

        // Short and long names are both test, so -test and --test select the same option.
        Option isTestMode = new Option("test", TEST_ARG, false, "boolean, testMode enable flag");
        isTestMode.setRequired(false);
        options.addOption(isTestMode);

        // Options built with only a short name, like this one, are matched by that name.
        // Optional-argument options may appear without a value, and parseStringArgCmd then
        // supplies the default.
        Option logLevel = new Option("log", true, "boolean, log file flag");
        logLevel.setRequired(false);
        logLevel.setOptionalArg(true);
        options.addOption(logLevel);

        Option optLevel = new Option("opt", true, "integer, 0=OFF, 1=ON");
        optLevel.setRequired(false);
        optLevel.setOptionalArg(true);
        options.addOption(optLevel);

        Option protiumMode = new Option("prot", false, "boolean , protium mode flag");
        protiumMode.setRequired(false);
        options.addOption(protiumMode);

        // HW generation selection
        Option hwType = new Option("hw", true, "String, caracal or tiger");
        hwType.setRequired(false);
        hwType.setOptionalArg(true);
        options.addOption(hwType);

        // FLN type selection
        Option flnType = new Option("flnType", true, "String, fln type");
        flnType.setRequired(false);
        flnType.setOptionalArg(true);
        options.addOption(flnType);

        // Profile mode selection
        Option profileMode = new Option("profile", false, "boolean , profile mode flag");
        profileMode.setRequired(false);
        options.addOption(profileMode);

        // Tracer mode selection
        Option tracerMode = new Option("tracer", false, "boolean , sniffer mode flag (add sniffer command before each FLN");
        tracerMode.setRequired(false);
        options.addOption(tracerMode);

        return options;
    }

    /**
     * Options keys each entry by its short name, or by its long name when there is none. Adding an
     * option with an existing key replaces the earlier one, so on a clash the entry from options2
     * wins. The two sets built above use distinct keys.
     */
    private static Options uniteOptions(Options options1, Options options2) {
        Options outOptions = new Options();

        for (Option option : options1.getOptions())
            outOptions.addOption(option);

        for (Option option : options2.getOptions())
            outOptions.addOption(option);

        return outOptions;
    }

    private static String getHelpHeader() {
        StringBuilder sb = new StringBuilder();
        sb.append(RELEASE_VERSION).append(SystemSettings.LINE_SEP);
        sb.append("DspCfgConv(c) ").append("2022 Example Corp");
        return sb.toString();
    }

    private static String getHelpFooter() {
        StringBuilder sb = new StringBuilder();
        sb.append("Generating etdModel ");
        sb.append(SystemSettings.LINE_SEP);
        sb.append("> DspCfgConv -f <etdModel_path> -o <output_directory_path>");
        return sb.toString();
    }

    /**
     * Returns defaultArgValue both when the option is absent and when it is given without a value,
     * which the optional-argument options allow. With default caracal, no -hw gives caracal, a
     * bare -hw gives caracal, and -hw tiger gives tiger.
     */
    private static String parseStringArgCmd(CommandLine cmd, String paramName, String defaultArgValue) {
        String retVal = defaultArgValue;

        if (cmd.hasOption(paramName)) {
            retVal = cmd.getOptionValue(paramName);
            if (retVal == null)
                retVal = defaultArgValue;
        }

        return retVal;
    }

}
