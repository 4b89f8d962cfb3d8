/*
 * Gathers two lookup tables from the program's CFA and stores them in the ErrSpecGlobalInfo
 * singleton. The first table maps a callee name to per-caller multimaps. Each per-caller multimap
 * maps a calling function to the names its call results are stored in. The second table maps a
 * global variable's printed form to text built from the integer constants in its initializer.
 * runPhase creates both maps, fills them and hands them on, so the getters return null until it
 * has run.
 */
package cn.edu.valtarix.tsmart.core.phase.errSpec;

import cn.edu.valtarix.sse.common.ShutdownManager;
import cn.edu.valtarix.sse.common.ShutdownNotifier;
import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.sse.common.log.LogManager;
import cn.edu.valtarix.tsmart.core.cfa.llvm.CallInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.ConstantInt;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Instruction;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Value;
import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.CFAEdgeType;
import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.core.cfa.model.Cfa;
import cn.edu.valtarix.tsmart.core.cfa.model.FunctionSummaryEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.GlobalDeclEdge;
import cn.edu.valtarix.tsmart.core.cfa.model.InstructionEdge;
import cn.edu.valtarix.tsmart.core.phase.framework.CPAPhase;
import cn.edu.valtarix.tsmart.core.phase.framework.CPAPhaseStatus;
import cn.edu.valtarix.tsmart.util.globalinfo.CFAInfo;
import cn.edu.valtarix.tsmart.util.globalinfo.GlobalInfo;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.List;

public class ErrSpecBuildContextPhase extends CPAPhase {

    public ErrSpecBuildContextPhase(String pID, Configuration pConfig, LogManager pLogger, ShutdownManager pShutdownManager, ShutdownNotifier pShutdownNotifier) throws InvalidConfigurationException {
        super(pID, pConfig, pLogger, pShutdownManager, pShutdownNotifier);
    }
    private Multimap<String, String> stringGetValueMap;
    private Multimap<String, Multimap<String, String> > calleeGetCallerMap;

    /**
     * Walks every leaving edge of every node. It reads a call either from a plain instruction edge
     * holding a CallInst or from a function summary edge. Only calls with a non-empty result name
     * are recorded, so calls whose value is unused are skipped.
     */
    public void getCallerCalleeRelations(Cfa cfa, Multimap<String, Multimap<String, String> > calleeGetCallerMap) {
        for (CFANode node : cfa.getAllNodes()) {
            String callerName = node.getFunctionName();
            for (int i = 0; i < node.getNumLeavingEdges(); i++) {
                CFAEdge edge = node.getLeavingEdge(i);
                CallInst inst = null;
                String storeName = null;
                String calleeName = null;
                if (edge.getEdgeType() == CFAEdgeType.INSTRUCTION_EDGE) {
                    Instruction instru = ((InstructionEdge) edge).getInstruction();
                    if (instru instanceof CallInst) {
                        inst = (CallInst) instru;
                        storeName = inst.getName();
                    }
                } else if (edge.getEdgeType() == CFAEdgeType.FUNCTION_SUMMARY_EDGE) {
                    inst = ((FunctionSummaryEdge) edge).getExpression();
                    storeName = inst.getName();
                }
                if (inst != null && !inst.getName().equals("") && storeName != null && !storeName.equals("")) {
                    // Without a known called function, calleeName stays null and is used as the
                    // key as it is.
                    if (inst.getCalledFunction() != null) {
                        calleeName = inst.getCalledFunction().getName();
                    }

                    // For this callee, the first inner multimap that already has the caller gets
                    // the new name; otherwise a new single-entry multimap is added. Example: f
                    // calls g twice, storing %a then %b. The first call creates {f=[%a]} under g,
                    // and the second finds it and adds %b. Repeating %a adds nothing, because
                    // HashMultimap keeps each pair once.
                    if (calleeGetCallerMap.containsKey(calleeName)) {
                        Collection<Multimap<String, String>> collection = calleeGetCallerMap.get(calleeName);
                        boolean mulContainsCaller = false;
                        for (Multimap<String, String> mul : collection) {
                            if (mul.containsKey(callerName)) {
                                mul.put(callerName, storeName);
                                mulContainsCaller = true;
                                break;
                            }
                        }
                        if (! mulContainsCaller) {
                            Multimap<String, String> temp = HashMultimap.create();
                            temp.put(callerName, storeName);
                            collection.add(temp);
                        }
                    } else {
                        Multimap<String, String> temp = HashMultimap.create();
                        temp.put(callerName, storeName);
                        calleeGetCallerMap.put(calleeName, temp);
                    }
                }
            }
        }
    }

    /**
     * Only globals with an initializer whose operand list is non-null are read. Operands that are
     * not ConstantInt are skipped. Each ConstantInt becomes one char, so operands 72 and 105 give
     * "Hi". An initializer with no integer operands yields "" and adds no entry.
     */
    public void getStringValueMap(Cfa cfa, Multimap<String, String> stringGetValueMap) {
        List<GlobalDeclEdge> globalDeclEdges = cfa.getGlobalDeclEdges();
        for (int i = 0; i < globalDeclEdges.size(); i++) {
            GlobalDeclEdge edge = globalDeclEdges.get(i);
            if (edge.getGlobalVariable().getInitializer() != null) {
                List<Value> valueList = edge.getGlobalVariable().getInitializer().getOperands();
                StringBuffer sbu = new StringBuffer();
                if (valueList != null) {
                    for (int j = 0; j < valueList.size(); ++j) {
                        // parseLong throws if an operand prints as anything but a decimal, and the
                        // char cast keeps only the low 16 bits.
                        if (valueList.get(j) instanceof ConstantInt)
                            sbu.append((char) Long.parseLong(valueList.get(j).toString()));
                    }
                    String value = sbu.toString();
                    // The key is the global variable's toString form, not a bare name.
                    String globalString = edge.getGlobalVariable().toString();
                    if (!value.equals(""))
                        stringGetValueMap.put(globalString, value);
                }
            }
        }
    }
    /**
     * Both getters return the maps built by the latest runPhase, or null before the first run.
     */
    public Multimap<String, String> getStringGetValueMap() {
        return stringGetValueMap;
    }

    public Multimap<String, Multimap<String, String> > getCalleeGetCallerMap() {
        return calleeGetCallerMap;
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
        // Fresh maps on every run, so repeated runs do not accumulate earlier results.
        // A list, not a hash set: an inner multimap still grows after it is stored.
        calleeGetCallerMap = ArrayListMultimap.create();
        stringGetValueMap = HashMultimap.create();

        // Reads the CFA from the GlobalInfo singleton, so the CFA info must already be set there
        // when this phase runs.
        CFAInfo cfaInfo = GlobalInfo.getInstance().getCFAInfo().get();
        Cfa cfa = cfaInfo.getCFA();


        getCallerCalleeRelations(cfa, calleeGetCallerMap);
        getStringValueMap(cfa, stringGetValueMap);


        ErrSpecGlobalInfo errSpecInfo = ErrSpecGlobalInfo.getInstance();
        // The maps are stored here for other code to read through ErrSpecGlobalInfo.
        errSpecInfo.setCalleeGetCallerMap(calleeGetCallerMap);
        errSpecInfo.setStringGetValueMap(stringGetValueMap);

        return CPAPhaseStatus.SUCCESS;
    }
}
