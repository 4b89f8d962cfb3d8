/*
 * Bundles a program's control flow automaton once it is built: the main entry node, declared and
 * defined functions, every node grouped by function name, and edges for global variable
 * declarations. The constructor derives name sets and a sorted node set from these inputs. It then
 * scans the leaving edges of every defined function's nodes to map call and alloca instructions to
 * the edges that carry them. All fields are final except the loop structure, which starts absent
 * and is filled in later through setLoopStructure.
 */
package cn.edu.valtarix.tsmart.core.cfa.model;

import cn.edu.valtarix.tsmart.core.cfa.llvm.AllocaInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.CallInst;
import cn.edu.valtarix.tsmart.core.cfa.llvm.GlobalVariable;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Instruction;
import cn.edu.valtarix.tsmart.core.cfa.llvm.LlvmFunction;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Value;
import cn.edu.valtarix.tsmart.core.cfa.model.loop.LoopStructure;
import cn.edu.valtarix.tsmart.core.cfa.model.types.MachineModel;

import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.SortedSetMultimap;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import javax.annotation.Nullable;

/**
 * Representation for a "compiled" program.
 */
public class Cfa {

    /**
     * Auxiliary class for cfa construction.
     */
    private static class SiteMap {
        /**
         * Filled once by initSiteMap and then copied into the immutable maps of Cfa.
         */
        private final Map<CallInst, CFAEdge>  callSite  = Maps.newHashMap();
        private final Map<AllocaInst, CFAEdge> allocaSite = Maps.newHashMap();
    }

    // program control section
    private final FunctionEntryNode mainFunction;

    // definition section
    private final ImmutableSortedMap<String, LlvmFunction> declaredFunctions;
    /**
     * Keyed by function name; the entry node also gives the function's LLVM definition.
     */
    private final ImmutableSortedMap<String, FunctionEntryNode> definedFunctions;

    // function nodes
    private final ImmutableSet<String> declaredFunctionNames;
    /**
     * Taken from the entry nodes' own function names, not from the map keys.
     */
    private final ImmutableSet<String> definedFunctionNames;
    /**
     * Union of declared and defined names, where a name in both appears once: declared printf and
     * foo with defined main and foo give printf, foo and main.
     */
    private final ImmutableSet<String> allFunctionNames;
    private final ImmutableSortedSet<CFANode> allNodes;
    // never nullable
    private final SortedSetMultimap<String, CFANode> cfaNodes;

    private final ImmutableMap<CallInst, CFAEdge> callSite;
    private final ImmutableMap<AllocaInst, CFAEdge> allocaSite;

    private final ImmutableList<GlobalDeclEdge> globalDeclEdges;

    // optional data structures, absent if loopStructure was not computed
    private Optional<LoopStructure> loopStructure = Optional.absent();

    public Cfa(FunctionEntryNode mainFunction,
               List<GlobalVariable> globalVariables,
               ImmutableSortedMap<String, LlvmFunction> declaredFunctions,
               ImmutableSortedMap<String, FunctionEntryNode> definedFunctions,
               SortedSetMultimap<String, CFANode> cfaNodes) {
        this.mainFunction = mainFunction;
        // Depends only on the argument, and each edge has null endpoints, so it is attached to no
        // node.
        this.globalDeclEdges = buildGlobalDeclEdges(globalVariables);
        this.declaredFunctions = declaredFunctions;
        this.definedFunctions = definedFunctions;
        this.cfaNodes = cfaNodes;

        allNodes = ImmutableSortedSet.<CFANode>copyOf(cfaNodes.values());
        declaredFunctionNames = FluentIterable.<LlvmFunction>from(declaredFunctions.values())
                .transform(Value::getName).toSet();
        definedFunctionNames = FluentIterable.from(definedFunctions.values())
                .transform(CFANode::getFunctionName).toSet();

        allFunctionNames = ImmutableSet.copyOf(Sets.union(declaredFunctionNames,
                definedFunctionNames));

        // Must follow the assignments above, since initSiteMap reads definedFunctionNames and
        // cfaNodes.
        SiteMap siteMap = initSiteMap();

        callSite = ImmutableMap.<CallInst, CFAEdge>builder()
                .putAll(siteMap.callSite)
                .build();

        allocaSite = ImmutableMap.<AllocaInst, CFAEdge>builder()
                .putAll(siteMap.allocaSite)
                .build();
    }

