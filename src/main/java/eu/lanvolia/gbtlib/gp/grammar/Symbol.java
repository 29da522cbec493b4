/*
 * Represents a grammar symbol and produces the concrete text a generated program uses for it.
 * Terminals written as @...@ are regular expressions: getSymbolString draws a sample with Xeger
 * and caches it in regexInstance, keeping it when Randomness.nextDouble() does not exceed
 * PROB_REUSE. The @id terminal gets six-character identifiers the same way once getSymbolStringId
 * has filled the cache. Nonterminals are stored lowercase and compared ignoring case, and
 * annotatedType holds per-symbol type tags that typeCompatible checks.
 */
package eu.lanvolia.gbtlib.gp.grammar;

import dk.brics.automaton.Automaton;
import dk.brics.automaton.RegExp;
import dk.brics.automaton.State;
import dk.brics.automaton.Transition;

import eu.lanvolia.gbtlib.utils.Randomness;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import nl.flotsam.xeger.Xeger;

public class Symbol implements Serializable {

	/**
	 * Serial Number
	 */
	private static final long serialVersionUID = 4973729119176377922L;
	private SymbolType type;
	private String symbolString;
	/**
	 * Last sample drawn for a regex or identifier terminal; null until the first draw.
	 */
	private String regexInstance = null;
	private List<String> annotatedType;
	/**
	 * Chance of keeping regexInstance rather than drawing a new one.
	 */
	private double PROB_REUSE = 0.5;
	
	public Symbol() {
		this.type = SymbolType.TSymbol;
		this.symbolString = "";
		this.annotatedType = new ArrayList<>();
	}
	
	public Symbol(String newString, SymbolType newType) {
		this.type = newType;
		if (this.type == SymbolType.NTSymbol) {
			// Nonterminals are lowercased, so <letExp> is stored as <letexp>; terminals keep their
			// case.
			this.symbolString = newString.toLowerCase();
		} else {	
			this.symbolString = newString;
		}
		this.annotatedType = new ArrayList<>();
	}
	
	public Symbol(Symbol copy) {
		this.type = copy.type;
		this.symbolString = copy.symbolString;
		// annotatedType has no initializer, so it is null here and a new list is made;
		// regexInstance is not copied, so the copy draws its own samples.
		if (this.annotatedType == null) {
			this.annotatedType = new ArrayList<String>();
		} else {
			this.annotatedType.clear();
		}
		if (copy.annotatedType != null) {
			for (String t : copy.annotatedType) {
				this.annotatedType.add(t);
			}
		}
	}
	
	public void setType(SymbolType newType) {
		this.type = newType;
	}
	
	public SymbolType getType() {
		return this.type;
	}
	
	public String getSymbolString() {
		if (this.type == SymbolType.TSymbol && this.isRegularExpression()) {
			if (this.regexInstance == null || Randomness.nextDouble() > PROB_REUSE) {
				// Strips the enclosing @ signs, e.g. @[0-9]+@ becomes the pattern [0-9]+.
				String s = this.symbolString.substring(1, this.symbolString.length() - 1);
				Xeger regEx = new Xeger(s);
				this.regexInstance = regEx.generate();
			}
			return this.regexInstance;
		} else if (this.isIdentifier() && this.regexInstance != null) {
			// Either drops the cached name and draws a fresh one or reuses it, so the same
			// identifier can recur across uses.
			if (Randomness.nextDouble() > PROB_REUSE) {
				this.regexInstance = null;
				return this.getSymbolStringId();
			} else {
				return this.regexInstance;
			}
		} else if (this.type == SymbolType.NTSymbol) {
			return this.symbolString.toLowerCase();
		} else {
			return this.symbolString;
		}
	}
	
	public String getSymbolStringId() {
		if (this.isIdentifier()) {
			if (this.regexInstance == null) {
				// A letter or underscore followed by five word characters, so each name is six
				// characters long.
				String s = "[a-zA-Z_][a-zA-Z0-9_]{5}";
				Xeger regEx = new Xeger(s);
				this.regexInstance = regEx.generate();
			}
			return this.regexInstance;
		}
		return null;
	}
	
	/**
	 * The symbol as the grammar file writes it: a regex terminal keeps its @...@ form, where
	 * getSymbolString draws a sample.
	 */
	public String getRawSymbolString() {
		return this.symbolString;
	}
	
	public void setSymbolString(String s) {
		if (this.type == SymbolType.NTSymbol) {
			this.symbolString = s.toLowerCase();
		} else {
			this.symbolString = s;
		}
	}
	
	/**
	 * Overloads rather than overrides Object.equals, so Objects.equals and hash collections still
	 * compare Symbols by identity.
	 */
	public boolean equals(Symbol newSymbol) {
		return this.symbolString.equalsIgnoreCase(newSymbol.symbolString)
				&& this.type == newSymbol.getType();
	}

