/*
 * Finds the loops of a CFA with the TarjanLoopFinder held in loopFinder and stores the resulting
 * loop structure on the CFA. It then attaches loop summary edges built from each loop's entry and
 * exit nodes. The summary step reads the structure back from the CFA, so it must run after
 * setLoopStructure. Parser failures from the finder are printed and rethrown as CfaPassException.
 */
package cn.edu.valtarix.tsmart.core.cfa.model.pass;

import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.core.cfa.model.Cfa;
import cn.edu.valtarix.tsmart.core.cfa.model.FileLocation;
import cn.edu.valtarix.tsmart.core.cfa.model.LoopSummaryEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.loop.Loop;
import cn.edu.valtarix.tsmart.core.cfa.model.loop.LoopFinder;
import cn.edu.valtarix.tsmart.core.cfa.model.loop.LoopStructure;
import cn.edu.valtarix.tsmart.core.cfa.model.loop.TarjanLoopFinder;
import cn.edu.valtarix.tsmart.core.cfa.model.util.CfaCreationUtil;
import cn.edu.valtarix.tsmart.core.exceptions.ParserException;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The pass to find loops.
 */
public class FindLoopsPass implements InterProcPass {

    private static FindLoopsPass INSTANCE = new FindLoopsPass();

    public static FindLoopsPass getInstance() {
        return INSTANCE;
    }

    private LoopFinder loopFinder = new TarjanLoopFinder();


    @Override
    public boolean apply(Cfa cfa)  throws CfaPassException {
        try {
            LoopStructure loopStructure = loopFinder.findLoops(cfa);
            cfa.setLoopStructure(loopStructure);
            addLoopSummaryEdge(cfa);
            // The pass reports false even after it has changed the CFA.
            return false;
        } catch (ParserException e) {
            e.printStackTrace();
            throw new CfaPassException(e);
        }
    }

    private void addLoopSummaryEdge(Cfa cfa) {
        LoopStructure loopStructure = cfa.getLoopStructure().get();
        int n = loopStructure.getCount();
        for (int i = 0; i < n; i++) {
            Loop loop = loopStructure.getAllLoops().asList().get(i);
            // One empty list is shared by every summary edge of this loop.
            List<String> changedVariable = new ArrayList<>();
            ImmutableSet<CFANode> entryNodes = loop.getEntryNodes();
            ImmutableSet<CFANode> exitNodes = loop.getExitNodes();
            Iterator<CFANode> iterator = entryNodes.iterator();
            while (iterator.hasNext()) {
                CFANode entryNode = iterator.next();
                // Each entry node gets a summary edge to itself plus one edge to each exit node,
                // so a loop with 2 entries and 3 exits gains 2 + 6 = 8 edges, each attached at
                // both ends.
                LoopSummaryEdge loopHeadEdge = new LoopSummaryEdge("", FileLocation.DUMMY, entryNode, entryNode, changedVariable, loop);
                CfaCreationUtil.attachEdge(loopHeadEdge);
                Iterator<CFANode> exitIterator = exitNodes.iterator();
                while (exitIterator.hasNext()) {
                    CFANode exitNode = exitIterator.next();
                    LoopSummaryEdge loopSummaryEdge = new LoopSummaryEdge("", FileLocation.DUMMY, entryNode, exitNode, changedVariable, loop);
                    CfaCreationUtil.attachEdge(loopSummaryEdge);
                }
            }

        }
    }
}