    /**
     * transform global variable declarations into edges
     */
    private ImmutableList<GlobalDeclEdge> buildGlobalDeclEdges(List<GlobalVariable> globalVariables) {
        ImmutableList.Builder<GlobalDeclEdge> builder = ImmutableList.builder();

        for (GlobalVariable gv : globalVariables) {
            // The location comes from the variable's metadata and must be non-null, as the edge
            // constructor rejects null.
            builder.add(new GlobalDeclEdge(gv, FileLocation.fromMetadata(gv.getMetadata()), null, null));
        }

        return builder.build();
    }

    private SiteMap initSiteMap() {
        SiteMap map = new SiteMap();
        // Only nodes of defined functions are scanned, and only InstructionEdge edges are indexed.
        // A later edge carrying the same instruction replaces the earlier entry.
        for (String fun : definedFunctionNames) {
            for (CFANode node : cfaNodes.get(fun)) {
                for (CFAEdge edge : node.getLeavingEdges()) {
                    if (edge instanceof InstructionEdge) {
                        Instruction inst = ((InstructionEdge) edge).getInstruction();
                        if (inst instanceof CallInst) {
                            map.callSite.put((CallInst) inst, edge);
                            // A call instruction is never also checked as an alloca.
                            continue;
                        }
                        if (inst instanceof AllocaInst) {
                            map.allocaSite.put((AllocaInst) inst, edge);
                        }
                    }
                }
            }
        }
        return map;
    }

    public Collection<FunctionEntryNode> getDefinedFunctionHeads() {
        return definedFunctions.values();
    }

    public Set<String> getAllFunctionNames() {
        return Collections.unmodifiableSet(allFunctionNames);
    }

    public Set<String> getDefinedFunctionNames() {
        return Collections.unmodifiableSet(definedFunctionNames);
    }

    public Set<String> getDeclaredFunctionNames() {
        return Collections.unmodifiableSet(declaredFunctionNames);
    }

    /**
     * Returns null for names that are only declared or unknown.
     */
    public FunctionEntryNode getFunctionHead(String name) {
        return definedFunctions.get(name);
    }

    public Map<String, FunctionEntryNode> getDefinedFunctions() {
        return definedFunctions;
    }

    public LlvmFunction getFunctionDefinition(String functionName) {
        // Checks the key first, so an unknown name yields null instead of a NullPointerException
        // from dereferencing the missing entry.
        return definedFunctions.containsKey(functionName)
                ? definedFunctions.get(functionName).getFunctionDefinition() : null;
    }

    public boolean isFunctionDefined(String function) {
        return definedFunctionNames.contains(function);
    }

    /**
     * The multimap gives an empty set, not null, for a function without nodes.
     */
    public SortedSet<CFANode> getFunctionNodes(String function) {
        return cfaNodes.get(function);
    }

    /**
     * Use this method for iterating over all nodes of all functions.
     *
     * @return all CFANodes that appear in the CFA.
     */
    public Collection<CFANode> getAllNodes() {
        // A view over the values of the multimap passed to the constructor.
        return cfaNodes.values();
    }

    public FunctionEntryNode getMainFunction() {
        return mainFunction;
    }

    /**
     * If the loop structure was not computed, an absent {@link Optional} is returned.
     *
     * @return the loop structure
     */
    public Optional<LoopStructure> getLoopStructure() {
        return loopStructure;
    }

    public void setLoopStructure(LoopStructure ls) {
        // Replaces any earlier loop structure; ls must be non-null, as Optional.of rejects null.
        this.loopStructure = Optional.of(ls);
    }

    /**
     * Resolves call sites to corresponding edges in the cfa graph.
     * @param inst the query call instruction
     * @return corresponding edge in the cfa graph, null if not found
     */
    @Nullable
    public CFAEdge resolveCallSite(CallInst inst) {
        // Lookup uses the CallInst's equals and hashCode. Only calls on instruction edges of
        // defined functions are found; others give null.
        return callSite.get(inst);
    }

    @Nullable
    public CFAEdge resolveAllocaSite(AllocaInst inst) {
        // Indexed the same way as call sites, so allocas outside defined functions give null.
        return allocaSite.get(inst);
    }

    public MachineModel getMachineModel() {
        return null;
    }

    /**
     *
     * @return global variables as CFAEdges
     */
    public List<GlobalDeclEdge> getGlobalDeclEdges() {
        return globalDeclEdges;
    }
}
