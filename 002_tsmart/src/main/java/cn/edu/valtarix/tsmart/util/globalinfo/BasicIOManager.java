/*
 * Holds the run's program names, an override denotation string, the output folder and the
 * secure-mode flag; names and override can be replaced later while folder and flag stay fixed. The
 * static helpers join path parts and build a configuration whose file options resolve below a
 * chosen output folder, with secure mode choosing a converter limited to safe paths.
 */
package cn.edu.valtarix.tsmart.util.globalinfo;

import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.configuration.FileOption;
import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.sse.common.configuration.converters.FileTypeConverter;
import cn.edu.valtarix.tsmart.TsmartConstants;

import java.nio.file.Paths;

/**
 * The programs of a run (comma-separated denotations) and the folder its output goes to.
 */
public class BasicIOManager {

    private String programNames;
    /**
     * Starts empty and changes only through updateOverrideProgramDenotations.
     */
    private String overrideProgramDenotations = "";
    private final String basicOutputDirectory;
    private final boolean secureMode;

    public BasicIOManager(String pProgramNames, String pBasicOutputDirectory, boolean pSecureMode) {
        programNames = pProgramNames;
        basicOutputDirectory = pBasicOutputDirectory;
        secureMode = pSecureMode;
    }

    public String getProgramNames() {
        return programNames;
    }

    public void updateProgramNames(String pProgramNames) {
        programNames = pProgramNames;
    }

    public String getOverrideProgramDenotations() {
        return overrideProgramDenotations;
    }

    public void updateOverrideProgramDenotations(String pOverrideProgramDenotations) {
        overrideProgramDenotations = pOverrideProgramDenotations;
    }

    public String getBasicOutputDirectory() {
        return basicOutputDirectory;
    }

    public boolean getSecureMode() {
        return secureMode;
    }

    /**
     * Joins with the platform separator, so concatPath("out", "cfa.dot") gives "out/cfa.dot" on
     * Unix-like systems.
     */
    public static String concatPath(String base, String sub) {
        return Paths.get(base, sub).toString();
    }

    /**
     * Gives a copy of config whose file options write below outputDirectory. In secure mode the
     * converter accepts safe paths only.
     */
    public static Configuration setupPaths(String outputDirectory, Configuration config, boolean secureMode)
            throws InvalidConfigurationException {
        // The output path is set first, because the converter built next is created from this
        // configuration and resolves file options against it.
        Configuration withOutput = Configuration.builder().copyFrom(config)
                .setOption(TsmartConstants.CONFIG_KEY_OUTPUT_PATH, outputDirectory).build();
        FileTypeConverter converter = secureMode
                ? FileTypeConverter.createWithSafePathsOnly(withOutput)
                : FileTypeConverter.create(withOutput);
        // Registers the converter on a further copy, so options read as FileOption go through it.
        return Configuration.builder().copyFrom(withOutput).addConverter(FileOption.class, converter).build();
    }
}
