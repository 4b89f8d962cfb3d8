package cn.edu.valtarix.tsmart.core.phase.errSpec;

import cn.edu.valtarix.sse.common.ShutdownManager;
import cn.edu.valtarix.sse.common.ShutdownNotifier;
import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.sse.common.log.LogManager;
import cn.edu.valtarix.tsmart.core.cfa.llvm.CmpInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.GetElementPtrConstantExpr;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Instruction;
import cn.edu.valtarix.tsmart.core.cfa.llvm.LoadInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.StoreInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Value;
import cn.edu.valtarix.tsmart.core.cfa.model.AssumeCondition;
import cn.edu.valtarix.tsmart.core.cfa.model.AssumeCondition.BranchAssumeCondition;
import cn.edu.valtarix.tsmart.core.cfa.model.AssumeEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdgeType;
import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.core.cfa.model.Cfa;
import cn.edu.valtarix.tsmart.core.cfa.model.FunctionSummaryEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.InstructionEdge;
import cn.edu.valtarix.tsmart.core.phase.framework.CPAPhase;
import cn.edu.valtarix.tsmart.core.phase.framework.CPAPhaseStatus;
import cn.edu.valtarix.tsmart.util.globalinfo.CFAInfo;
import cn.edu.valtarix.tsmart.util.globalinfo.GlobalInfo;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

/**
 * Mines error specifications of function return values from the checks
 * that callers make on those values.
 */
public class ErrSpecRunPhase extends CPAPhase {

  /**
   * Keyed by callee name; each callee holds one list of "predicate constant" strings whose true
   * branch leads to an exit or error-log call. Null until runPhase runs.
   */
  private Multimap<String, ArrayList<String>> ErrSpecSet;
  /**
   * Same layout, but for checks whose true branch leads to a return, which is weaker evidence of
   * an error value.
   */
  private Multimap<String, ArrayList<String>> MaybeErrSpecSet;
  
  // We have the following pattern:
  // For statements like this
  // if (nRet == -1)
  // {
  //  //do some operations
  // then we think these statements contain errors specs.
  
  public ErrSpecRunPhase(
      String pID,
      Configuration pConfig,
      LogManager pLogger,
      ShutdownManager pShutdownManager,
      ShutdownNotifier pShutdownNotifier)
          throws InvalidConfigurationException {
    super(pID, pConfig, pLogger, pShutdownManager, pShutdownNotifier);
  }
  
  public Multimap<String, ArrayList<String>> getErrSpecSet() {
    return ErrSpecSet;
  }
  
  public Multimap<String, ArrayList<String>> getMaybeErrSpecSet() {
    return MaybeErrSpecSet;
  }
  
  /**
   * Turns a branch's compare into "predicate constant" for the taken side. For example, a compare
   * eq with operand text -1 gives "eq -1" on the true edge and "ne -1" on the false edge. Returns
   * null for non-branch conditions.
   */
  public String getFormatForErrSpec(CFAEdge assumeEdge) {
    AssumeCondition condition = ((AssumeEdge) assumeEdge).getCondition();
    String finalFormat = null;
    if (condition instanceof BranchAssumeCondition) {
      BranchAssumeCondition branchAssumeCondition = (BranchAssumeCondition) condition;
      boolean truth = branchAssumeCondition.getTruthAssumption();
      CmpInst cmpInst = (CmpInst) branchAssumeCondition.getExpression();
      String predicate = null;
      predicate = cmpInst.getPredicate().toString();
      
      // Only the right-hand operand is recorded, so the spec assumes the return value sits on the
      // left of the compare.
      String value = cmpInst.getOperands().get(1).toString();
      // Operand text containing % or * yields null, so such compares never produce a spec.
      if (value.contains("%") || value.contains("*")) {
        return null;
      }
      
      // On the false edge the predicate is negated so the string always describes the condition
      // that holds on this edge.
      if (truth == false) {
        switch (predicate) {
          case "eq":
            predicate = "ne";
            break;
            
          case "ne":
            predicate = "eq";
            break;
            
          case "ugt":
            predicate = "ule";
            break;
            
          case "ult":
            predicate = "uge";
            break;
            
          case "uge":
            predicate = "ult";
            break;
            
          case "ule":
            predicate = "ugt";
            break;
            
          case "sgt":
            predicate = "sle";
            break;
            
          case "slt":
            predicate = "sge";
            break;
        
          case "sge":
            predicate = "slt";
            break;
            
          case "sle":
            predicate = "sgt";
            break;
            
          default:
            // other predicates are kept as they are
        }
      }
      finalFormat = predicate + " " + value;
    }
    return finalFormat;
  }
  
