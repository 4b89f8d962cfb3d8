/*
 * Represents a branch condition on an execution path as the comparison op1 op op2, and decides
 * whether one such condition implies another. equals and hashCode use only the two operands and
 * the operator, so conditions at different indices or instructions can be equal. infer needs the
 * same class, then either the same operator with operands paired in order or swapped, or a
 * mirrored operator pair (LE/GE, GE/LE, GT/LT, LT/GT) with operands crossed. Integer constants
 * whose range holds a single value are compared with equals instead of match.
 */
package cn.edu.valtarix.tsmart.cpa.imchecker.path;

import cn.edu.valtarix.tsmart.core.cfa.llvm.Value;
import cn.edu.valtarix.tsmart.cpa.imchecker.ispec.ispecl.element.ISpecComOp;
import cn.edu.valtarix.tsmart.cpa.imchecker.value.ISpecAPValue;
import cn.edu.valtarix.tsmart.cpa.imchecker.value.ISpecConsIntValue;
import cn.edu.valtarix.tsmart.cpa.imchecker.value.ISpecValue;

public class ISpecAssumePathAction extends AbstractPathAction {
	private final ISpecValue op1;
	private final ISpecComOp op;
	private final ISpecValue op2;

	/**
	 * Lets the caller choose the action type; the five-argument constructor below always uses
	 * ASSUME.
	 */
	public ISpecAssumePathAction(Value inst, ISpecPathActionType actionType, long index, ISpecValue op1, ISpecComOp op,
			ISpecValue op2) {
		super(actionType, index, inst);
		this.op1 = op1;
		this.op = op;
		this.op2 = op2;
	}

	public ISpecAssumePathAction(Value inst, long index, ISpecValue op1, ISpecComOp op, ISpecValue op2) {
		super(ISpecPathActionType.ASSUME, index, inst);
		this.op1 = op1;
		this.op = op;
		this.op2 = op2;
	}

	public ISpecValue getOp1() {
		return op1;
	}

	public ISpecComOp getOp() {
		return op;
	}

	public ISpecValue getOp2() {
		return op2;
	}

