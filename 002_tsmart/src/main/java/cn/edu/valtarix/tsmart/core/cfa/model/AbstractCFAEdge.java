/*
 * Base class for every CFA edge. Each instance draws an id from one static generator at
 * construction, and equality, hashing and ordering all rest on that id alone. The code text and
 * file location are fixed, but the two endpoint nodes stay mutable so edges can be rerouted.
 * Subclasses supply the edge type, description and visitor dispatch.
 */
package cn.edu.valtarix.tsmart.core.cfa.model;

import cn.edu.valtarix.sse.common.UniqueIdGenerator;
import cn.edu.valtarix.tsmart.core.cfa.llvm.Instruction;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

/**
 * the program statement class in LLVM dialect in CFA nodes
 */
public abstract class AbstractCFAEdge implements CFAEdge {

    /**
     * Static, so all edge kinds draw their ids from the same sequence.
     */
    private static final UniqueIdGenerator idGenerator = new UniqueIdGenerator();

    private final int id;

    private final String rawCode;

    private final FileLocation fileLocation;

    private CFANode predecessor;

    private CFANode successor;

    public AbstractCFAEdge(String pRawCode, FileLocation pFileLocation,
                           CFANode pPredecessor, CFANode pSuccessor) {
        id = idGenerator.getFreshId();

        // Code and location must be non-null, but the endpoints may be null, as for the global
        // declaration edges built by Cfa.
        Preconditions.checkNotNull(pFileLocation);
        Preconditions.checkNotNull(pRawCode);

        rawCode = pRawCode;
        fileLocation = pFileLocation;

        predecessor = pPredecessor;
        successor = pSuccessor;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getOriginalCode() {
        return rawCode;
    }

    @Override
    public String getLlvmCode() {
        return rawCode;
    }

    @Override
    public int getLineNumber() {
        return 0;
    }

    @Override
    public CFANode getPredecessor() {
        return predecessor;
    }

    @Override
    public CFANode getSuccessor() {
        return successor;
    }

    @Override
    public Optional<? extends Instruction> getRawInst() {
        return Optional.absent();
    }

    @Override
    public FileLocation getFileLocation() {
        return fileLocation;
    }

    /**
     * method to reroute this CFAEdge to a different CFANode. ONLY call this method
     * if you know what you're doing!!!
     *
     * @param predecessor the replaced predecessor
     */
    @Override
    public void setPredecessor(CFANode predecessor) {
        // Only this edge's field changes; the old and new nodes' edge lists are not touched.
        // CFANode.addLeavingEdge checks this predecessor, so set it before adding the edge to the
        // new node.
        this.predecessor = predecessor;
    }

    @Override
    public void setSuccessor(CFANode successor) {
        this.successor = successor;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        // Two edges are equal exactly when their ids match, whatever their endpoints or code.
        if (o != null && o instanceof AbstractCFAEdge) {
            AbstractCFAEdge that = (AbstractCFAEdge) o;
            return this.id == that.id;
        }
        return false;
    }

    @Override
    public int compareTo(CFAEdge that) {
        return Integer.compare(this.getId(), that.getId());
    }

    @Override
    public String toString() {
        // Newlines in the description become spaces, giving for example N1 -{[x==3]}-> N2 for an
        // assume edge.
        return getPredecessor()
                + " -{" + getDescription().replaceAll("\n", " ") + "}-> "
                + getSuccessor();
    }
}