  /**
   * True for a two-way node whose first edge is a call instruction, or where either edge is a
   * function summary edge. Lets the walk step through calls as if they were straight-line.
   */
  public boolean isFunctionCallEdge(CFANode node) {
    boolean flag = false;
    if (node.getNumLeavingEdges() == 2) {
      CFAEdge edge1 = node.getLeavingEdge(0);
      CFAEdge edge2 = node.getLeavingEdge(1);
      if (edge1.getEdgeType() == CFAEdgeType.INSTRUCTION_EDGE || 
          edge2.getEdgeType() == CFAEdgeType.INSTRUCTION_EDGE) {
        Instruction instru = ((cn.edu.valtarix.tsmart.core.cfa.model
              .InstructionEdge)edge1).getInstruction();
        if (instru instanceof cn.edu.valtarix.tsmart.core.cfa.llvm.CallInst) {
          flag = true;
        }
      } else {
        if (edge1.getEdgeType() == CFAEdgeType.FUNCTION_SUMMARY_EDGE || 
            edge2.getEdgeType() == CFAEdgeType.FUNCTION_SUMMARY_EDGE) {
          flag = true;
        }
      }
    }
    return flag;
  }
  
  /**
   * Walks the straight-line chain after the assume edge, following the first leaving edge, until a
   * node branches. Only the true side of a check is recorded. The first EXIT or ERROR_LOG edge
   * files a spec in ErrSpecSet; the first RETURN edge files one in MaybeErrSpecSet. Either one
   * ends the walk.
   */
  public void findErrorHandlingBlock(CFAEdge assumeEdge, String callee) {
    AssumeCondition condition = ((AssumeEdge) assumeEdge).getCondition();
    if (condition instanceof BranchAssumeCondition) {
      boolean flag = true;
      CFAEdge tempEdge;
      CFANode checkStartNode = assumeEdge.getSuccessor();    
      while (flag) {
        if (checkStartNode.getNumLeavingEdges() == 1 || 
            isFunctionCallEdge(checkStartNode)) {    
          tempEdge = checkStartNode.getLeavingEdge(0);
                    
          ErrorHandlingType type = findErrorHandlingType(tempEdge);  
          String errspecResult = getFormatForErrSpec(assumeEdge);
          
          if ((type == ErrorHandlingType.EXIT || type == ErrorHandlingType.ERROR_LOG) 
              && ((BranchAssumeCondition) condition).getTruthAssumption()
              && errspecResult != null) {
            // The empty list is added only when the callee is absent, so each callee keeps exactly
            // one list and later specs, duplicates included, are appended to it.
            if (!ErrSpecSet.containsKey(callee)) ErrSpecSet.put(callee, new ArrayList<String>());
            if (ErrSpecSet.containsKey(callee)) {
              Collection<ArrayList<String>> collection = ErrSpecSet.get(callee);
              Iterator<ArrayList<String>> it = collection.iterator();
              while (it.hasNext()) {
                ArrayList<String> arr = it.next();
                arr.add(errspecResult);
              }
            }
            return;
          } else if (type == ErrorHandlingType.RETURN && 
              ((BranchAssumeCondition) condition).getTruthAssumption() 
              && errspecResult != null) {
            if (!MaybeErrSpecSet.containsKey(callee)) MaybeErrSpecSet.put(callee, new ArrayList<String>());
            if (MaybeErrSpecSet.containsKey(callee)) {
              Collection<ArrayList<String>> collection = MaybeErrSpecSet.get(callee);
              Iterator<ArrayList<String>> it = collection.iterator();
              while (it.hasNext()) {
                ArrayList<String> arr = it.next();
                arr.add(errspecResult);
              }
            }
            return;
          }
          checkStartNode = tempEdge.getSuccessor();
        } else flag = false;
      }
    }
  }
  
  /**
   * Plain substring match on an upper-cased string, so short entries such as NO and UN match any
   * name that merely contains them.
   */
  public boolean isContainKeyWord(String s) {
    return (s.contains("ERR") || s.contains("FAIL") || s.contains("ASSERT")
        || s.contains("ABORT") ||s.contains("FATAL") ||s.contains("DISTORY")
        ||s.contains("PROBLEM") || s.contains("MISS") || s.contains("INVALID")
        ||s.contains("UNABLE") ||s.contains("NOT") ||s.contains("NO")
        ||s.contains("UN") ||s.contains("BAD") || s.contains("ISSUE") 
        || s.contains("OUT OF") || s.contains("CAN'T") || s.contains("COULDN'T")
        || s.contains("ILLEGAL") || s.contains("BUG") || s.contains("SHIT")
        || s.contains("FUCK")
        );
  }
  
