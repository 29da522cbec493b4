package eu.lanvolia.gbtlib.gp.individual;

import com.rits.cloning.Cloner;

import eu.lanvolia.gbtlib.gp.grammar.NimbleTree;
import eu.lanvolia.gbtlib.gp.grammar.Symbol;
import eu.lanvolia.gbtlib.gp.grammar.SymbolType;
import eu.lanvolia.gbtlib.gp.grammar.TreeNode;
import eu.lanvolia.gbtlib.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Individual class for Genetic Programming
 */

public class GPIndividual implements Serializable {
	private static final long serialVersionUID = -6809944435532087142L;
	/**
	 * Phenotype of the individual
	 */
	private Phenotype phenotype;
	
	/*Flag indicating whether the individual is "valid" */
	private boolean valid;
	
	/**
	 * Derivation tree
	 */
	private NimbleTree<Symbol> derivationTree;
	
	/**
	 * Symbols table for tracking generated identifiers
	 */
	private Map<String, Set<String>> symbolTable;
	
	/**
	 * Table of placeholder identifiers that are used in the program but not declared
	 */
	private Map<String, Set<String>> undeclaredIdentifiers;
	
	/**
	 * Table of built in base types
	 */
	private Map<String, List<String>> baseTypes;
	
	/**
	 * Declarator symbol used to create a declaration of a placeholder identifier 
	 */
	private String declarator;
	
	/*
	 * Deep cloner used to clone the derivation tree when GPIndividual is cloned
	 */
	private Cloner cloner;
	
	/**
	 * Counters of the ids made so far, so that new ids do not repeat those in the tree
	 */
	private int newIdIndex = 0;
	private int poolIdIndex = 0;
	
	/**
	 * Default Constructor
	 */
	public GPIndividual() {
		this.cloner = new Cloner();
		this.phenotype = new Phenotype();
		this.valid = false;
		derivationTree = new NimbleTree<Symbol>();
		symbolTable = new HashMap<String, Set<String>>();
		undeclaredIdentifiers = new HashMap<String, Set<String>>();
		baseTypes = new HashMap<String, List<String>>();
	}
	
	
	/*Copy Constructor*/
	public GPIndividual(GPIndividual copy) {
		this.cloner = new Cloner();
		// The copy gets a new list, but the Symbol objects in it are shared with the source.
		this.phenotype = new Phenotype((Phenotype) copy.getPhenotype().clone());
		this.valid = copy.isValid();
		// The tree is deep-cloned so that growing or editing the copy's tree leaves the source
		// individual untouched.
		this.derivationTree = cloner.deepClone(copy.getDerivationTree());
		this.symbolTable = Utils.cloneMapOfSets(copy.getSymbolTable());
		this.undeclaredIdentifiers = Utils.cloneMapOfSets(copy.getUndeclaredIdentifiers());
		this.baseTypes = new HashMap<String, List<String>>();
		// Only the map is new. The List values are shared with the source.
		this.baseTypes.putAll(copy.getBaseTypes());
		this.declarator = copy.getDeclarator();
		this.newIdIndex = copy.getNewIdIndex();
		this.poolIdIndex = copy.getPoolIdIndex();
	}
	
	/**
	 * @return the phenotype
	 */
	public Phenotype getPhenotype() {
		return phenotype;
	}

	/**
	 * @param phenotype the phenotype to set
	 */
	public void setPhenotype(Phenotype phenotype) {
		this.phenotype = phenotype;
	}
	
	
	/**
	 * @return the validity of this individual
	 */
	public boolean isValid() {
		return valid;
	}


	/**
	 * @param valid the valid to set
	 */
	public void setValid(boolean valid) {
		this.valid = valid;
	}


	/**
	 * @return the derivationTree
	 */
	public NimbleTree<Symbol> getDerivationTree() {
		return derivationTree;
	}

	/**
	 * @param derivationTree the derivationTree to set
	 */
	public void setDerivationTree(NimbleTree<Symbol> derivationTree) {
		this.derivationTree = derivationTree;
	}
	
	/**
	 * Returns the string rep. of the individual
	 */
	public String toString() {
		if(phenotype != null)
			return phenotype.toString();
		else
			return "";
	}
	
	/**
	 * Rebuilds the phenotype by traversing the derivation tree,
	 * recording only terminal symbols, then declares missing identifiers
	 */
	public void updatePhenotype() {
		// Cleared first so that repeated calls rebuild the phenotype instead of appending to it.
		phenotype.clear();
		ArrayList<TreeNode<Symbol>> nodes;
		nodes = derivationTree.depthFirstTraversal(derivationTree.getRoot());
		for(TreeNode<Symbol> node: nodes) {
			// Non-terminals only shape the tree. The program text is the terminals, kept in
			// traversal order.
			if(node.getData().getType() == SymbolType.TSymbol) {
				phenotype.add(node.getData());
			}
		}
		// Must run after the rebuild, because declarations are inserted into the freshly built
		// phenotype.
		declareMissingIdentifiers();
	}
	
