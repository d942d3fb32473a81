/*
 * Pairs a protein sequence with a parallel STRUCTURE symbol list, where position i of the
 * structure describes residue i. Constructors take the residues as a sequence or as text and the
 * structure as a list or as text, which ProteusTools parses and which is wrapped in a sequence
 * named STRUCTURE. Equality, hashing and printing add the structure string to the inherited
 * residue and annotation checks, and subSequence and clone cut or copy both lists together.
 */
package ca.ualberta.proteus.sequence;

import ca.ualberta.proteus.util.ProteusTools;

import org.biojava.bio.SimpleAnnotation;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;
import org.biojava.bio.seq.impl.SimpleSequenceFactory;
import org.biojava.bio.symbol.Alphabet;
import org.biojava.bio.symbol.AlphabetManager;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojava.bio.symbol.Symbol;
import org.biojava.bio.symbol.SymbolList;

/**
 * A StructureAnnotatedSequence.
 */
public class StructureAnnotatedSequence extends SimpleSequence implements Sequence {
    /**
     * Alphabet
     */
    private static Alphabet structureAlphabet = AlphabetManager.alphabetForName("STRUCTURE");

    /**
     * Structure annotation
     */
    private SymbolList structureAnnotation;

    /**
     * The structure field stays null here, and equals, hashCode, toString, subSequence and clone
     * all read it, so it must be set before any of them is called.
     */
    public StructureAnnotatedSequence(Sequence sequence) {
        super(sequence, "", sequence.getName(), new SimpleAnnotation());
    }

    /**
     * The source's structure list object is assigned as is, not rebuilt, so both objects hold the
     * same list.
     */
    public StructureAnnotatedSequence(StructureAnnotatedSequence sequence) {
        super(sequence, "", sequence.getName(), new SimpleAnnotation());
        setStructureAnnotation(sequence.getStructureAnnotation());
    }

    public StructureAnnotatedSequence(Sequence sequence, SymbolList structure) {
        this(sequence);
        setStructureAnnotation(structure);
    }

    public StructureAnnotatedSequence(Sequence sequence, String structure) {
        this(sequence);
        setStructureAnnotation(new SimpleSequenceFactory().createSequence(
                ProteusTools.createStructure(structure),
                "", "STRUCTURE", new SimpleAnnotation()));
    }

    /**
     * ProteinTools.createProtein throws IllegalSymbolException for characters outside the protein
     * alphabet, so bad residue text fails before any structure is parsed.
     */
    public StructureAnnotatedSequence(StringBuilder protein, StringBuilder annotation, String name) throws IllegalSymbolException {
        super(ProteinTools.createProtein(protein.toString()), "", name, new SimpleAnnotation());
        setStructureAnnotation(new SimpleSequenceFactory().createSequence(
                ProteusTools.createStructure(annotation.toString()),
                "", "STRUCTURE", new SimpleAnnotation()));
    }

    public StructureAnnotatedSequence(String protein, String annotation, String name) throws IllegalSymbolException {
        super(ProteinTools.createProtein(protein), "", name, new SimpleAnnotation());
        setStructureAnnotation(new SimpleSequenceFactory().createSequence(
                ProteusTools.createStructure(annotation),
                "", "STRUCTURE", new SimpleAnnotation()));
    }

    public Alphabet getStructureAlphabet() {
        return structureAlphabet;
    }

    public String seqString() {
        return super.seqString();
    }

    public String toString() {
        return "ID = " + getName() + "\n" +
                "sequence  = " + this.seqString() + "\n" +
                "structure = " + this.structureAnnotation.seqString().toUpperCase();
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StructureAnnotatedSequence)) return false;

        StructureAnnotatedSequence structureAnnotatedSequence = (StructureAnnotatedSequence) o;

        // super.equals also requires the same runtime class, equal residue text and equal
        // annotations.
        if (!this.structureAnnotation.seqString().equals(structureAnnotatedSequence.structureAnnotation.seqString()))
            return false;
        if (!super.equals(structureAnnotatedSequence))
            return false;

        return true;
    }

    public int hashCode() {
        return super.hashCode() + structureAnnotation.seqString().hashCode();
    }

    /**
     * Positions are 1-based, like BioJava symbol lists, so index 5 writes array slot 4. Only the
     * two list kinds below are handled; any other structure list, including null, is left
     * unchanged.
     */
    public void setStructureAt(int index, Symbol symbol) {
        // IndexOutOfBoundsException if index is less than 1
        if (index < 1)
            throw new IndexOutOfBoundsException("Index must be > 1");

        if (structureAnnotation instanceof SimpleSymbolList) {
            // Write the symbol straight into the list's backing symbol array
            Symbol[] symbols = ((SimpleSymbolList) structureAnnotation).getSymbolArray();
            symbols[index - 1] = symbol;
        } else if (structureAnnotation instanceof Sequence) {
            // Rebuild the structure sequence from its characters with the one position replaced
            char[] seqString = structureAnnotation.seqString().toCharArray();
            // Replaces one character with the symbol's character code, then parses the whole text
            // again into a new STRUCTURE sequence that takes the field's place.
            seqString[index - 1] = ProteusTools.convertStructureToChar(symbol);
            structureAnnotation = new SimpleSequenceFactory().createSequence(
                    ProteusTools.createStructure(String.valueOf(seqString)), "", "STRUCTURE", new SimpleAnnotation());
        }
    }

    public void setStructureAnnotation(SymbolList structureAnnotation) {
        this.structureAnnotation = structureAnnotation;
    }

    public SymbolList getStructureAnnotation() {
        return structureAnnotation;
    }

    /**
     * Only end is clamped. With length 100, subSequence(90, 120) takes positions 90 to 100
     * inclusive from both the residues and the structure, so the structure list must cover the
     * same range.
     */
    public StructureAnnotatedSequence subSequence(int start, int end) {
        if (end > this.length())
            end = this.length();

        Sequence sequence = new SimpleSequence(this.subList(start, end), "", this.getName(), this.getAnnotation());
        SymbolList symbolList = this.structureAnnotation.subList(start, end);

        return new StructureAnnotatedSequence(sequence, symbolList);
    }

    public StructureAnnotatedSequence clone() {
        // The constructor keeps the cloned residues and name but gives the copy an empty URN and a
        // new empty annotation.
        StructureAnnotatedSequence sas = new StructureAnnotatedSequence(super.clone());

        char[] seqString = this.structureAnnotation.seqString().toCharArray();
        // The structure is rebuilt from its text into a new list, so later setStructureAt calls on
        // the copy leave the original's list alone.
        SymbolList structureAnnotation = new SimpleSequenceFactory().createSequence(
                ProteusTools.createStructure(String.valueOf(seqString)), "", "STRUCTURE", new SimpleAnnotation());
        sas.setStructureAnnotation(structureAnnotation);

        return sas;
    }

}
