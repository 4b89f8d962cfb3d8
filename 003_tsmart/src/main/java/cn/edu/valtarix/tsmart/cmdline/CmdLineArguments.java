package cn.edu.valtarix.tsmart.cmdline;

import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.configuration.ConfigurationBuilder;
import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.tsmart.util.config.GlobalRelativeLocator;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

import javax.annotation.Nullable;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

/**
 * Command-line parsing and the mapping of parsed options onto the analysis configuration.
 */
public class CmdLineArguments {

  public final static ImmutableMap<String, String> EXTERN_DEFAULT_OPTIONS =
      ImmutableMap.of("log.level", java.util.logging.Level.INFO.toString());

  public static final String KEY_CONFIG_FILE = "config";
  public static final String KEY_TASK_ID = "taskId";
  public static final String KEY_OVERRIDE = "override";
  public static final String KEY_ROOT = "root";
  public static final String KEY_SPEC_FILE = "spec";

  /**
   * process options
   */
  public static Configuration processOptions(OptionSet options)
      throws IOException, InvalidConfigurationException {

    // Starts from the extern defaults, so log.level is INFO; the keys added below are all
    // different from it.
    Map<String, String> map = Maps.newHashMap();

    // put extern default options to the map
    map.putAll(EXTERN_DEFAULT_OPTIONS);

    // Relies on parseOptions having rejected option sets without a config value; otherwise valueOf
    // gives null and toString throws.
    String configFile = GlobalRelativeLocator.getInstance().resolve(options.valueOf(KEY_CONFIG_FILE).toString());

    // add nonOptions (inputFiles) to the option map
    String inputPrograms = FluentIterable
        .from(options.nonOptionArguments())
        .transform(Functions.toStringFunction())
        .transform(new Function<String, String>() {
          @Nullable
          @Override
          public String apply(@Nullable String input) {
            return cn.edu.valtarix.sse.common.io.Paths.get(input).getPath();
          }
        })
        .join(Joiner.on(','));
    // Always set, even with no input files, in which case the value is an empty string; inputs a
    // and b become "a,b" once each has passed through Paths.get(...).getPath().
    map.put("input.programs", inputPrograms);

    String jsonOverride = FluentIterable
        .from(options.valuesOf(KEY_OVERRIDE))
        .transform(Functions.toStringFunction())
        .transform(new Function<String, String>() {
          @Nullable
          @Override
          public String apply(@Nullable String input) {
            return GlobalRelativeLocator.getInstance().resolve(input);
          }
        })
        .join(Joiner.on(','));
    // Each repeated override value is resolved by the locator and joined with commas in
    // command-line order; with none, the key still maps to an empty string.
    map.put("input.override", jsonOverride);

    // A missing or empty spec leaves spec.path out of the map entirely.
    if (options.has(KEY_SPEC_FILE) && !options.valueOf(KEY_SPEC_FILE).toString().equals("")) {
      String specFile = GlobalRelativeLocator.getInstance().resolve(options.valueOf(KEY_SPEC_FILE).toString());
      map.put("spec.path", specFile);
    }



    ConfigurationBuilder builder = Configuration.builder();
    builder.loadFromFile(configFile);
    builder.setOptions(map);
    return builder.build();
  }

  public static OptionSet parseOptions(String[] args) throws IOException {
    OptionParser parser = new OptionParser();
    parser.accepts(KEY_CONFIG_FILE, "path of config file")
        .withRequiredArg()
        .ofType(String.class);
    parser.accepts(KEY_SPEC_FILE, "path of spec file")
        .withRequiredArg()
        .ofType(String.class);
    parser.accepts(KEY_TASK_ID, "task id if input is a task json")
        .withRequiredArg()
        .ofType(Integer.class);
    parser.accepts(KEY_OVERRIDE, "")
        .withRequiredArg();
    parser.accepts(KEY_ROOT, "")
        .withRequiredArg();
    parser.nonOptions().ofType(String.class).describedAs("input files");

    OptionSet options = parser.parse(args);

    // check arguments
    if (!options.has(KEY_CONFIG_FILE) || !options.hasOptions()) {
      System.err.println("Usage: ");
      parser.printHelpOn(System.err);
      throw new IllegalArgumentException("Illegal argument.");
    }
    return options;
  }
}