	/**
	 * Create declaration statements for undeclared placeholder identifiers and add them to the program 
	 */
	public void declareMissingIdentifiers() {
		// Each type key needs a baseTypes entry with at least two elements. Element 0 is the
		// default value and element 1 is "true" for a fixed type, which is skipped. A missing
		// entry or a null declarator throws.
		if(undeclaredIdentifiers != null) {
			for(String type: undeclaredIdentifiers.keySet()) {
				//check if type is fixed type then skip
				if(!Boolean.parseBoolean(baseTypes.get(type).get(1)) && !undeclaredIdentifiers.get(type).isEmpty()) {
					for(String var: undeclaredIdentifiers.get(type)) {
						String defaultValue = baseTypes.get(type).get(0);
						// For example, declarator "@type @id = @init;" with var "v1", type "int"
						// and default "0" gives "int v1 = 0;".
						String declSymbol = declarator.replace("@id", var);
						declSymbol = declSymbol.replace("@init", defaultValue);
						declSymbol = declSymbol.replace("@type", type);
						// "\\n" is a literal backslash followed by n. It is turned into a real
						// newline, and anything after the first one is dropped.
						if(declSymbol.endsWith("\\n")) {
							StringBuffer buf = new StringBuffer(declSymbol.substring(0, declSymbol.indexOf("\\n")));
							buf.append('\n');
							declSymbol = buf.toString();
						}
						int insertIndex = 0;
						// The phenotype must be non-empty here, or get(0) throws. After a leading
						// "program" symbol, declarations go at index 3, otherwise at the front.
						// Each one is inserted at the same index, so later identifiers end up
						// before earlier ones.
						if(phenotype.get(0).getSymbolString().equalsIgnoreCase("program")){
							insertIndex = 3;
						}
						phenotype.add(insertIndex, new Symbol(declSymbol, SymbolType.TSymbol));
					}
				}
			}
		}
	}
	
	/**
	 * Maps a type name, ignoring case, to a default literal. Unknown types get "0".
	 */
	private static String getDefaultValue(String type) {
		if(type.equalsIgnoreCase("int") || type.equalsIgnoreCase("float") 
				|| type.equalsIgnoreCase("decimal") 
				|| type.equalsIgnoreCase("bd")) {
			return "0";
		} else if(type.equalsIgnoreCase("bool")) {
			return "false";
		} else if(type.equalsIgnoreCase("string") || type.equalsIgnoreCase("qstring")
				|| type.equalsIgnoreCase("qqstring") ) {
			return "\"\"";
		} else if(type.equalsIgnoreCase("date")) {
				return "2015.01.01";
		} else if(type.equalsIgnoreCase("map")) {
			return "{}";
		} else if(type.equalsIgnoreCase("mapkey")) {
			return "nil";
		} else if(type.equalsIgnoreCase("regex")) {
			return "//";
		}
		return "0";
	}
	
	/**
	 * Returns a copy of this individual
	 */
	public Object clone() {
        // Builds a new instance through the copy constructor rather than Object.clone.
        return new GPIndividual(this);
    }


	/**
	 * @return the symbolTable
	 */
	public Map<String, Set<String>> getSymbolTable() {
		return symbolTable;
	}


	/**
	 * @param symbolTable the symbolTable to set
	 */
	public void setSymbolTable(Map<String, Set<String>> symbolTable) {
		this.symbolTable = symbolTable;
	}


	public Map<String, List<String>> getBaseTypes() {
		return baseTypes;
	}


	public void setBaseTypes(Map<String, List<String>> baseT) {
		this.baseTypes = baseT;
	}


	/**
	 * @return the declarator
	 */
	public String getDeclarator() {
		return declarator;
	}


	/**
	 * @param declarator the declarator to set
	 */
	public void setDeclarator(String declarator) {
		this.declarator = declarator;
	}


	/**
	 * @return the undeclaredIdentifiers
	 */
	public Map<String, Set<String>> getUndeclaredIdentifiers() {
		return undeclaredIdentifiers;
	}


	/**
	 * @param undeclaredIdentifiers the undeclaredIdentifiers to set
	 */
	public void setUndeclaredIdentifiers(
			Map<String, Set<String>> undeclaredIdentifiers) {
		this.undeclaredIdentifiers = undeclaredIdentifiers;
	}


	public int getNewIdIndex() {
		return newIdIndex;
	}


	public void setNewIdIndex(int newIdIndex) {
		this.newIdIndex = newIdIndex;
	}


	public int getPoolIdIndex() {
		return poolIdIndex;
	}


	public void setPoolIdIndex(int poolIdIndex) {
		this.poolIdIndex = poolIdIndex;
	}
}
