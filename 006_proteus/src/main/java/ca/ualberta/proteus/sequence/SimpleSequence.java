/*
 * Makes BioJava's simple sequence compare by content rather than identity: two instances are equal
 * when they are the same class and have the same residue text and equal annotations. The hash
 * agrees with that rule, and clone builds a new sequence from a sublist of the residues with the
 * same URN, name and annotation.
 */
package ca.ualberta.proteus.sequence;

import org.biojava.bio.Annotation;
import org.biojava.bio.seq.FeatureRealizer;
import org.biojava.bio.symbol.SymbolList;

/**
 * A SimpleSequence.
 */
public class SimpleSequence extends org.biojava.bio.seq.impl.SimpleSequence implements Cloneable {
    public SimpleSequence(SymbolList sym, String urn, String name, Annotation annotation) {
        super(sym, urn, name, annotation);
    }

    public SimpleSequence(SymbolList sym, String urn, String name,
                          Annotation annotation, FeatureRealizer realizer) {
        super(sym, urn, name, annotation, realizer);
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SimpleSequence that = (SimpleSequence) o;

        // Residues are compared as text through seqString, so sequences with the same symbols are
        // equal even when their names or URNs differ.
        if (!seqString().equals(that.seqString())) return false;
        if (!getAnnotation().equals(that.getAnnotation())) return false;

        return true;
    }

    public int hashCode() {
        return seqString().hashCode() + getAnnotation().hashCode();
    }

    public SimpleSequence clone() {
        SymbolList symbolList = this.subList(1, this.length());
        return new SimpleSequence(symbolList, this.getURN(), this.getName(), this.getAnnotation());
    }

}
