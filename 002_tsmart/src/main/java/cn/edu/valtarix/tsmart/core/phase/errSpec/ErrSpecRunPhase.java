/*
 * Finds, for each callee, the comparisons its callers make on a tracked value and records the
 * branch condition that leads into error handling. runPhase reads the CFA and the callee-to-caller
 * map from the global singletons. findPattern scans every caller node for a compare, either direct
 * or after a store and load, and findErrorHandlingBlock walks each assume edge of that compare,
 * using findErrorHandlingType to classify edges and getFormatForErrSpec to phrase the condition.
 * Exit or log handling goes into ErrSpecSet and a plain return into MaybeErrSpecSet; both are
 * published to ErrSpecGlobalInfo and appended to text files under ./output.
 */
package cn.edu.valtarix.tsmart.core.phase.errSpec;

import cn.edu.valtarix.sse.common.ShutdownManager;
import cn.edu.valtarix.sse.common.ShutdownNotifier;
import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.sse.common.log.LogManager;
import cn.edu.valtarix.tsmart.core.cfa.llvm.CallInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.CmpInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.GetElementPtrConstantExpr;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Instruction;
import cn.edu.valtarix.tsmart.core.cfa.llvm.LoadInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.ReturnInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.StoreInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Value;
import cn.edu.valtarix.tsmart.core.cfa.model.AssumeCondition;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

public class ErrSpecRunPhase extends CPAPhase {
    /**
     * Callee name to a list of formats such as "eq 1"; recreated by each runPhase call, so it and
     * MaybeErrSpecSet are null until the first run, and only findErrorHandlingBlock adds to them.
     */
    private Multimap<String, ArrayList<String>> ErrSpecSet;
    private Multimap<String, ArrayList<String>> MaybeErrSpecSet;

    public ErrSpecRunPhase(
            String pID,
            Configuration pConfig,
            LogManager pLogger,
            ShutdownManager pShutdownManager,
            ShutdownNotifier pShutdownNotifier)
            throws InvalidConfigurationException {
        super(pID, pConfig, pLogger, pShutdownManager, pShutdownNotifier);
    }

    public Multimap<String, ArrayList<String>> getErrSpecSet(){
        return ErrSpecSet;
    }

    public Multimap<String, ArrayList<String>> getMaybeErrSpecSet(){
        return MaybeErrSpecSet;
    }

    /**
     * Returns null when the edge's condition is not a BranchAssumeCondition; otherwise it casts
     * the edge to AssumeEdge and the branch expression to CmpInst, so callers must pass an assume
     * edge built from a compare.
     */
    public String getFormatForErrSpec(CFAEdge assumeEdge){
        AssumeCondition condition = ((AssumeEdge) assumeEdge).getCondition();

        String finalFormat = null;

        /*
        将AssumeCondition转换为《FORMAT》类型的字符串[predicateType  compare_value]
        eg: if(a == 1)的error specification描述为 eq 1;
            if(a != 1)的error specification描述为 ne 1;
            if(a == -1)的error specification描述为 eq -1;
            if(a > 10)的error specification描述为 ugt 10;
            if(a < 10)的error specification描述为 ult 10;
         */


        if (condition instanceof AssumeCondition.BranchAssumeCondition) {
            boolean truth = ((AssumeCondition.BranchAssumeCondition) condition).getTruthAssumption();
            CmpInst cmpInst = (CmpInst) ((AssumeCondition.BranchAssumeCondition) condition).getExpression();
            String predicate = null;
            predicate = cmpInst.getPredicate().toString();
            // The second compare operand becomes the value; text holding "%" or "*" is rejected
            // with null, so only operands printed without those marks, such as a literal 1 or -1,
            // form a format.
            String value = cmpInst.getOperands().get(1).toString();
            if (value.contains("%") || value.contains("*")) {
                return null;
            }
            // On the false branch the predicate is swapped for its negation so the format
            // describes the path actually taken: for icmp ult x, 10 the false edge yields "uge
            // 10". Predicates outside the ten listed keep their text unchanged.
            if (!truth) {
                switch (predicate) {
                    case "eq": predicate = "ne"; break;
                    case "ne": predicate = "eq"; break;
                    case "ugt": predicate = "ule"; break;
                    case "ult": predicate = "uge"; break;
                    case "uge": predicate = "ult"; break;
                    case "ule": predicate = "ugt"; break;
                    case "sgt": predicate = "sle"; break;
                    case "slt": predicate = "sge"; break;
                    case "sge": predicate = "slt"; break;
                    case "sle": predicate = "sgt"; break;
                }
            }
            finalFormat = predicate + " " + value;
        }


        return finalFormat;
    }

