/*
 * Distinguishes terminals from nonterminals, which Symbol lowercases and matches ignoring case.
 */
package eu.lanvolia.gbtlib.gp.grammar;

import java.io.Serializable;

/**
 * Types of symbols.
 */
public enum SymbolType implements Serializable {
	
	TSymbol,NTSymbol

}