	/**
	 *
	 * @return true if both operands are integer constants, e.g. "6<=5", or both are null access paths.
	 */
	public boolean isConstantCmp() {
		// Two integer constants count whatever their ranges are, but two access paths count only
		// when both are null.
		if (op1 instanceof ISpecConsIntValue && op2 instanceof ISpecConsIntValue) {
			return true;
		} else if (op1 instanceof ISpecAPValue && op2 instanceof ISpecAPValue) {
			if (((ISpecAPValue) op1).isNull() && ((ISpecAPValue) op2).isNull()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * index and inst are not compared, so the same comparison reached at two path positions is one
	 * equal value.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		ISpecAssumePathAction that = (ISpecAssumePathAction) o;
		// op1, op and op2 are dereferenced here, in hashCode and in toString, so all three must be
		// non-null.
		if (!op1.equals(that.op1)) {
			return false;
		}
		if (op != that.op) {
			return false;
		}
		if (!op2.equals(that.op2)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, so equal actions get equal hash
		// codes.
		int result = op1.hashCode();
		result = 31 * result + op.hashCode();
		result = 31 * result + op2.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return "ISpecAssumePathAction{" + "op1=" + op1.toString() + ", op=" + op.toString() + ", op2=" + op2.toString()
				+ '}';
	}

	/**
	 * Checks whether ${this} implies ${o}. Operands may match in order or swapped; mirrored comparisons
	 * (LE/GE, GT/LT) are matched with swapped operands. Singleton integer constants must be equal.
	 *
	 * @param o another path action
	 * @return true if ${this} implies ${o}
	 */
	@Override
	public boolean infer(ISpecPathAction o) {
		if (this == o) {
			return true;
		}
		// Only another ISpecAssumePathAction can be implied; any other action class gives false.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ISpecAssumePathAction that = (ISpecAssumePathAction) o;
		// Same operator: try the operands in order, then swapped, since x == y and y == x state
		// the same fact.
		if (this.op == that.op) {
			// first try op1==op1; op2==op2
			if (this.op1.match(that.op1)) {
				// When both right operands are singleton constants they must be equal: x < 5
				// implies x < 5, but x < 5 against x < 6 returns false.
				if (this.op2 instanceof ISpecConsIntValue && ((ISpecConsIntValue)this.op2).getRange().isSingletonRange()
						&& that.op2 instanceof ISpecConsIntValue && ((ISpecConsIntValue)that.op2).getRange().isSingletonRange()) {
					// A singleton mismatch returns at once, without going on to the swapped
					// pairing below.
					if (this.op2.equals(that.op2)) {
						return true;
					} else {
						return false;
					}
				} else {
					if (this.op2.match(that.op2)) {
						return true;
					}
				}
			}
			// then op1==op2; op2==op1
			if (this.op1.match(that.op2)) {
				// Swapped pairing: this.op2 is checked against that.op1, with the same singleton
				// rule; for example 5 == x against x == 5.
				if (this.op2 instanceof ISpecConsIntValue && ((ISpecConsIntValue)this.op2).getRange().isSingletonRange()
						&& that.op1 instanceof ISpecConsIntValue && ((ISpecConsIntValue)that.op1).getRange().isSingletonRange()) {
					if (this.op2.equals(that.op1)) {
						return true;
					} else {
						return false;
					}
				} else {
					if (this.op2.match(that.op1)) {
						return true;
					}
				}
			}
			// Neither pairing matched under the same operator.
			return false;
		} else if (this.op == ISpecComOp.LE && that.op == ISpecComOp.GE) {
			// first try op1==op2; op2==op1
			if (this.op1 instanceof ISpecConsIntValue && ((ISpecConsIntValue)this.op1).getRange().isSingletonRange()
					&& that.op2 instanceof ISpecConsIntValue && ((ISpecConsIntValue)that.op2).getRange().isSingletonRange()) {
				// Mirrored operators pair this.op1 with that.op2 and this.op2 with that.op1, so x
				// <= 5 implies 5 >= x. Singleton constants on one crossed pair must be equal, and
				// the other pair must match.
				if (this.op1.equals(that.op2)) {
					return this.op2.match(that.op1);
				} else {
					return false;
				}
			} else if (this.op2 instanceof ISpecConsIntValue && ((ISpecConsIntValue)this.op2).getRange().isSingletonRange()
					&& that.op1 instanceof ISpecConsIntValue && ((ISpecConsIntValue)that.op1).getRange().isSingletonRange()) {
				if (this.op2.equals(that.op1)) {
					return this.op1.match(that.op2);
				} else {
					return false;
				}
			}

			// No crossed operand is a singleton constant, so both crossed pairs must match.
			if (this.op1.match(that.op2) && this.op2.match(that.op1)) {
				return true;
			}
		} else if (this.op == ISpecComOp.GE && that.op == ISpecComOp.LE) {
			// GE against LE follows the same crossed scheme: x >= 3 implies 3 <= x by this.op2 ==
			// that.op1 (3) and this.op1 matching that.op2.
			if (this.op1 instanceof ISpecConsIntValue && ((ISpecConsIntValue)this.op1).getRange().isSingletonRange()
					&& that.op2 instanceof ISpecConsIntValue && ((ISpecConsIntValue)that.op2).getRange().isSingletonRange()) {
				if (this.op1.equals(that.op2)) {
					return this.op2.match(that.op1);
				} else {
					return false;
				}
			} else if (this.op2 instanceof ISpecConsIntValue && ((ISpecConsIntValue)this.op2).getRange().isSingletonRange()
					&& that.op1 instanceof ISpecConsIntValue && ((ISpecConsIntValue)that.op1).getRange().isSingletonRange()) {
				if (this.op2.equals(that.op1)) {
					return this.op1.match(that.op2);
				} else {
					return false;
				}
			}
			if (this.op1.match(that.op2) && this.op2.match(that.op1)) {
				return true;
			}
		} else if (this.op == ISpecComOp.GT && that.op == ISpecComOp.LT) {
			// GT against LT: x > 0 implies 0 < x, with the same singleton-equality rule on the
			// crossed pairs.
			if (this.op1 instanceof ISpecConsIntValue && ((ISpecConsIntValue)this.op1).getRange().isSingletonRange()
					&& that.op2 instanceof ISpecConsIntValue && ((ISpecConsIntValue)that.op2).getRange().isSingletonRange()) {
				if (this.op1.equals(that.op2)) {
					return this.op2.match(that.op1);
				} else {
					return false;
				}
			}else if (this.op2 instanceof ISpecConsIntValue && ((ISpecConsIntValue)this.op2).getRange().isSingletonRange()
					&& that.op1 instanceof ISpecConsIntValue && ((ISpecConsIntValue)that.op1).getRange().isSingletonRange()) {
				if (this.op2.equals(that.op1)) {
					return this.op1.match(that.op2);
				} else {
					return false;
				}
			}
			if (this.op1.match(that.op2) && this.op2.match(that.op1)) {
				return true;
			}
		} else if (this.op == ISpecComOp.LT && that.op == ISpecComOp.GT) {
			// LT against GT: x < 9 implies 9 > x, using the same crossed checks.
			if (this.op1 instanceof ISpecConsIntValue && ((ISpecConsIntValue)this.op1).getRange().isSingletonRange()
					&& that.op2 instanceof ISpecConsIntValue && ((ISpecConsIntValue)that.op2).getRange().isSingletonRange()) {
				if (this.op1.equals(that.op2)) {
					return this.op2.match(that.op1);
				} else {
					return false;
				}
			}else if (this.op2 instanceof ISpecConsIntValue && ((ISpecConsIntValue)this.op2).getRange().isSingletonRange()
					&& that.op1 instanceof ISpecConsIntValue && ((ISpecConsIntValue)that.op1).getRange().isSingletonRange()) {
				if (this.op2.equals(that.op1)) {
					return this.op1.match(that.op2);
				} else {
					return false;
				}
			}
			if (this.op1.match(that.op2) && this.op2.match(that.op1)) {
				return true;
			}
		}
		// Reached for any other operator pairing, such as LE against LT, and for mirrored pairs
		// whose crossed operands do not match.
		return false;
	}

}