    /**
     * True only for a node with exactly two leaving edges where either neither edge is an
     * instruction edge and one of them is a function summary edge, or the first edge carries a
     * CallInst; findErrorHandlingBlock uses this to let its walk continue through such nodes.
     */
    public boolean isFunctionCallEdge(CFANode node){
        boolean flag = false;
        if(node.getNumLeavingEdges() == 2){
            CFAEdge edge1 = node.getLeavingEdge(0);
            CFAEdge edge2 = node.getLeavingEdge(1);
            if(edge1.getEdgeType() != CFAEdgeType.INSTRUCTION_EDGE && edge2.getEdgeType() != CFAEdgeType.INSTRUCTION_EDGE){
                if(edge1.getEdgeType() == CFAEdgeType.FUNCTION_SUMMARY_EDGE || edge2.getEdgeType() == CFAEdgeType.FUNCTION_SUMMARY_EDGE){
                    flag = true;
                }
            }else{
                Instruction instru = (((InstructionEdge)edge1).getInstruction());
                if(instru instanceof CallInst){
                    flag = true;
                }
            }
        }

        return flag;
    }

    /**
     * Walks forward from the assume edge through straight-line nodes and call nodes, stopping at
     * the first other branch point or at a node already walked (a loop). Only edges taken when the condition holds are recorded. A
     * false-branch edge keeps walking past any handler it meets.
     */
    public void findErrorHandlingBlock(CFAEdge assumeEdge, String callee){

        AssumeCondition condition = ((AssumeEdge) assumeEdge).getCondition();

        if ((condition instanceof AssumeCondition.BranchAssumeCondition)) {

            CFANode checkStartNode = assumeEdge.getSuccessor();
            CFAEdge tempEdge;
            Set<CFANode> visited = new HashSet<>();

            while((checkStartNode.getNumLeavingEdges() == 1 || isFunctionCallEdge(checkStartNode)) && visited.add(checkStartNode)){  //只沿单出边或函数调用节点继续检查

                // Only the first leaving edge is classified, so at a two-edge call node the walk
                // follows edge 0 and never looks at the other edge.
                tempEdge = checkStartNode.getLeavingEdge(0);
                ErrorHandlingType type = findErrorHandlingType(tempEdge);
                // The format depends only on assumeEdge, so it is the same on every pass; a null
                // format means nothing is recorded and the walk continues past the handler, as it
                // does for a false branch.
                String errspecResult = getFormatForErrSpec(assumeEdge);
                if(type == ErrorHandlingType.EXIT || type == ErrorHandlingType.ERROR_LOG){  //defred模式
                    if(((AssumeCondition.BranchAssumeCondition) condition).getTruthAssumption() && errspecResult != null){

                        // A callee gets one empty list the first time it matches and each later
                        // match appends to that list, so a list can repeat a format: two callers
                        // both testing eq 1 give [eq 1, eq 1].
                        if(!this.ErrSpecSet.containsKey(callee)){
                            this.ErrSpecSet.put(callee, new ArrayList<String>());
                        }

                        if(this.ErrSpecSet.containsKey(callee)){
                            Collection<ArrayList<String>> collection = this.ErrSpecSet.get(callee);
                            Iterator<ArrayList<String>> it = collection.iterator();
                            while(it.hasNext()){
                                ArrayList<String> arr = it.next();
                                arr.add(errspecResult);
                                //添加一个error specification 例如：eq 1
                            }
                        }
                        // Recording ends the walk, so each assume edge adds at most one format.
                        return;
                    }
                }else if(type == ErrorHandlingType.RETURN){  //immediate模式
                    if(((AssumeCondition.BranchAssumeCondition) condition).getTruthAssumption() && errspecResult != null){

                        if(!this.MaybeErrSpecSet.containsKey(callee)){
                            this.MaybeErrSpecSet.put(callee, new ArrayList<String>());
                        }

                        if(this.MaybeErrSpecSet.containsKey(callee)){
                            Collection<ArrayList<String>> collection = this.MaybeErrSpecSet.get(callee);
                            Iterator<ArrayList<String>> it = collection.iterator();
                            while(it.hasNext()){
                                ArrayList<String> arr = it.next();
                                arr.add(errspecResult);
                                //添加一个error specification 例如：eq 1
                            }
                        }

                        return;
                    }
                }
                // Any other edge, including a call not judged to be error handling, just advances
                // the walk along edge 0.
                checkStartNode = tempEdge.getSuccessor();  //正常模式，检测下一个edge即可
            }
        }
    }

