package cn.edu.valtarix.tsmart.cpa.value_base.framework.plugin;

import cn.edu.valtarix.tsmart.core.util.graph.DotRecordLabelGenerator;

/**
 * SubState is part for each Abstract State
 */
public interface SubState extends DotRecordLabelGenerator{
}
