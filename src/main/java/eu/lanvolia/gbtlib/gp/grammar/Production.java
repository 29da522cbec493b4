/*
 * Holds one alternative of a grammar rule as a list of symbols, with flags for recursion and
 * minimum depth, per-position type sets and a four-slot boolean array. The copy constructor shares
 * the symbol objects, while clone copies each symbol and deep-copies the type sets. Equality and
 * hashing rest on the raw grammar text from toString, so regex terminals compare by their pattern
 * rather than by sampled text.
 */
package eu.lanvolia.gbtlib.gp.grammar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class Production extends ArrayList<Symbol> implements Serializable {

	/**
	 * Serial Number
	 */
	private static final long serialVersionUID = 3401423166731004928L;
	private boolean recursive;
	private int minimumDepth;
	private List<Set<String>> possibleTypes;
	/**
	 * Four slots from this initializer; the copy constructor and clone write into it index by
	 * index, so a source array must not be longer.
	 */
	private boolean[] exclusiveMatch = {false,false,false,false};

	/**
	 * Starts minimumDepth at 0x3FFFFFFF, whereas the no-arg constructor leaves it at 0; both start
	 * non-recursive.
	 */
	public Production(int newLength) {
		super(newLength);
		setRecursive(false);
		setMinimumDepth(0x3FFFFFFF);
		possibleTypes = new ArrayList<>();
	}
	
	public Production() {
		possibleTypes = new ArrayList<>();
	}
	
	/**
	 * The list copy holds references to the same Symbol objects, so changing a symbol here changes
	 * it in the source; only the type sets are copied afresh.
	 */
	public Production (Production copy) {
		super(copy);
		this.recursive = copy.recursive;
		this.minimumDepth = copy.minimumDepth;
		if (copy.possibleTypes != null) {
			// possibleTypes has no initializer, so it is still null here and a new list is made.
			if (this.possibleTypes == null) {
				this.possibleTypes = new ArrayList<>();
			} else {
				this.possibleTypes.clear();
			}
			for (Set<String> types : copy.possibleTypes) {
				Set<String> cp = new HashSet<>();
				for (String str : types) {
					cp.add(str);
				}
				this.possibleTypes.add(cp);
			}
		}
		for (int i = 0; i < copy.getExclusiveMatch().length; i++) {
			this.exclusiveMatch[i] = copy.getExclusiveMatch()[i];
		}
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

	/**
	 * Counts nonterminal symbols, e.g. 2 for <expr> + <expr>.
	 */
	public int getNTSymbols() {
		int cnt = 0;
		for (Symbol o : this) {
			if (o.getType()==SymbolType.NTSymbol) {
				cnt++;
			}
		}
		return cnt;
	}
	
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		// Uses raw text so regex terminals print their pattern instead of a fresh sample; each
		// symbol is followed by a space, giving "<expr> + <expr> ".
		for (int i = 0; i < this.size(); i++) {
			s.append(this.get(i).getRawSymbolString() + " ");
		}
		return s.toString();
	}
	
	/**
	 * Equality is by the text the grammar writes, with the same annotations, so a clone equals its
	 * source and productions that differ only in their types stay apart.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (o == this) {
			return true;
		} else {
			Production p = (Production) o;
			if (this.toString().equals(p.toString()) && this.size() == p.size()
					&& Objects.equals(this.possibleTypes, p.possibleTypes)
					&& Arrays.equals(this.exclusiveMatch, p.exclusiveMatch)) {
				for (int i = 0; i < this.size(); i++) {
					// Objects.equals lets two null annotation lists match.
					if (!Objects.equals(this.get(i).getAnnotatedType(), p.get(i).getAnnotatedType())) {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Consistent with equals, since equal productions have equal toString text; productions
		// differing only in their types share a hash.
		return this.toString().hashCode();
	}

	public List<Set<String>> getPossibleTypes() {
		return possibleTypes;
	}

	public void setPossibleTypes(List<Set<String>> possibleTypes) {
		this.possibleTypes = possibleTypes;
	}

	@Override
	public Object clone() {
		// Unlike the copy constructor, each symbol is cloned, so the copy can be changed without
		// touching this production.
		Production copy = new Production();
		for (Symbol s : this) {
			copy.add((Symbol) s.clone());
		}
		copy.recursive = this.recursive;
		copy.minimumDepth = this.minimumDepth;
		if (this.possibleTypes != null) {
			copy.possibleTypes = new ArrayList<Set<String>>();
			for (Set<String> types : this.possibleTypes) {
				Set<String> cp = new HashSet<>();
				for (String str : types) {
					cp.add(str);
				}
				copy.possibleTypes.add(cp);
			}
		} else {
			copy.possibleTypes = null;
		}
		for (int i = 0; i < exclusiveMatch.length; i++) {
			copy.getExclusiveMatch()[i] = exclusiveMatch[i];
		}
		
		return copy;
	}

	public boolean[] getExclusiveMatch() {
		return exclusiveMatch;
	}

	public void setExclusiveMatch(boolean[] exclusiveMatch) {
		this.exclusiveMatch = exclusiveMatch;
	}
	
}
