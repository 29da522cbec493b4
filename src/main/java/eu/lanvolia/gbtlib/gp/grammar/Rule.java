/*
 * Groups the alternative productions for one nonterminal left-hand side, with the same recursion
 * and minimum-depth fields as Production. Equality looks only at the left-hand side.
 */
package eu.lanvolia.gbtlib.gp.grammar;

import java.io.Serializable;
import java.util.ArrayList;

public class Rule extends ArrayList<Production> implements Serializable {

	/**
	 * Serial number
	 */
	private static final long serialVersionUID = -2028235391152471143L;
	private boolean recursive;
	private int minimumDepth;
	private Symbol lhs;
	
	public Rule(int newLength) {
		super(newLength);
		setRecursive(false);
		setMinimumDepth(0x3FFFFFFF);
	}
	
	public Rule() {}
	
	/**
	 * Shares the Production objects and the left-hand symbol with the source; only the list itself
	 * is new.
	 */
	public Rule(Rule copy) {
		super(copy);
		this.lhs = copy.lhs;
		this.recursive = copy.recursive;
		this.minimumDepth = copy.minimumDepth;
	}

	public boolean getRecursive() {
		return this.recursive;
	}

	public void setRecursive(boolean newRecursive) {
		this.recursive = newRecursive;
	}

	public int getMinimumDepth() {
		return minimumDepth;
	}

	public void setMinimumDepth(int newMinimumDepth) {
		this.minimumDepth = newMinimumDepth;
	}

	public void setLHS(Symbol s) {
		assert (s.getType() == SymbolType.NTSymbol) : "Bad type: " + s.getType();
		
		// With assertions disabled, a terminal is ignored and any earlier left-hand side stays.
		if (s.getType() == SymbolType.NTSymbol) {
			this.lhs = s;
		}
	}
	
	public Symbol getLHS() {
		return this.lhs;
	}
	
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		// Writes BNF form, e.g. <e>::=<e> + <e> |<n> with each production keeping its trailing
		// space.
		s.append(this.lhs.getSymbolString());
		s.append("::=");
		for (int i = 0; i < this.size(); i++) { 
			s.append(this.get(i));
			if (i < this.size() - 1) {
				s.append("|");
			}
		}
		return s.toString();
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else {
			Rule copy = (Rule) o;
			// Resolves at compile time to Symbol.equals(Symbol), so the left-hand sides match by
			// text ignoring case and by type.
			return copy.getLHS().equals(this.getLHS());
		}
	}
	
}
