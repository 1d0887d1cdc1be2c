package dsp.common;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.AbstractConfiguration;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Options shared by a whole conversion (singleton): the modes, the output paths, the log level and
 * the logger. The logger writes INFO and above, message only, to standard output; enableLogFile
 * adds a log file at the chosen level.
 */
public class TestOptions {
    private static final String LOGGER_NAME = "DspCfgConv";
    private static final String CONSOLE_APPENDER = "DspCfgConvConsole";
    private static final String FILE_APPENDER = "DspCfgConvFile";
    /**
     * Message only, with no time or level, on both the console and the file.
     */
    private static final String PATTERN = "%m%n";

    /**
     * Created lazily by getInstance, which is synchronized so only one instance is ever made.
     */
    private static TestOptions instance = null;

    public Logger logger;
    public ProgressManager progressManager = new ProgressManager();
    /** Set by an embedding compiler that handles the log file and the test init itself. */
    public boolean convBeLoggerMode = false;
    public String testPath;

    private String testName;
    private String debugDir;
    private String logLevel;
    private boolean debugMode = false;
    private boolean testMode = false;

    private TestOptions() {
        LoggerContext context = LoggerContext.getContext(false);
        // The logger's configuration must exist before the logger is fetched. Otherwise the logger
        // would follow the root configuration and miss the console appender.
        getLoggerConfig(context);
        logger = context.getLogger(LOGGER_NAME);
    }

    public static synchronized TestOptions getInstance() {
        if (instance == null) {
            instance = new TestOptions();
        }
        return instance;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public void setTestName(String testName) {
        this.testName = testName;
    }

    /**
     * Sets the output path; the debug directory goes back to its default under it.
     */
    public void setTestPath(String testPath) {
        this.testPath = testPath;
        // The custom debug directory is dropped, so one set for an earlier path is not reused.
        this.debugDir = null;
    }

    public void setDebugDir(String debugDir) {
        this.debugDir = debugDir;
    }

    /**
     * @return the directory set by setDebugDir since the last setTestPath, else testPath/debug
     */
    public String getDebugDir() {
        if (debugDir != null) {
            return debugDir;
        }
        // Example: testPath "out" gives "out/debug" with the platform separator.
        return Calc.fullfile(testPath, "debug");
    }

    /**
     * Creates the output directory and the debug directory.
     */
    public void testInit() {
        FileTools.createDir(testPath);
        FileTools.createDir(getDebugDir());
    }

    /**
     * Sets the log level of a new conversion and closes the log file of an earlier one.
     */
    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
        LoggerContext context = LoggerContext.getContext(false);
        LoggerConfig loggerConfig = getLoggerConfig(context);
        // The appender is detached from the logger before it is stopped, so no event reaches a
        // stopped appender.
        loggerConfig.removeAppender(FILE_APPENDER);
        // The logger returns to INFO, so without a log file the level matches a fresh start.
        loggerConfig.setLevel(Level.INFO);
        Configuration config = context.getConfiguration();
        if (config instanceof AbstractConfiguration) {
            Appender file = config.getAppender(FILE_APPENDER);
            ((AbstractConfiguration) config).removeAppender(FILE_APPENDER);
            if (file != null) {
                // Stopping the appender closes the earlier log file.
                file.stop();
            }
        }
        context.updateLoggers();
    }

    /**
     * @return true when no log level is set or it is "off" (in any case)
     */
    public boolean isLogLevelOFF() {
        // A log level that was never set counts as off.
        return logLevel == null || logLevel.equalsIgnoreCase("off");
    }

    /**
     * Adds the log file testPath/testName.log at the log level set by setLogLevel (an unknown
     * level name means DEBUG); the console stays at INFO.
     */
    public void enableLogFile() {
        // This reruns setLogLevel with the current level only to drop any earlier file, so calling
        // this twice still leaves one log file.
        setLogLevel(logLevel);
        LoggerContext context = LoggerContext.getContext(false);
        Configuration config = context.getConfiguration();
        LoggerConfig loggerConfig = getLoggerConfig(context);
        // Both null and an unknown name give DEBUG.
        Level fileLevel = Level.toLevel(logLevel, Level.DEBUG);

        FileAppender file = FileAppender.newBuilder()
                .setName(FILE_APPENDER)
                .withFileName(Calc.fullfile(testPath, testName + ".log"))
                .withAppend(false)
                .setLayout(PatternLayout.newBuilder().withPattern(PATTERN).withConfiguration(config).build())
                .setConfiguration(config)
                .build();
        // The appender is started before it is attached, so the first events are written.
        file.start();
        config.addAppender(file);
        loggerConfig.addAppender(file, fileLevel, null);
        // The logger passes the lower of the file level and INFO. Example: file level TRACE gives
        // logger TRACE while the console still filters at INFO. File level ERROR gives logger
        // INFO, and the file keeps only ERROR and above.
        loggerConfig.setLevel(fileLevel.isLessSpecificThan(Level.INFO) ? fileLevel : Level.INFO);
        context.updateLoggers();
    }

    /**
     * Fails the run when cond is false: logs msg as an error and throws a RuntimeException with it.
     */
    public void assertion(boolean cond, String msg) {
        if (!cond) {
            logger.error(msg);
            // The message is logged before the throw, so it reaches both the console and the log
            // file.
            throw new RuntimeException(msg);
        }
    }

    /**
     * Returns the configuration of the program's logger, first adding it (level INFO, not
     * additive) with its console appender when the current Log4j configuration lacks it.
     */
    private static LoggerConfig getLoggerConfig(LoggerContext context) {
        Configuration config = context.getConfiguration();
        LoggerConfig loggerConfig = config.getLoggers().get(LOGGER_NAME);
        if (loggerConfig != null) {
            return loggerConfig;
        }
        ConsoleAppender console = ConsoleAppender.newBuilder()
                .setName(CONSOLE_APPENDER)
                .setTarget(ConsoleAppender.Target.SYSTEM_OUT)
                .setFollow(true)
                .setLayout(PatternLayout.newBuilder().withPattern(PATTERN).withConfiguration(config).build())
                .setConfiguration(config)
                .build();
        console.start();
        config.addAppender(console);
        loggerConfig = LoggerConfig.newBuilder()
                .withLoggerName(LOGGER_NAME)
                .withLevel(Level.INFO)
                .withAdditivity(false)
                .withConfig(config)
                .build();
        loggerConfig.addAppender(console, Level.INFO, null);
        config.addLogger(LOGGER_NAME, loggerConfig);
        // Loggers already handed out pick up the new configuration only after updateLoggers.
        context.updateLoggers();
        return loggerConfig;
    }
}
