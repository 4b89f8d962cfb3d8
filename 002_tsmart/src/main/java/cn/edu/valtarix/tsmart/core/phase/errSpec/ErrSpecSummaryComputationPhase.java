/*
 * Builds two summaries from the program's CFA and hands them to the ErrSpecGlobalInfo singleton.
 * runPhase makes fresh maps and fills the callee-to-caller map from every call with a non-empty
 * name. It fills the string map by decoding initialized globals, then stores both maps in
 * ErrSpecGlobalInfo and in the fields read by the getters. prevAction and postAction do nothing
 * and report success.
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

public class ErrSpecSummaryComputationPhase extends CPAPhase
{
	/**
	 * Maps a global variable's text to the string spelled by its integer initializer operands;
	 * null until runPhase runs.
	 */
	private Multimap<String, String> stringGetValueMap;
	/**
	 * Maps a callee name to a list of one-caller multimaps, each mapping that caller to the names
	 * of its calls to the callee; null until runPhase runs.
	 */
	private Multimap<String, Multimap<String, String>> calleeGetCallerMap;
	
	public ErrSpecSummaryComputationPhase(String pID, Configuration pConfig, LogManager pLogger,
			ShutdownManager pShutdownManager, ShutdownNotifier pShutdownNotifier) throws InvalidConfigurationException
	{
		super(pID, pConfig, pLogger, pShutdownManager, pShutdownNotifier);
	}
	
	/**
	 * Fills the map passed in, not the field. Example: f calls malloc as %1 and %3 and g calls it
	 * as %2, so malloc's entry becomes [{f:[%1,%3]}, {g:[%2]}]. Repeated names for one caller
	 * collapse because the inner maps are HashMultimaps.
	 */
	public void getCallerCalleeRelations(Cfa cfa, Multimap<String, Multimap<String, String>> calleeGetCallerMap)
	{
		for (CFANode node : cfa.getAllNodes())
		{
			String callerName = node.getFunctionName();
			
			for (int i = 0; i < node.getNumLeavingEdges(); i++)
			{
				CFAEdge edge = node.getLeavingEdge(i);
				CallInst inst = null;
				String storeName = null;
				String calleeName = null;
				if (edge.getEdgeType() == CFAEdgeType.INSTRUCTION_EDGE)
				{
					Instruction instru = ((InstructionEdge) edge).getInstruction();
					if (instru instanceof CallInst)
					{
						inst = (CallInst) instru;
						// The store name is the call's own name; calls whose name is empty are
						// skipped below.
						storeName = inst.getName();
					}
				} else if (edge.getEdgeType() == CFAEdgeType.FUNCTION_SUMMARY_EDGE)
				{
					inst = ((FunctionSummaryEdge) edge).getExpression();
					storeName = inst.getName();
				}
				
				if (inst != null && !inst.getName().equals("") && storeName != null && !storeName.equals(""))
				{
					// Calls with no known called function leave calleeName null, so they are
					// grouped under a null key.
					if (inst.getCalledFunction() != null)
					{
						calleeName = inst.getCalledFunction().getName();
					}
					if (calleeGetCallerMap.containsKey(calleeName))
					{
						// get returns a live view, so adding to it below updates the stored entry.
						Collection<Multimap<String, String>> collection = calleeGetCallerMap.get(calleeName);
						boolean mulContainsCaller = false;
						// Each inner map holds exactly one caller: a new one is created per caller
						// and is only ever extended for that same caller.
						for (Multimap<String, String> mul : collection)
						{
							if (mul.containsKey(callerName))
							{
								mul.put(callerName, storeName);
								mulContainsCaller = true;
								break;
							}
						}
						if (!mulContainsCaller)
						{
							Multimap<String, String> temp = HashMultimap.create();
							temp.put(callerName, storeName);
							collection.add(temp);
						}
					} else
					{
						Multimap<String, String> temp = HashMultimap.create();
						temp.put(callerName, storeName);
						calleeGetCallerMap.put(calleeName, temp);
					}
				}
			}
		}
	}
	
	/**
	 * Rebuilds each initialized global's text by turning each ConstantInt operand into one char
	 * and skipping other operands; e.g. operands 72 and 105 give "Hi". A global with no
	 * initializer, no operand list or no integer operands adds nothing.
	 */
	public void getStringValueMap(Cfa cfa, Multimap<String, String> stringGetValueMap)
	{
		List<GlobalDeclEdge> globalDeclEdges = cfa.getGlobalDeclEdges();
		for (int i = 0; i < globalDeclEdges.size(); i++)
		{
			GlobalDeclEdge edge = globalDeclEdges.get(i);
			if (edge.getGlobalVariable().getInitializer() != null)
			{
				List<Value> valueList = edge.getGlobalVariable().getInitializer().getOperands();
				StringBuffer sbu = new StringBuffer();
				if (valueList != null)
				{
					for (int j = 0; j < valueList.size(); j++)
					{
						if (valueList.get(j) instanceof ConstantInt)
						{
							// Parses the constant's toString as a decimal long, so it expects a
							// bare number; the cast keeps the low 16 bits.
							sbu.append((char) Long.parseLong(valueList.get(j).toString()));
						}
					}
					String value = sbu.toString();
					String globalString = edge.getGlobalVariable().toString();
					if (!value.equals(""))
					{
						stringGetValueMap.put(globalString, value);
					}
				}
			}
		}
	}
	
	/**
	 * Both getters return the maps from the latest runPhase, or null before any run.
	 */
	public Multimap<String, String> getStringGetValueMap()
	{
		return stringGetValueMap;
	}
	
	public Multimap<String, Multimap<String, String>> getCalleeGetCallerMap()
	{
		return calleeGetCallerMap;
	}
	
	@Override
	protected CPAPhaseStatus prevAction() throws Exception
	{
		return CPAPhaseStatus.SUCCESS;
	}
	
	@Override
	protected CPAPhaseStatus postAction() throws Exception
	{
		return CPAPhaseStatus.SUCCESS;
	}
	
	@Override
	protected CPAPhaseStatus runPhase() throws Exception
	{
		// Fresh maps on every run, so a rerun replaces rather than extends the published data.
		// A list, not a hash set: an inner multimap still grows after it is stored.
		calleeGetCallerMap = ArrayListMultimap.create();
		stringGetValueMap = HashMultimap.create();
		
		// Needs CFA info set earlier; get() fails when it is absent.
		CFAInfo cfaInfo = GlobalInfo.getInstance().getCFAInfo().get();
		Cfa cfa = cfaInfo.getCFA();
		
		getCallerCalleeRelations(cfa, calleeGetCallerMap);
		getStringValueMap(cfa, stringGetValueMap);
		ErrSpecGlobalInfo errSpecInfo = ErrSpecGlobalInfo.getInstance();
		errSpecInfo.setCalleeGetCallerMap(calleeGetCallerMap);
		errSpecInfo.setStringGetValueMap(stringGetValueMap);
		
		return CPAPhaseStatus.SUCCESS;
	}
	
}
