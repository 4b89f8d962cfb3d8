/*
 * Compiles a small C program to textual IR with clang, links it to bitcode with llvm-link, parses
 * it with IRReader, and checks the parts of the LLVM object model that the analyzer reads. These
 * are argument naming, compare predicates, getelementptr types and sizes, switch cases, debug
 * locations, direct calls and string constants. clang and llvm-link must be runnable from the
 * PATH, because any nonzero exit fails the test.
 */
package cn.edu.valtarix.tsmart.core.cfa.llvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LlvmFrontEndTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The program has one loop test (i < n on ints), one field read s->b, a switch with two cases, a
   * call to the declared puts and a call to the defined f.
   */
  private static final String SOURCE = String.join("\n",
      "struct S { int a; long b; };",
      "int puts(const char *);",
      "int f(struct S *s, int n) {",
      "  int r = 0;",
      "  for (int i = 0; i < n; i++) r += s->b;",
      "  switch (n) { case 1: r++; break; case 7: r--; break; }",
      "  return r;",
      "}",
      "int main(void) { struct S s; puts(\"hi\"); return f(&s, 3); }",
      "");

  /**
   * inheritIO sends the tools' output to the test log. waitFor returns the exit code, and it must
   * be 0.
   */
  private void run(String... cmd) throws Exception {
    assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
  }

  @Test
  public void readsWhatTheAnalyzerReliesOn() throws Exception {
    File c = tmp.newFile("p.c");
    Files.write(c.toPath(), SOURCE.getBytes());
    String ll = c + ".ll";
    String bc = tmp.getRoot() + "/p.bc";
    // -O0 keeps every source operation as its own instruction, and -g emits the debug locations
    // that are read further down.
    run("clang", "-O0", "-g", "-S", "-emit-llvm", "-Wno-everything", c.toString(), "-o", ll);
    run("llvm-link", ll, "-o", bc);
    LlvmModule m = new IRReader().parseBytecodeFile(bc, Context.create());

    LlvmFunction f = null;
    LlvmFunction main = null;
    for (LlvmFunction fn : m.getFunctionList()) {
      if (fn.getName().equals("f")) {
        f = fn;
      } else if (fn.getName().equals("main")) {
        main = fn;
      }
    }
    // f takes two parameters, s and n.
    assertEquals(2, f.getArgumentList().size());
    // clang drops value names: registers are numbered as LLVM prints them
    assertEquals("0", f.getArgumentList().get(0).getName());
    // getName gives the bare number ("0"), while toString prints the register with its % prefix
    // ("%1").
    assertEquals("%1", f.getArgumentList().get(1).toString());

    List<Instruction> insts = new ArrayList<>();
    for (BasicBlock b : f.getBasicBlocks()) {
      insts.addAll(b.getInstructions());
    }
    List<String> predicates = new ArrayList<>();
    GetElementPtrInst gep = null;
    SwitchInst sw = null;
    for (Instruction i : insts) {
      if (i instanceof CmpInst) {
        predicates.add(((CmpInst) i).getPredicate().toString());
      } else if (i instanceof GetElementPtrInst) {
        gep = (GetElementPtrInst) i;
      } else if (i instanceof SwitchInst) {
        sw = (SwitchInst) i;
      }
    }
    // The switch becomes a SwitchInst, not compares, so the signed loop test i < n is the only
    // CmpInst, and its predicate is slt.
    assertEquals("[slt]", predicates.toString());
    // gep holds the last getelementptr found in f.
    assertTrue(gep.toString().startsWith("%" + gep.getName() + " = getelementptr"));
    Type pointee = gep.getPointerOperandType().getPointerElementType();
    assertTrue(pointee.isStructTy());
    // int a takes 4 bytes, then 4 bytes of padding, then long b takes 8: 16 bytes in all on the
    // host target the test expects.
    assertEquals(16, pointee.sizeInBytes());
    assertTrue(gep.getResultElementType().isIntegerTy());
    assertEquals(2, sw.getNumCases());
    // Cases are indexed from 0, so index 1 is the second case, 7.
    assertEquals("7", sw.getCaseValue(1).toString());

    Metadata loc = gep.getMetadata();
    assertEquals("p.c", new File(loc.getFile()).getName());
    assertEquals(5, loc.getLine());

    CallInst puts = null;
    CallInst callF = null;
    for (BasicBlock b : main.getBasicBlocks()) {
      for (Instruction i : b.getInstructions()) {
        // Indirect calls have no called function, so they are skipped before the name lookups.
        if (i instanceof CallInst && ((CallInst) i).getCalledFunction() != null) {
          if (((CallInst) i).getCalledFunction().getName().equals("puts")) {
            puts = (CallInst) i;
          } else if (((CallInst) i).getCalledFunction().getName().equals("f")) {
            callF = (CallInst) i;
          }
        }
      }
    }
    assertSame(f, callF.getCalledFunction());
    // Identity (==), not equality: the call resolves to the very argument objects of the f found
    // in the function list.
    assertTrue(callF.getCalledFunction().getArgumentList().get(0) == f.getArgumentList().get(0));
    assertTrue(puts.getCalledFunction().isDeclaration());

    // The string literal reaches puts as a constant getelementptr into the global @.str. Its
    // initializer's operands are the characters as integers, including the trailing NUL.
    GetElementPtrConstantExpr str = (GetElementPtrConstantExpr) puts.getOperand(0);
    GlobalVariable g = (GlobalVariable) str.getOperand(0);
    assertEquals("@.str", g.toString());
    StringBuilder chars = new StringBuilder();
    for (Value v : g.getInitializer().getOperands()) {
      // Each operand prints as a decimal integer, so casting it to char rebuilds "hi\0".
      chars.append((char) Integer.parseInt(v.toString()));
    }
    assertEquals("hi\0", chars.toString());
  }
}
