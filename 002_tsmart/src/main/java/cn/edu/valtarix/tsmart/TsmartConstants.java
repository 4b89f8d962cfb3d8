/*
 * Configuration keys shared by command-line processing and the checker, such as input.programs,
 * which is written by CmdLineArguments and injected into TsmartCPAChecker.
 */
package cn.edu.valtarix.tsmart;

public class TsmartConstants
{
    public static final String CONFIG_KEY_INPUT = "input.programs";
    public static final String CONFIG_KEY_OVERRIDE = "input.override";
    public static final String CONFIG_KEY_OUTPUT_PATH = "output.path";
    public static final String CONFIG_SPEC_INPUT = "spec.path";
}
