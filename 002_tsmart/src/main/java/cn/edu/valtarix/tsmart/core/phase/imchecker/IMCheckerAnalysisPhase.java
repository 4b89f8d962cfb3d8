/*
 * Produces the final report of the IMChecker pipeline from the bug and good instances collected in
 * the shared ISpecGlobalInfo singleton. The prepare and finish steps do nothing, so all work
 * happens in runPhase: it first calls the statistics filter, then reads both sets, then clears the
 * shared info. The report groups bugs by bug key and lists the error and good locations for each
 * group. The text is printed to standard output and also written to IMCheckerResult.yaml in the
 * spec file's directory.
 */
package cn.edu.valtarix.tsmart.core.phase.imchecker;

import cn.edu.valtarix.sse.common.ShutdownManager;
import cn.edu.valtarix.sse.common.ShutdownNotifier;
import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.sse.common.log.LogManager;
import cn.edu.valtarix.tsmart.core.phase.framework.CPAPhase;
import cn.edu.valtarix.tsmart.core.phase.framework.CPAPhaseStatus;
import cn.edu.valtarix.tsmart.cpa.imchecker.ISpecGlobalInfo;
import cn.edu.valtarix.tsmart.cpa.imchecker.checker.IMCheckerUtil;
import cn.edu.valtarix.tsmart.cpa.imchecker.report.IMCheckerBugInstance;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Set;

public class IMCheckerAnalysisPhase extends CPAPhase {

    public IMCheckerAnalysisPhase(String pID, Configuration pConfig, LogManager pLogger,
                                  ShutdownManager pShutdownManager, ShutdownNotifier pShutdownNotifier)
            throws InvalidConfigurationException {
        super(pID, pConfig, pLogger, pShutdownManager, pShutdownNotifier);
    }

    @Override
    protected CPAPhaseStatus prevAction() throws Exception {
        return CPAPhaseStatus.SUCCESS;
    }

    @Override
    protected CPAPhaseStatus postAction() throws Exception {
        return CPAPhaseStatus.SUCCESS;
    }

    @Override
    protected CPAPhaseStatus runPhase() throws Exception {
        System.out.println("Result:");
        ISpecGlobalInfo globalInfo = ISpecGlobalInfo.getInstance();
        // The filter runs before the sets are read, so only what it leaves is reported, and reset
        // comes after output so the sets are still filled while they are formatted.
        IMCheckerUtil.filterByStatistics();
        outputResult(globalInfo.getBugs(), globalInfo.getGood());
        globalInfo.reset();
        return CPAPhaseStatus.SUCCESS;
    }

    /**
     * Bugs are grouped by bug key; a good path is reported only under the API it targets and only
     * if no bug shares its location.
     */
    private void outputResult(Set<IMCheckerBugInstance> bugs, Set<IMCheckerBugInstance> goods) {
        Set<String> errorLocationSet = Sets.newHashSet();
        Multimap<String, IMCheckerBugInstance> errorMap = HashMultimap.create();
        // Error locations are gathered in a first pass so that the good loop below can drop any
        // location that also produced a bug.
        for (IMCheckerBugInstance instance : bugs) {
            String location = instance.getLocation();
            errorLocationSet.add(location);
            String bugKey = instance.getBugKey();
            errorMap.put(bugKey, instance);
        }

        Multimap<String, String> goodMap = HashMultimap.create();
        for (IMCheckerBugInstance instance : goods) {
            // Exclude the good path which appears in the error path
            String location = instance.getLocation();
            if (errorLocationSet.contains(location)) {
                continue;
            }
            // Put the good path
            String api = instance.target;
            // Goods are keyed by target API so each bug group can list the good locations of the
            // same API.
            goodMap.put(api, location);
        }

        StringBuilder builder = new StringBuilder();
        for (String key : errorMap.keySet()) {
            Collection<IMCheckerBugInstance> instances = errorMap.get(key);
            // The API, type, spec and reason come from whichever instance the hash-based
            // collection yields first; only the location list below covers every instance in the
            // group.
            IMCheckerBugInstance instance = (IMCheckerBugInstance) instances.toArray()[0];
            builder.append("- Bug:\n");
            builder.append("    API: " + instance.target + "\n");
            builder.append("    Type: " + instance.type.getName() +"\n");

            String spec = instance.spec;
            // Everything before the first colon is dropped and the remaining colons become arrows,
            // e.g. "a:b:c" splits into "a" and "b:c" and prints as "b==>c"; a spec with no colon
            // is printed unchanged.
            if (spec.contains(":")) {
                spec = spec.split(":", 2)[1].replace(":", "==>");
            }
            builder.append("    Spec: " + spec + "\n");
            builder.append("    Reason: " + instance.bugInfo + "\n");
            builder.append("    Error: \n");
            for (IMCheckerBugInstance x : instances) {
                builder.append("      - " + x.getLocation() + "\n");
            }
            builder.append("    Good: \n");
            // A multimap returns an empty collection for an API with no goods, so the "Good:"
            // header is then written with no entries.
            Collection<String> goodLocations = goodMap.get(instance.target);
            for (String l : goodLocations) {
                builder.append("      - " + l + "\n");
            }
            builder.append("\n");
        }
        String result = builder.toString();
        System.out.println(result);
        String specFilePath = ISpecGlobalInfo.getInstance().getSpecFilePath();
        File file = new File(specFilePath);
        // The report lands beside the spec file, e.g. a spec at "data/spec.txt" gives "<working
        // dir>/data/IMCheckerResult.yaml".
        String resultPath = file.getAbsoluteFile().getParentFile().getAbsolutePath() + File.separator + "IMCheckerResult.yaml";
        File resultFile = new File(resultPath);
        try {
            Files.deleteIfExists(resultFile.toPath());
            try (BufferedWriter writer = Files.newBufferedWriter(resultFile.toPath())) {
                writer.write(result);
                writer.flush();
            }
        } catch (IOException e) {
            // A write failure is only printed; the report already on standard output stands and
            // the phase still returns SUCCESS.
            System.out.println("Fail to output the result into IMCheckerResult.yaml");
        }
    }
}