	/**
	 * Both annotatedType lists need at least four entries; a * in this symbol's slot matches
	 * anything, but a * in the other's does not, so the check is one-sided.
	 */
	public boolean typeCompatible(Symbol other) {
		if (!this.equals(other)) {
			return false;
		}
		boolean compatible = true;
		List<String> othersType = other.getAnnotatedType();
		for (int i = 0; i < 4; i++) {
			if (!"*".equals(this.annotatedType.get(i))) {
				if (!this.annotatedType.get(i).equalsIgnoreCase(othersType.get(i))) {
					compatible = false;
					break;
				}
			}
		}
		return compatible;
	}
	
	public boolean equals(String newSymbol) {
		if (this.type == SymbolType.NTSymbol) {
			return this.symbolString.equalsIgnoreCase(newSymbol);
		} else {
			return this.symbolString.equals(newSymbol);
		}
	}
	
	/**
	 * Leaves symbolString null, so methods that read it, such as isRegularExpression or equals,
	 * cannot be called afterwards.
	 */
	public void clear() {
		this.symbolString = null;
		this.type = null;
	}

	public boolean isRegularExpression() {
		// @id starts but does not end with @, so it is not treated as a regex.
		if (this.symbolString.startsWith("@") && this.symbolString.endsWith("@")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Random walk from the initial state: each step picks a transition, appends one character from
	 * its range, and at an accepting state stops with chance 1/(outgoing+1), e.g. 1/3 with two
	 * outgoing transitions. An automaton without accepting states yields an empty string.
	 */
	private static String getRandomString(Automaton automaton) {
		if (automaton.getAcceptStates().isEmpty()) {
			return "";
		}
		StringBuffer s = new StringBuffer();
		State initialState = automaton.getInitialState();
		Set<Transition> transitions = initialState.getTransitions();
		while (true) {
			Transition t = Randomness.choice(transitions);
			if (t.getMin() == t.getMax()) {
				// getMin returns a char, so this appends that single character.
				s.append(t.getMin());
			} else {
				s.append((char) Randomness.nextInt(t.getMin(), t.getMax()));
			}
			State dest = t.getDest();
			Set<Transition> nextTransitions = dest.getTransitions();
			if (dest.isAccept()) {
				int numTransitions = nextTransitions.size() + 1;
				if (Randomness.nextDouble() <= (1.0 / numTransitions)) {
					return s.toString();
				}
			}
			transitions = nextTransitions;
		}
	}
	
	/**
	 * Samples one string from a fixed pattern with getRandomString and prints it along with the
	 * automaton in Graphviz DOT form.
	 */
	public static void main (String args[]) {
		String s = "[\"]([a-zA-Z0-9]|[\\\\][u][0-9a-fA-F]+|[\\\\][\\\\/bfnrt])*[\"]";
		RegExp regExp = new RegExp(s, RegExp.INTERVAL);
		Automaton automaton = regExp.toAutomaton(true);
		String lexeme = getRandomString(automaton);
		System.out.println(lexeme);
		System.out.println(automaton.toDot());
	}

	@Override
	public String toString() {
		// Delegates to getSymbolString, so for regex and identifier terminals two calls can return
		// different text and change the cached sample.
		return getSymbolString();
	}

	public List<String> getAnnotatedType() {
		return annotatedType;
	}

	public void setAnnotatedType(List<String> annotatedType) {
		this.annotatedType = annotatedType;
	}

	@Override
	public Object clone() {
		// Starts from a fresh Symbol, so regexInstance is not carried over and PROB_REUSE is back
		// to 0.5.
		Symbol copy = new Symbol();
		copy.annotatedType = new ArrayList<String>();		
		if (this.annotatedType != null) {
			for (String t : this.annotatedType) {
				copy.annotatedType.add(t);
			}
		}
		copy.symbolString = this.symbolString;
		copy.type = this.type;
		
		return copy;
	}
	
	public boolean isDeclarationNonTerminal() {
		if (this.type == SymbolType.NTSymbol) {
			// equalsIgnoreCase is needed because nonterminals are stored lowercase; <letExp> here
			// matches the stored <letexp>.
			if (this.symbolString.equalsIgnoreCase("<def>")||
					this.symbolString.equalsIgnoreCase("<lib>")||
					this.symbolString.equalsIgnoreCase("<letExp>")||
					this.symbolString.equalsIgnoreCase("<variableDeclaration>")||
					this.symbolString.equalsIgnoreCase("<decl>")) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	public boolean opensNewScope() {
		if (this.type == SymbolType.NTSymbol) {
			if (this.symbolString.equalsIgnoreCase("<block>")) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	public boolean isIdentifier() {
		// Matches the terminal @id in any letter case.
		if (this.type == SymbolType.TSymbol && this.symbolString.equalsIgnoreCase("@id")){
			return true;
		} else {
			return false;
		}
	}
	
}