    /**
     * Matches by plain substring on an already uppercased string, so a short keyword such as "NO"
     * or "UN" also matches inside longer words; every caller passes toUpperCase() output.
     */
    public boolean isContainKeyWord(String s){
        return s.contains("ERR") || s.contains("FAIL") || s.contains("ASSERT") || s.contains("ABORT") ||
                 s.contains("FATAL") || s.contains("DISTORY") || s.contains("PROBLEM") || s.contains("MISS") || s.contains("INVALID")
                || s.contains("UNABLE") || s.contains("NOT") || s.contains("NO") || s.contains("UN")|| s.contains("BAD") || s.contains("ISSUE")|| s.contains("OUT OF")
                || s.contains("CAN'T") || s.contains("COULDN'T") || s.contains("ILLEGAL") || s.contains("BUG") || s.contains("SHIT") || s.contains("FUCK");
    }

    /**
     * Classifies one edge: a call whose function name, or a string behind its first operand,
     * contains an error keyword counts as handling; a ReturnInst counts as RETURN; anything else,
     * including a call with no known called function, is NOT_EH_BLOCK.
     */
    public ErrorHandlingType findErrorHandlingType(CFAEdge edge){

        CallInst callInst = null;
        ReturnInst returnInst = null;

        /*
        判断edge是否为Instrucion或者FunctionSummary
        */

        if(edge.getEdgeType() == CFAEdgeType.FUNCTION_SUMMARY_EDGE){
            callInst = ((FunctionSummaryEdge)edge).getExpression();
        }else if(edge.getEdgeType() == CFAEdgeType.INSTRUCTION_EDGE){
            Instruction instru = ((InstructionEdge)edge).getInstruction();
            if(instru instanceof CallInst){
                callInst = (CallInst)instru;
            }
            if(instru instanceof ReturnInst){
                returnInst = (ReturnInst)instru;
            }
        }

        /*
        分析Instruction的函数调用部分，即callInst
         */

        if(callInst != null) {
            String funcName = null;
            if(callInst.getCalledFunction() != null){
                funcName = callInst.getCalledFunction().getName();
            }



            if(funcName != null){

                //函数名关键词匹配
                if (isContainKeyWord(funcName.toUpperCase())) {
                    return ErrorHandlingType.EXIT;  //defred模式
                }

                if (isContainKeyWord(funcName.toUpperCase())){
                    return ErrorHandlingType.ERROR_LOG;
                }

                //利用CallInst的算子，找对应的Value.name, 然后去StringGetValueMap寻找对应的字符串，进行String Pattern匹配。
                if(callInst.getOperand(0) instanceof GetElementPtrConstantExpr){
                    GetElementPtrConstantExpr expr = (GetElementPtrConstantExpr)callInst.getOperand(0);
                    List<Value> list = expr.getOperands();
                    Value v;
                    String paraName;
                    for(int i = 0; i<list.size(); i++){
                        v = list.get(i);
                        paraName = v.getName();
                        if(!paraName.equals("")){
                            Multimap<String, String> mul = ErrSpecGlobalInfo.getInstance().getStringGetValueMap();
                            if(mul.containsKey("@" + paraName)){
                                Collection<String> col = mul.get("@" + paraName);
                                Iterator<String> it = col.iterator();
                                while(it.hasNext()){
                                    String nextS = it.next();
                                    if (isContainKeyWord(nextS.toUpperCase())){
                                        return ErrorHandlingType.ERROR_LOG;
                                    }
                                }
                            }
                        }
                    }
                }
            }



        }
        // Calls that match no keyword fall through here with returnInst null and end as
        // NOT_EH_BLOCK.
        if(returnInst != null){
            return ErrorHandlingType.RETURN;  //immediate模式
        }

        return ErrorHandlingType.NOT_EH_BLOCK;
    }