  /**
   * Classifies one edge. A call whose callee name has a keyword is EXIT. A call whose first
   * argument is a constant GEP naming a global string with a keyword is ERROR_LOG. A return
   * instruction is RETURN. Everything else, including calls with no resolvable callee, is
   * NOT_EH_BLOCK.
   */
  public ErrorHandlingType findErrorHandlingType(CFAEdge edge) {
    cn.edu.valtarix.tsmart.core.cfa.llvm.CallInst callInst = null;
    cn.edu.valtarix.tsmart.core.cfa.llvm.ReturnInst returnInst = null;
    if (edge.getEdgeType() == CFAEdgeType.FUNCTION_SUMMARY_EDGE) {
      callInst = ((FunctionSummaryEdge) edge).getExpression();
    } else if (edge.getEdgeType() == CFAEdgeType.INSTRUCTION_EDGE){
      Instruction instru = ((InstructionEdge) edge).getInstruction();
      if (instru instanceof cn.edu.valtarix.tsmart.core.cfa.llvm.CallInst) {
        callInst = (cn.edu.valtarix.tsmart.core.cfa.llvm.CallInst) instru;
      }
      if (instru instanceof cn.edu.valtarix.tsmart.core.cfa.llvm.ReturnInst) {
        returnInst = (cn.edu.valtarix.tsmart.core.cfa.llvm.ReturnInst) instru;
      }
    }
    // Case: when we should quit the programme
    if (callInst != null) {
      String funcName = null;
      if (callInst.getCalledFunction() != null) {
        funcName = callInst.getCalledFunction().getName();
      }
      if (funcName != null) {
        if (isContainKeyWord(funcName.toUpperCase())) {
          return ErrorHandlingType.EXIT;
        } else if (isContainKeyWord(funcName.toUpperCase())) {
          return ErrorHandlingType.ERROR_LOG;
        }
        // check the string constants passed to the call
        else if (callInst.getOperand(0) instanceof GetElementPtrConstantExpr) {
          GetElementPtrConstantExpr expr = (GetElementPtrConstantExpr) callInst.getOperand(0);
          List<Value> list = expr.getOperands();
          for (int i = 0; i < list.size(); i++) {
            String paraName = list.get(i).getName();
            if (!paraName.equals("")) {
              Multimap<String, String> mul = ErrSpecGlobalInfo.getInstance().getStringGetValueMap();
              // Global strings are looked up with an "@" prefix added to the operand name.
              if (mul.containsKey("@" + paraName)) {
                Collection<String> col = mul.get("@" + paraName);
                Iterator<String> it = col.iterator();
                while (it.hasNext()) {
                  if (isContainKeyWord(it.next().toUpperCase())) {
                    return ErrorHandlingType.ERROR_LOG;
                  }
                }
              }
            }
          }
        }
      }
    }
    if (returnInst != null) {
      return ErrorHandlingType.RETURN;
    }
    return ErrorHandlingType.NOT_EH_BLOCK;
  }
  
  
  /**
   * For every callee and every caller that stores its result, scans the caller's edges for a
   * compare on the result variable. It then examines each assume edge leaving the compare's
   * successor.
   */
  public void findPattern(Cfa cfa, Multimap<String, Multimap<String, String>> calleeGetCallerMap) {
    // For each caller of a callee, find the comparisons on the variable holding the
    // callee's return value and inspect the assume edges that follow them.
    
    Iterator<String> it = calleeGetCallerMap.keySet().iterator();
    while (it.hasNext()) {
      String callee = it.next();
      Collection<Multimap<String, String>> collection = calleeGetCallerMap.get(callee);
      Iterator<Multimap<String, String>> itMultimap = collection.iterator();
      while (itMultimap.hasNext()) {
        Multimap<String, String> mul = itMultimap.next();
        String caller = null;
        // Only the last key of the inner multimap is used as the caller.
        Iterator<String> itCaller = mul.keySet().iterator();
        while (itCaller.hasNext()) {
          caller = itCaller.next();
        }
        SortedSet<CFANode> callerCfaNodes = cfa.getFunctionNodes(caller);
        for (CFANode node: callerCfaNodes) {
          for (int i = 0; i < node.getNumLeavingEdges(); i++) {
            CFAEdge edge = node.getLeavingEdge(i);
            String variable = null;
            CFAEdge edgeCmp = null;
            if (edge.getEdgeType() == CFAEdgeType.INSTRUCTION_EDGE) {
              Instruction instru = ((InstructionEdge) edge).getInstruction();
              if (instru instanceof CmpInst) {
                // A direct compare is matched on its first operand's name.
                variable = instru.getOperand(0).getName();
                edgeCmp = edge;
              } else if (instru instanceof StoreInst) {
                // store, load, then compare
                CFANode successorNode0 = edge.getSuccessor();
                if (successorNode0.getNumLeavingEdges() == 1 &&
                     successorNode0.getLeavingEdge(0).getEdgeType() == CFAEdgeType.INSTRUCTION_EDGE) {
                  Instruction successorInstru0 = ((InstructionEdge)successorNode0.getLeavingEdge(0)).getInstruction();
                  if (successorInstru0 instanceof LoadInst) {
                    CFANode successorNode1 = successorNode0.getLeavingEdge(0).getSuccessor();
                    if (successorNode1.getNumLeavingEdges() == 1 &&
                        successorNode1.getLeavingEdge(0).getEdgeType() == CFAEdgeType.INSTRUCTION_EDGE) {
                      Instruction successorInstru1 = ((InstructionEdge)successorNode1.getLeavingEdge(0)).getInstruction();
                      if (successorInstru1 instanceof CmpInst) {
                        variable = instru.getOperand(0).getName();
                        edgeCmp = successorNode1.getLeavingEdge(0);
                      }
                    }
                  }
                }
              }
            }
            if (mul != null && mul.get(caller).contains(variable)) {
              CFANode nodeCmp = edgeCmp.getSuccessor();
              for (int count = 0; count < nodeCmp.getNumLeavingEdges(); count++) {
                if (nodeCmp.getLeavingEdge(count).getEdgeType() == CFAEdgeType.ASSUME_EDGE) {
                  findErrorHandlingBlock(nodeCmp.getLeavingEdge(count), callee);
                }
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * Appends rather than overwrites, so repeated runs accumulate lines in the same file. Writes one
   * line per callee list, for example "foo,eq -1,slt 0". A callee with an empty list prints just
   * its name.
   */
  public void WriteMultimapResultIntoTxt(File Errfile, boolean err) throws IOException {
    FileOutputStream out = new FileOutputStream(Errfile,true);
    PrintStream p = new PrintStream(out);
    Multimap<String, ArrayList<String>> temp;
    if (err == true) temp = ErrSpecSet;
    else temp = MaybeErrSpecSet;
    // keys() repeats a key once per value; with one list per callee, each callee is printed once.
    Iterator<String> it = temp.keys().iterator();
    while (it.hasNext()) {
      String tempKey = it.next();
      p.print(tempKey);
      Collection<ArrayList<String>> collection = temp.get(tempKey);
      Iterator<ArrayList<String>> cIt = collection.iterator();
      while (cIt.hasNext()) {
        ArrayList<String> arr = cIt.next();
        for (Iterator<String> sIt = arr.iterator(); sIt.hasNext();) {
          String value = sIt.next();
          p.print("," + value);
        }
        p.println();
      }
       
    }
    out.close();
    p.close();
  }
  
  public void storeResult(Multimap<String, ArrayList<String>> ErrSpecSet, Multimap<String, ArrayList<String>> MaybeErrSpecSet) 
      throws IOException {
    // Paths are relative to the working directory. mkdir creates only this single level.
    File dir = new File("./output");
    if (!dir.exists()) {
      dir.mkdir();
    }
    File Errfile = new File("./output/ErrSpecSet.txt");
    if (!Errfile.exists()) {
      Errfile.createNewFile();
    }
    File MaybeErrfile = new File("./output/MaybeErrSpecSet.txt");
    if (!MaybeErrfile.exists()) {
      MaybeErrfile.createNewFile();
    }
    WriteMultimapResultIntoTxt(Errfile, true);
    WriteMultimapResultIntoTxt(MaybeErrfile, false);
    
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
  protected CPAPhaseStatus runPhase() throws Exception{
    // Fresh maps on every run, so results never carry over between phase runs.
    ErrSpecSet = HashMultimap.create();
    MaybeErrSpecSet = HashMultimap.create();
    CFAInfo cfaInfo = GlobalInfo.getInstance().getCFAInfo().get();
    Cfa cfa = cfaInfo.getCFA();
    ErrSpecGlobalInfo errSpecInfo = ErrSpecGlobalInfo.getInstance();
    // The maps are filled before they are published to the global info and written out. The
    // setters therefore receive the finished sets.
    findPattern(cfa, errSpecInfo.getCalleeGetCallerMap());
    errSpecInfo.setErrSpecSet(ErrSpecSet);
    errSpecInfo.setMaybeErrSpecSet(MaybeErrSpecSet);
    storeResult(ErrSpecSet, MaybeErrSpecSet);
    return CPAPhaseStatus.SUCCESS;
  } 
}
