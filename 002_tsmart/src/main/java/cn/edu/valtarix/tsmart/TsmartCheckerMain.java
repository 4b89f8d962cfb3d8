/*
 * Runs one analysis from command-line arguments. It parses them, sets the root directory, builds
 * the configuration with a file converter and sets up the IO manager, then runs TsmartCPAChecker.
 * It then writes the collected report as an XML file, named after the input program, into the
 * current phase's output directory. Global singletons (the report collector and GlobalInfo) are
 * reset first because TsmartMain may call main once per task in the same process. Every failure
 * prints a message and ends the process with status 1.
 */
package cn.edu.valtarix.tsmart;

import cn.edu.valtarix.sse.common.ShutdownManager;
import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.configuration.FileOption;
import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.sse.common.configuration.converters.FileTypeConverter;
import cn.edu.valtarix.sse.common.log.BasicLogManager;
import cn.edu.valtarix.sse.common.log.LogManager;
import cn.edu.valtarix.tsmart.cmdline.CmdLineArguments;
import cn.edu.valtarix.tsmart.core.TsmartCPAChecker;
import cn.edu.valtarix.tsmart.core.phase.util.PhaseUtil;
import cn.edu.valtarix.tsmart.report.ReportCollector;
import cn.edu.valtarix.tsmart.util.config.GlobalRelativeLocator;
import cn.edu.valtarix.tsmart.util.globalinfo.BasicIOManager;
import cn.edu.valtarix.tsmart.util.globalinfo.GlobalInfo;

import java.io.IOException;

import joptsimple.OptionSet;

public class TsmartCheckerMain
{
    public static void main(String[] args)
    {
        OptionSet options;
        try {
            options = CmdLineArguments.parseOptions(args);
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
            // The return after System.exit lets the compiler treat options as definitely assigned
            // below.
            System.exit(1);
            return;
        }

        // set root directory according to the ROOT option
        String configRoot = (String)options.valueOf(CmdLineArguments.KEY_ROOT);
        // An absent or empty root option keeps the locator's existing root. That root later
        // resolves the config, override and spec paths and fills the rootDirectory option.
        if (configRoot != null && !configRoot.equals("")) GlobalRelativeLocator.root(configRoot);
        ShutdownManager shutdownManager = ShutdownManager.create();
        try {
            // Cleared and reset before anything else, so reports and program lists from an earlier
            // call in the same process do not leak into this run.
            ReportCollector.getInstance().clear();
            GlobalInfo.reset();
            Configuration cpaConfig = validateAndBuildConfiguration(options);
            // The logger needs the built configuration, and logging is enabled on that
            // configuration only afterwards.
            LogManager logger = new BasicLogManager(cpaConfig);
            cpaConfig.enableLogging(logger);
            TsmartCPAChecker checker = new TsmartCPAChecker(cpaConfig, logger, shutdownManager);
            checker.run();
            // The IO manager read here was set up inside validateAndBuildConfiguration.
            BasicIOManager basicIOManager = GlobalInfo.getInstance().getIoManager();
            String filePath = basicIOManager.getProgramNames();
            // Splits on every slash and dot. For "src/prog.c" the parts are src, prog and c, and
            // the second-to-last part, prog, gives prog.xml.
            String s[] = filePath.split("/|\\.");
            String basicOutputDirectory = PhaseUtil.outputForCurrentPhase();
            // A slash is appended when missing, so the file name is not joined straight onto the
            // directory name.
            if(!basicOutputDirectory.endsWith("/"))
                basicOutputDirectory += "/";
            // A bare name without an extension ("prog") is taken whole.
            String outputPath = basicOutputDirectory + s[Math.max(s.length - 2, 0)] + ".xml";
            ReportCollector.getInstance().export(outputPath);
            // Streams and the logger are flushed only on success; the error paths exit directly.
            System.out.flush();
            System.err.flush();
            logger.flush();
        } catch (InvalidConfigurationException e) {
            System.err.println("Error: " + e.getMessage());
            System.exit(1);
        } catch (IOException e) {
            System.err.println("IO Exception: " + e.getMessage());
            System.exit(1);
        }catch (Exception e){
            System.err.println("Report Exception: " + e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Validate configuration and initiate IO manager.
     */
    private static Configuration validateAndBuildConfiguration(OptionSet options)
            throws IOException, InvalidConfigurationException
    {
        // Command-line options are copied first and rootDirectory is set from the locator, so the
        // file converter created next sees the resolved root.
        Configuration config = Configuration.builder().copyFrom(CmdLineArguments.processOptions(options))
                .setOption("rootDirectory", GlobalRelativeLocator.getInstance().getRootDirectory()).build();
        FileTypeConverter fileTypeConverter = FileTypeConverter.create(config);
        // A second configuration is built because the converter can only be created from an
        // already built one; only this second one carries the converter and is returned.
        Configuration configWithFileConverter = Configuration.builder()
                .copyFrom(config)
                .addConverter(FileOption.class, fileTypeConverter)
                .build();
        // Map.put replaces any converter stored earlier for FileOption, for example one from a
        // previous task run in the same process.
        Configuration.getDefaultConverters().put(FileOption.class, fileTypeConverter);
        // The input list is read from the first configuration, and the output directory comes from
        // the converter.
        GlobalInfo.getInstance().setUpIOManager(config.getProperty(TsmartConstants.CONFIG_KEY_INPUT),
                fileTypeConverter.getOutputDirectory(), false);
        return configWithFileConverter;
    }
}
