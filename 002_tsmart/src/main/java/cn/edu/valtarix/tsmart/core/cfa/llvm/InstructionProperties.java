/*
 * Groups enums shared by instructions. Predicate links each native LLVM compare predicate code to
 * the mnemonic it has in IR text.
 */
package cn.edu.valtarix.tsmart.core.cfa.llvm;

import static org.bytedeco.llvm.global.LLVM.*;

/**
 * Properties shared by instructions.
 */
public class InstructionProperties {

    /**
     * Compare predicates. toString gives LLVM's mnemonic ("eq", "slt", ...).
     */
    public enum Predicate {
        /**
         * Each constant pairs the code LLVM reports with the text printed after icmp or fcmp.
         */
        FCMP_FALSE(LLVMRealPredicateFalse, "false"),
        FCMP_OEQ(LLVMRealOEQ, "oeq"),
        FCMP_OGT(LLVMRealOGT, "ogt"),
        FCMP_OGE(LLVMRealOGE, "oge"),
        FCMP_OLT(LLVMRealOLT, "olt"),
        FCMP_OLE(LLVMRealOLE, "ole"),
        FCMP_ONE(LLVMRealONE, "one"),
        FCMP_ORD(LLVMRealORD, "ord"),
        FCMP_UNO(LLVMRealUNO, "uno"),
        FCMP_UEQ(LLVMRealUEQ, "ueq"),
        FCMP_UGT(LLVMRealUGT, "ugt"),
        FCMP_UGE(LLVMRealUGE, "uge"),
        FCMP_ULT(LLVMRealULT, "ult"),
        FCMP_ULE(LLVMRealULE, "ule"),
        FCMP_UNE(LLVMRealUNE, "une"),
        FCMP_TRUE(LLVMRealPredicateTrue, "true"),
        /**
         * The integer predicates reuse the mnemonics ugt, uge, ult and ule of the real ones, so a
         * mnemonic alone does not identify a constant.
         */
        ICMP_EQ(LLVMIntEQ, "eq"),
        ICMP_NE(LLVMIntNE, "ne"),
        ICMP_UGT(LLVMIntUGT, "ugt"),
        ICMP_UGE(LLVMIntUGE, "uge"),
        ICMP_ULT(LLVMIntULT, "ult"),
        ICMP_ULE(LLVMIntULE, "ule"),
        ICMP_SGT(LLVMIntSGT, "sgt"),
        ICMP_SGE(LLVMIntSGE, "sge"),
        ICMP_SLT(LLVMIntSLT, "slt"),
        ICMP_SLE(LLVMIntSLE, "sle");

        private final int code;
        private final String mnemonic;

        Predicate(int pCode, String pMnemonic) {
            code = pCode;
            mnemonic = pMnemonic;
        }

        /**
         * Searches all constants in order, and the ICMP name prefix keeps matches within the
         * requested family. An unknown code throws IllegalArgumentException instead of returning
         * null.
         */
        static Predicate of(int code, boolean isInt) {
            for (Predicate p : values()) {
                if (p.code == code && p.name().startsWith("ICMP") == isInt) {
                    return p;
                }
            }
            throw new IllegalArgumentException("unknown predicate " + code);
        }

        @Override
        public String toString() {
            // Used in printing, so "icmp slt" shows "slt" rather than the enum name.
            return mnemonic;
        }
    }
}