    /**
     * For each callee and each of its caller maps, takes a caller name, scans every leaving edge
     * of every node of that caller's function in the CFA, and hands each assume edge after a
     * matching compare to findErrorHandlingBlock.
     */
    public void findPattern(Cfa cfa, Multimap<String, Multimap<String,String>> calleeGetCallerMap){
        Iterator<String> it = calleeGetCallerMap.keySet().iterator();

        //迭代Callee
        while(it.hasNext()) {
            String callee = it.next();
            Collection<Multimap<String,String>> collection = calleeGetCallerMap.get(callee);
            Iterator<Multimap<String,String>> itMultimap = collection.iterator();

            //迭代Caller
            while(itMultimap.hasNext()) {

                Multimap<String,String> mul = itMultimap.next();
                String caller = null;

                // The caller is the last key this loop visits, so with several keys only the last
                // caller is scanned, and an empty inner map leaves caller null.
                Iterator<String> itCaller = mul.keySet().iterator();
                while(itCaller.hasNext()){
                    caller = itCaller.next();
                }
                SortedSet<CFANode> callerCfaNodes = cfa.getFunctionNodes(caller);

                //迭代node, 找comparison semantic
                for (CFANode node : callerCfaNodes) {

                    //迭代leaving-edge
                    for(int i = 0; i < node.getNumLeavingEdges(); i++){

                        CFAEdge edge = node.getLeavingEdge(i);

                        String variable = null;
                        CFAEdge edgeCmp = null;

                        if(edge.getEdgeType() == CFAEdgeType.INSTRUCTION_EDGE){
                            Instruction instru = (((InstructionEdge)edge).getInstruction());

                            // A compare matches directly; the tracked variable is the name of its
                            // first operand.
                            if(instru instanceof CmpInst){
                                variable = instru.getOperand(0).getName();
                                edgeCmp = edge;
                            }else if(instru instanceof StoreInst){
                                //检查node的接下两条节点是否为LOAD和COMPARE指令
                                CFANode successorNode0  = edge.getSuccessor();
                                // A store counts only when the next two nodes each have one
                                // instruction edge, a load and then a compare; the variable is
                                // then the store's first operand, the value being saved, and the
                                // compare edge is the one two steps on.
                                if(successorNode0.getNumLeavingEdges() == 1 && successorNode0.getLeavingEdge(0).getEdgeType() == CFAEdgeType.INSTRUCTION_EDGE){
                                    Instruction successorInstru0 = (((InstructionEdge)successorNode0.getLeavingEdge(0)).getInstruction());
                                    if(successorInstru0 instanceof LoadInst){

                                        CFANode successorNode1 = successorNode0.getLeavingEdge(0).getSuccessor();
                                        if(successorNode1.getNumLeavingEdges() == 1 && successorNode1.getLeavingEdge(0).getEdgeType() == CFAEdgeType.INSTRUCTION_EDGE){
                                            Instruction successorInstru1 = (((InstructionEdge)successorNode1.getLeavingEdge(0)).getInstruction());
                                            if(successorInstru1 instanceof CmpInst){
                                                variable = instru.getOperand(0).getName();
                                                edgeCmp = successorNode1.getLeavingEdge(0);
                                            }
                                        }

                                    }
                                }
                            }
                        }

                        //检查caller中的变量是否被comparison过
                        if((mul != null)&&(mul.get(caller).contains(variable))){

                            // Only variables listed for this caller in mul get here; every assume
                            // edge leaving the compare's successor is walked, true and false
                            // alike, and findErrorHandlingBlock decides which side records a
                            // format.
                            CFANode nodeCmp = edgeCmp.getSuccessor();
                            //assume edge
                            for(int count = 0; count < nodeCmp.getNumLeavingEdges(); count++){
                                //找到assume edge
                                if(nodeCmp.getLeavingEdge(count).getEdgeType() == CFAEdgeType.ASSUME_EDGE){
                                    //找error_handling block并记录error specification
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
     * Appends to the file rather than replacing it, so repeated runs accumulate lines; err picks
     * ErrSpecSet, otherwise MaybeErrSpecSet is written.
     */
    public void WriteMultimapResultIntoTxt(File Errfile, boolean err) throws IOException {

        FileOutputStream out = new FileOutputStream(Errfile, true);
        PrintStream p = new PrintStream(out);
        Multimap<String, ArrayList<String>> temp;

        if(err){
            temp = this.ErrSpecSet;
        }
        else{
            temp = this.MaybeErrSpecSet;
        }

        // Each list prints on one line after its key, e.g. callee foo holding [eq 1, ne 0] writes
        // "foo,eq 1,ne 0"; each callee holds a single list here, so it appears once.
        Iterator<String> it = temp.keys().iterator();
        while(it.hasNext()){
            String tempKey = it.next();
            p.print(tempKey);

            Collection<ArrayList<String>> collection = temp.get(tempKey);
            Iterator<ArrayList<String>> cIt = collection.iterator();

            while(cIt.hasNext()){

                ArrayList<String> arr = cIt.next();
                Iterator<String> sIt = arr.iterator();

                while(sIt.hasNext()){
                    String value = sIt.next();
                    p.print("," + value);
                }
                p.println();
            }
        }
        out.close();  // 关闭数据流
        p.close();  // 关闭打印流
    }

    /**
     * Creates ./output under the working directory and both files when they are absent, then
     * appends the error set and the maybe set to their own files.
     */
    public void storeResult(Multimap<String, ArrayList<String>> ErrSpecSet, Multimap<String, ArrayList<String>> MaybeErrSpecSet) throws IOException{

        File dir = new File("./output");  // 输出目录位于当前工作目录下
        if (!dir.exists())
        {
            dir.mkdir();
        }

        File Errfile = new File("./output/ErrSpecSet.txt");
        if (!Errfile.exists())
        {
            Errfile.createNewFile();
        }

        File MaybeErrfile = new File("./output/MaybeErrSpecSet.txt");
        if(!MaybeErrfile.exists()){
            MaybeErrfile.createNewFile();   // 创建新文件
        }

        WriteMultimapResultIntoTxt(Errfile, true);
        WriteMultimapResultIntoTxt(MaybeErrfile, false);
    }


    /**
     * This phase needs no setup or teardown, so both hooks just report success.
     */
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

        // Fresh maps on each run keep results from one run out of the next within this object.
        this.ErrSpecSet = HashMultimap.create();
        this.MaybeErrSpecSet = HashMultimap.create();

        // The CFA and the callee-to-caller map come from shared singletons that earlier work must
        // already have filled.
        CFAInfo cfaInfo = GlobalInfo.getInstance().getCFAInfo().get();
        Cfa cfa = cfaInfo.getCFA();
        ErrSpecGlobalInfo errSpecInfo = ErrSpecGlobalInfo.getInstance();
        this.findPattern(cfa , errSpecInfo.getCalleeGetCallerMap());

        // Results are published to ErrSpecGlobalInfo before the files are written, so they stay
        // available even if writing throws an IOException.
        errSpecInfo.setErrSpecSet(this.ErrSpecSet);
        errSpecInfo.setMaybeErrSpecSet(this.MaybeErrSpecSet);

        this.storeResult(this.ErrSpecSet,this.MaybeErrSpecSet);              //结果保存在"./output/ErrSpecSet.txt"和"./output/MaybeErrSpecSet.txt"中

        return CPAPhaseStatus.SUCCESS;
    }

}
