/*
 * Numbers the nodes reachable from a start node by their depth-first postorder, through
 * intra-procedural successor edges. The depth-first search keeps its own node and iterator stacks
 * instead of recursing. Ids rise in the order nodes finish, so the start node, which finishes
 * last, gets the highest id. For a chain entry→a→exit, exit gets 0, a gets 1 and entry gets 2.
 */
package cn.edu.valtarix.tsmart.core.cfa.model.util.creation;

import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.core.cfa.model.FunctionEntryNode;
import cn.edu.valtarix.tsmart.core.cfa.model.util.CFAUtils;

import com.google.common.collect.Lists;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class LabelReversePostOrder {
  private static LabelReversePostOrder INSTANCE = new LabelReversePostOrder();

  public static LabelReversePostOrder getInstance() {
    return INSTANCE;
  }

  public void assignSorting(CFANode start) {
    Set<CFANode> visited = new HashSet<>();
    Deque<CFANode> nodeStack = new ArrayDeque<>();
    Deque<Iterator<CFANode>> iteratorStack = new LinkedList<>();

    // A null iterator marks a node that has been pushed but not yet entered. The two stacks always
    // have the same depth.
    nodeStack.push(start);
    iteratorStack.push(null);

    List<CFANode> visitOrder = Lists.newArrayList();

    while (!nodeStack.isEmpty()) {
      assert nodeStack.size() == iteratorStack.size();

      CFANode node = nodeStack.peek();
      Iterator<CFANode> successors = iteratorStack.peek();
      if (successors == null) {
        // A node reached again by another path is dropped without being entered a second time,
        // which ends the search on cycles.
        if (!visited.add(node)) {
          nodeStack.pop();
          iteratorStack.pop();
          continue;
        }

        successors = CFAUtils.intraSuccessorsOf(node).iterator();
        iteratorStack.pop();
        iteratorStack.push(successors);
      }

      if (successors.hasNext()) {
        CFANode successor = successors.next();
        nodeStack.push(successor);
        iteratorStack.push(null);
      } else {
        visitOrder.add(node);
        nodeStack.pop();
        iteratorStack.pop();
      }
    }

    int reversePostorderId = 0;
    // An exit node that the search cannot reach, for example in a function that never returns,
    // still gets id 0, ahead of every visited node.
    if (start instanceof FunctionEntryNode
        && !visitOrder.contains(((FunctionEntryNode) start).getExitNode())) {
      ((FunctionEntryNode) start).getExitNode().setReversePostorderId(reversePostorderId++);
    }
    for (CFANode n : visitOrder) {
      n.setReversePostorderId(reversePostorderId++);
    }
  }
}
