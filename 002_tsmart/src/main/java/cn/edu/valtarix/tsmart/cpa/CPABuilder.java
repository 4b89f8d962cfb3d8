/*
 * Turns the configuration into a tree of CPA instances. The constructor injects option cpa.
 * buildCPA then resolves that name to a class and gets its CPAFactory through the static factory()
 * method. It hands the factory the shared configuration, logger, shutdown notifier, CFA and
 * reached-set factory, and recursively builds any children named by the class's .cpa and .cpas
 * options before creating the instance. Children are therefore created before their parent, depth
 * first, in the order the options list them.
 */
package cn.edu.valtarix.tsmart.cpa;

import cn.edu.valtarix.sse.common.ShutdownNotifier;
import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.sse.common.configuration.Option;
import cn.edu.valtarix.sse.common.configuration.Options;
import cn.edu.valtarix.sse.common.log.LogManager;
import cn.edu.valtarix.tsmart.core.cfa.model.Cfa;
import cn.edu.valtarix.tsmart.core.exceptions.CPAException;
import cn.edu.valtarix.tsmart.core.interfaces.CPAFactory;
import cn.edu.valtarix.tsmart.core.interfaces.ConfigurableProgramAnalysis;
import cn.edu.valtarix.tsmart.core.reachedset.ReachedSetFactory;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

/**
 * Builds the CPA tree from the configuration. Option cpa names the top CPA; a CPA that wraps one
 * other CPA reads it from "&lt;SimpleName&gt;.cpa", one that wraps several from
 * "&lt;SimpleName&gt;.cpas" (comma separated). A CPA is named by its class, fully or relative to
 * the package cn.edu.valtarix.tsmart (for example cpa.arg.ARGCPA), and is created through its
 * static factory().
 */
@Options
public class CPABuilder {

  /**
   * Prefix tried by findClass for names given relative to the tool's root package.
   */
  private static final String BASE_PACKAGE = "cn.edu.valtarix.tsmart.";

  /**
   * Left null when unset, in which case buildCPA fails rather than picking a default.
   */
  @Option(secure = true, name = "cpa", description = "the CPA at the top of the CPA tree")
  private String cpaName = null;

  private final Configuration config;
  private final LogManager logger;
  private final ShutdownNotifier shutdownNotifier;
  private final ReachedSetFactory reachedSetFactory;

  public CPABuilder(Configuration config, LogManager logger, ShutdownNotifier shutdownNotifier,
      ReachedSetFactory reachedSetFactory) throws InvalidConfigurationException {
    // Injection has to run first because it fills cpaName, which buildCPA reads.
    config.inject(this);
    this.config = config;
    this.logger = logger;
    this.shutdownNotifier = shutdownNotifier;
    this.reachedSetFactory = reachedSetFactory;
  }

  public ConfigurableProgramAnalysis buildCPA(Cfa cfa) throws InvalidConfigurationException, CPAException {
    if (cpaName == null) {
      throw new InvalidConfigurationException("Option cpa is not set: no CPA to build");
    }
    return buildCPA(cpaName, "cpa", cfa);
  }

  /**
   * Builds one node of the tree; optionName is the option that named this CPA and is used only in
   * error messages. Child options are keyed by the simple class name, so two CPA classes with the
   * same simple name read the same .cpa and .cpas options.
   */
  private ConfigurableProgramAnalysis buildCPA(String name, String optionName, Cfa cfa)
      throws InvalidConfigurationException, CPAException {
    Class<?> cls = findClass(name.trim(), optionName);
    if (!ConfigurableProgramAnalysis.class.isAssignableFrom(cls)) {
      throw new InvalidConfigurationException(
          "Option " + optionName + " names " + name + ", which is not a CPA");
    }
    CPAFactory factory = getFactory(cls);
    factory.setConfiguration(config).setLogger(logger).setShutdownNotifier(shutdownNotifier);
    // Every CPA in the tree receives the same CFA and reached-set factory, registered under their
    // classes.
    factory.set(cfa, Cfa.class);
    factory.set(reachedSetFactory, ReachedSetFactory.class);

    String simpleName = cls.getSimpleName();
    String child = config.getProperty(simpleName + ".cpa");
    String children = config.getProperty(simpleName + ".cpas");
    // Both options may be set; the factory then gets the single child through setChild and the
    // list through setChildren.
    if (child != null) {
      factory.setChild(buildCPA(child, simpleName + ".cpa", cfa));
    }
    if (children != null) {
      List<ConfigurableProgramAnalysis> childCpas = Lists.newArrayList();
      // Entries are trimmed and empty ones skipped, so "A,,B," yields two children, A then B, kept
      // in that order.
      for (String childName : Splitter.on(',').trimResults().omitEmptyStrings().split(children)) {
        childCpas.add(buildCPA(childName, simpleName + ".cpas", cfa));
      }
      factory.setChildren(childCpas);
    }
    // Only now, after all children exist, is this CPA itself created.
    return factory.createInstance();
  }

  private static Class<?> findClass(String name, String optionName)
      throws InvalidConfigurationException {
    // Candidates are tried in order and the first class that loads wins. For cpa.arg.ARGCPA the
    // second form, cn.edu.valtarix.tsmart.cpa.arg.ARGCPA, matches; arg.ARGCPA would match only at
    // the third form.
    for (String candidate : new String[] {name, BASE_PACKAGE + name, BASE_PACKAGE + "cpa." + name}) {
      try {
        return Class.forName(candidate);
      } catch (ClassNotFoundException e) {
        // try the next form of the name
      }
    }
    // Reached only when none of the three forms names a loadable class.
    throw new InvalidConfigurationException(
        "Option " + optionName + " is set to unknown CPA " + name);
  }

  private static CPAFactory getFactory(Class<?> cls) throws InvalidConfigurationException {
    try {
      // getMethod finds only public methods, so a non-public factory() ends in the
      // NoSuchMethodException branch.
      Method factoryMethod = cls.getMethod("factory");
      if (!Modifier.isStatic(factoryMethod.getModifiers())
          || !CPAFactory.class.isAssignableFrom(factoryMethod.getReturnType())) {
        throw new InvalidConfigurationException(cls.getSimpleName() + ".factory() is not a static CPAFactory method");
      }
      // A null receiver is allowed here because the method was checked to be static.
      return (CPAFactory) factoryMethod.invoke(null);
    } catch (NoSuchMethodException e) {
      throw new InvalidConfigurationException(cls.getSimpleName() + " has no static factory() method");
    } catch (IllegalAccessException | InvocationTargetException e) {
      // An InvocationTargetException wraps whatever factory() itself threw, and its text ends up
      // in this message.
      throw new InvalidConfigurationException("Cannot get the factory of " + cls.getSimpleName() + ": " + e);
    }
  }
}
