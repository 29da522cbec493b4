package eu.lanvolia.gbtlib.gp.individual;

import eu.lanvolia.gbtlib.gp.grammar.Symbol;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Class that represents the phenotype of an individual
 * 
 * This class extends the ArrayList<Symbol> and holds the
 * terminal symbols of the individual
 */

public class Phenotype extends ArrayList<Symbol> implements Serializable  {

	private static final long serialVersionUID = 8518800840028292101L;
	public Phenotype() {
		super();
	}
	
	public Phenotype(Phenotype p) {
		// Copies the list only. The Symbol objects stay shared.
		super(p);
	}
	
	/**
	 * Returns a string representation of the phenotype, symbols separated by spaces
	 * @return String rep. of the phenotype
	 */
	public String getString() {
		// Every symbol is followed by a space, so [a, b] gives "a b " with a trailing space. An
		// empty phenotype gives "".
		StringBuilder S = new StringBuilder();
		for (Symbol o : this) {
			S.append (o.getSymbolString());
			S.append(" ");
		}		
		return S.toString();
	}
	
	public String toString() {
		return getString();
	}
}
