/*
 * Enum with no constants, so it has no usable values.
 */
package cn.edu.valtarix.tsmart.core.cfa.model.types;

public enum MachineModel {

;
}
