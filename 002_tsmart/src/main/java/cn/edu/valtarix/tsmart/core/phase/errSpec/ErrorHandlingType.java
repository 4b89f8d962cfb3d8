/*
 * Lists the four error-handling categories a block can be assigned.
 */
package cn.edu.valtarix.tsmart.core.phase.errSpec;

public enum ErrorHandlingType
{
	EXIT, ERROR_LOG, RETURN, NOT_EH_BLOCK	
}
