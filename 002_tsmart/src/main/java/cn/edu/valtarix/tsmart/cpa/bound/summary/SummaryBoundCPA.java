/*
 * Assembles a program analysis that counts visits to nodes lying in loops larger than a configured
 * size. The injected loopSize goes both to the transfer relation, which drops paths that revisit
 * such a node too often, and to the initial-state check. One domain instance backs both the
 * join-based merge and the stop operator. Precision is a singleton that the static adjustment
 * leaves unchanged.
 */
package cn.edu.valtarix.tsmart.cpa.bound.summary;

import cn.edu.valtarix.sse.common.configuration.Configuration;
import cn.edu.valtarix.sse.common.configuration.InvalidConfigurationException;
import cn.edu.valtarix.sse.common.configuration.Option;
import cn.edu.valtarix.sse.common.configuration.Options;
import cn.edu.valtarix.tsmart.core.cfa.model.CFANode;
import cn.edu.valtarix.tsmart.core.cfa.model.util.CFAUtils;
import cn.edu.valtarix.tsmart.core.defaults.AutomaticCPAFactory;
import cn.edu.valtarix.tsmart.core.defaults.MergeJoinOperator;
import cn.edu.valtarix.tsmart.core.defaults.SingletonPrecision;
import cn.edu.valtarix.tsmart.core.defaults.StateSpacePartition;
import cn.edu.valtarix.tsmart.core.defaults.StaticPrecisionAdjustment;
import cn.edu.valtarix.tsmart.core.defaults.StopSepOperator;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractDomain;
import cn.edu.valtarix.tsmart.core.interfaces.AbstractState;
import cn.edu.valtarix.tsmart.core.interfaces.CPAFactory;
import cn.edu.valtarix.tsmart.core.interfaces.ConfigurableProgramAnalysis;
import cn.edu.valtarix.tsmart.core.interfaces.MergeOperator;
import cn.edu.valtarix.tsmart.core.interfaces.Precision;
import cn.edu.valtarix.tsmart.core.interfaces.PrecisionAdjustment;
import cn.edu.valtarix.tsmart.core.interfaces.StopOperator;
import cn.edu.valtarix.tsmart.core.interfaces.TransferRelation;

import com.google.common.collect.Maps;

import java.util.Map;

@Options(prefix="cpa.bound.summary")
public class SummaryBoundCPA implements ConfigurableProgramAnalysis {

  private final TransferRelation transferRelation;
  private final MergeJoinOperator mergeJoinOperator;
  private final StopSepOperator stopSepOperator;

  /**
   * Injected as cpa.bound.summary.loopSize. It is read in the constructor and in getInitialState.
   */
  @Option(description="Loop size limit for summary bound")
  private int loopSize = 1000;
  private final SummaryBoundDomain domain;

  public static CPAFactory factory() {
    return AutomaticCPAFactory.forType(SummaryBoundCPA.class);
  }

  public SummaryBoundCPA(Configuration configuration) throws InvalidConfigurationException{
    // Injection must come first, or the transfer relation below would be built with the default
    // 1000 whatever the configuration says.
    configuration.inject(this);
    transferRelation = new SummaryBoundTransferRelation(loopSize);
    domain = new SummaryBoundDomain();
    // The merge joins two states through the domain, while the stop operator compares a new state
    // against each reached state separately.
    mergeJoinOperator = new MergeJoinOperator(domain);
    stopSepOperator = new StopSepOperator(domain);
  }

  @Override
  public AbstractDomain getAbstractDomain() {
    return domain;
  }

  @Override
  public TransferRelation getTransferRelation() {
    return transferRelation;
  }

  @Override
  public MergeOperator getMergeOperator() {
    return mergeJoinOperator;
  }

  @Override
  public StopOperator getStopOperator() {
    return stopSepOperator;
  }

  @Override
  public PrecisionAdjustment getPrecisionAdjustment() {
    return StaticPrecisionAdjustment.getInstance();
  }

  @Override
  public AbstractState getInitialState(CFANode pNode, boolean withGlobals, StateSpacePartition pPartition) {
    // A linked map keeps insertion order, which the DOT label of the initial state then follows.
    Map<CFANode, Integer> nodeCountMap = Maps.newLinkedHashMap();
    // The start node counts as its first visit when it lies in a loop larger than loopSize, so its
    // next visit through the transfer relation reaches 2. Otherwise the map starts empty.
    if (CFAUtils.isNodeInLoopSizeGreaterThan(pNode, loopSize)) {
      nodeCountMap.put(pNode, 1);
    }
    return new SummaryBoundState(nodeCountMap);
  }

  @Override
  public Precision getInitialPrecision(CFANode pNode, StateSpacePartition pPartition) {
    return SingletonPrecision.getInstance();
  }
}
