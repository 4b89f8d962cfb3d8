package cn.edu.valtarix.tsmart.cpa.memory.graphs;

import java.util.Collections;

public class PrioriKnowledge {
    public static MemoryFrame getGlobalFrame(){
        // TODO: implement global query of memory value.
        Collections.emptyList();
        return null;
    }
}
