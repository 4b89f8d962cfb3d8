package cn.edu.valtarix.tsmart.report.reasonable;

/**
 * Why a report holds, as built by a trace generator from the answers it collected.
 */
public interface Reason {
}
