/*
 * Defines the command-line options and turns a parsed option set into a Configuration.
 * parseOptions checks that a config file is given. processOptions then loads that file, resolved
 * against the global root, and adds the input programs, override programs, an optional spec file
 * and a default log level as explicit options. The keys it writes are the ones TsmartCPAChecker
 * reads by injection.
 */
package cn.edu.valtarix.tsmart.cmdline;

import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.configuration.ConfigurationBuilder;
import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.sse.common.io.Paths;
import cn.edu.valtarix.tsmart.TsmartConstants;
import cn.edu.valtarix.tsmart.util.config.GlobalRelativeLocator;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;

import javax.annotation.Nullable;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

public class CmdLineArguments
{
    /**
     * Placed in the option map before the other entries, so it is set together with them after the
     * config file is loaded.
     */
    public final static ImmutableMap<String, String> EXTERN_DEFAULT_OPTIONS = ImmutableMap.of(
            "log.level", Level.INFO.toString()
    );

    public static final String KEY_CONFIG_FILE = "config";
    public static final String KEY_TASK_ID = "taskId";
    public static final String KEY_OVERRIDE = "override";

    public static final String KEY_ROOT = "root";

    public static final String KEY_SPEC_FILE = "spec";
    /**
     * Process Command Line Arguments.
     *
     * @return Configuration with options in command line.
     */
    public static Configuration processOptions(OptionSet options)
            throws IOException, InvalidConfigurationException
    {
        Map<String, String> map = Maps.newHashMap();
        map.putAll(EXTERN_DEFAULT_OPTIONS);

        // The config value is non-null here because parseOptions rejects argument lists without
        // it.
        String configFile = GlobalRelativeLocator.getInstance().resolve(
                options.valueOf(KEY_CONFIG_FILE).toString());

        // Input paths are only normalized through Paths, not resolved against the root. "a.c" and
        // "b.c" become "a.c,b.c", and no inputs give an empty string, which TsmartCPAChecker
        // rejects.
        String inputPrograms = FluentIterable.from(options.nonOptionArguments())
                .transform(Functions.toStringFunction())
                .transform(new Function<String, String>() {
                    @Nullable
                    @Override
                    public String apply(@Nullable String input) {
                        return Paths.get(input).getPath();
                    }
                })
                .join(Joiner.on(','));
        map.put(TsmartConstants.CONFIG_KEY_INPUT, inputPrograms);

        // Each repeated override value is resolved against the root and joined with commas. With
        // none given the key is still set, to an empty string.
        String overrideInput = FluentIterable.from(options.valuesOf(KEY_OVERRIDE))
                .transform(Functions.toStringFunction())
                .transform(new Function<String, String>()
                {
                    @Nullable
                    @Override
                    public String apply(@Nullable String input)
                    {
                        return GlobalRelativeLocator.getInstance().resolve(input);
                    }
                })
                .join(Joiner.on(','));
        map.put(TsmartConstants.CONFIG_KEY_OVERRIDE, overrideInput);

        //输入spec配置文件相关信息
        if(options.valueOf(KEY_SPEC_FILE) != null && !"".equals(options.valueOf(KEY_SPEC_FILE).toString()))
        {
            // Set only for a non-empty spec value, so an absent or empty option adds nothing for
            // spec.path.
            String specFile = GlobalRelativeLocator.getInstance().
                    resolve(options.valueOf(CmdLineArguments.KEY_SPEC_FILE).toString());
            map.put(TsmartConstants.CONFIG_SPEC_INPUT, specFile);
        }

        ConfigurationBuilder builder = Configuration.builder();
        // The file is loaded before the map of command-line values is applied.
        builder.loadFromFile(configFile);
        builder.setOptions(map);
        return builder.build();
    }

    /**
     * Parse command line arguments.
     */
    public static OptionSet parseOptions(String[] args) throws IOException
    {
        OptionParser parser = new OptionParser();
        parser.accepts(KEY_CONFIG_FILE, "path of config file").withRequiredArg().ofType(String.class);
        parser.accepts(KEY_SPEC_FILE,"path of spec file").withRequiredArg().ofType(String.class);
        // Declared as Integer, so a non-numeric taskId fails during parse rather than later.
        parser.accepts(KEY_TASK_ID, "task id if input is a task json").withRequiredArg().ofType(Integer.class);
        parser.accepts(KEY_OVERRIDE, "").withRequiredArg();
        parser.accepts(KEY_ROOT, "").withRequiredArg();
        // Every argument that is not an option becomes an input file.
        parser.nonOptions().ofType(String.class).describedAs("input files");

        OptionSet options = parser.parse(args);

        // Without --config, the help is printed to standard error and IllegalArgumentException is
        // thrown, which both main classes turn into exit status 1.
        if (!options.has(KEY_CONFIG_FILE) || !options.hasOptions())
        {
            System.err.println("Usage: ");
            // printHelpOn can throw IOException, which is why parseOptions declares it.
            parser.printHelpOn(System.err);
            throw new IllegalArgumentException("Illegal argument.");
        }

        return options;
    }
}
