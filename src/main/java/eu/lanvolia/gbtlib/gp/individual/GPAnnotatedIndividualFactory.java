package eu.lanvolia.gbtlib.gp.individual;

import eu.lanvolia.gbtlib.gp.grammar.CFGrammar;
import eu.lanvolia.gbtlib.gp.grammar.NimbleTree;
import eu.lanvolia.gbtlib.gp.grammar.Probabilities;
import eu.lanvolia.gbtlib.gp.grammar.Production;
import eu.lanvolia.gbtlib.gp.grammar.Rule;
import eu.lanvolia.gbtlib.gp.grammar.Symbol;
import eu.lanvolia.gbtlib.gp.grammar.SymbolType;
import eu.lanvolia.gbtlib.gp.grammar.TreeNode;
import eu.lanvolia.gbtlib.gp.utils.TreeUtils;
import eu.lanvolia.gbtlib.utils.Randomness;
import eu.lanvolia.gbtlib.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Stack;

import org.junit.Assert;

public class GPAnnotatedIndividualFactory {

	private CFGrammar grammar;

	// probabilities for choosing a specific production in a rule
	private Map<Rule, Probabilities> probabilities;

	private Phenotype phenotype; // generated phenotype

	private int maxDepth; // upper limit for the generated tree

	public final int MIN_WEIGHT = 0;

	public final int MAX_WEIGHT = 100;

	public final int DELTA = 10;

	private double probRecursive = 0.2;
	
	/** Index for the creation of new IDs */
	private int newIdIndex = 0;
	
	/** Index for the choice of IDs from the pool, just to have different IDs for the same type */
	private int poolIdIndex = 0;
	
	/** Type t -> [id1, id2, id3, ...] */
	private HashMap<String, Set<String>> identifierPool;
	
	/** Type t -> [id1, id2, id3, ...] */
	private HashMap<String, Set<String>> tempIdentifierPool;

	/** Set of identifiers that are generated, but not declared */
	private HashMap<String, Set<String>> undeclaredIdentifiers;
	
	/** Stack of identifiers for each scope */
	private Stack<HashMap<String, Set<String>>> scopeStack;
	
	/** Base types that can be employed, each with its list of properties */
	private static Map<String, List<String>> baseTypes;

	/**
	 * Constructs a new GPIndividualFactory that generates new GPIndividuals from the file path
	 */
	public GPAnnotatedIndividualFactory(String grammarPath, String lrndGrmFile, double probRec, int maxDepth, boolean applySmoothing) {
		grammar = new CFGrammar(grammarPath);
		// baseTypes is static, so every factory shares the table of whichever constructor ran
		// last.
		baseTypes = CFGrammar.getBaseTypes();
		this.maxDepth = maxDepth;
		probRecursive = probRec;
		// An empty path counts as none. main passes "", so it always computes probabilities.
		if (lrndGrmFile != null && !"".equals(lrndGrmFile)) {
			// if a learned-probabilities file is given, read learned probabilities
			probabilities = loadLearnedProbabilities(grammar, lrndGrmFile, applySmoothing);
		} else {
			// otherwise compute probabilities
			probabilities = TreeUtils.computeProbabilities(grammar, probRecursive);
		}
	}

	/**
	 * Constructs a new GPIndividualFactory that generates new GPIndividuals from the file path, given a set of initial
	 * weights; random weights are used if none are given
	 */
	public GPAnnotatedIndividualFactory(String path, ArrayList<int[]> weights, double probRec, int maxDepth) {
		grammar = new CFGrammar(path);
		baseTypes = CFGrammar.getBaseTypes();
		this.maxDepth = maxDepth;
		probRecursive = probRec;
		if (weights == null || weights.size() == 0) {
			weights = getRandomWeights();
		}
		probabilities = TreeUtils.computeProbabilities(grammar, weights);
	}

	/**
	 * Returns a GPIndividual built with the configuration specified when this factory was constructed.
	 */
	public GPIndividual getNewIndividual() {
		initializeIdPool(null);
		
		GPIndividual individual = new GPIndividual();
		
		buildTree(individual, grammar.getStartSymbol());
		
		individual.setSymbolTable(identifierPool);
		individual.setUndeclaredIdentifiers(undeclaredIdentifiers);
		individual.setNewIdIndex(newIdIndex);
		individual.setPoolIdIndex(poolIdIndex);
		individual.setDeclarator(grammar.getDeclarator());
		individual.setBaseTypes(baseTypes);
		
		individual.declareMissingIdentifiers();
		
		return individual;
	}
	
	private void initializeIdPool(GPIndividual ind) {
		if (ind != null) {
			newIdIndex = ind.getNewIdIndex();
			poolIdIndex = ind.getPoolIdIndex();

			// The sets are copied too, so a regrowth that fails leaves the individual's own alone.
			identifierPool = new HashMap<>();
			identifierPool.putAll(Utils.cloneMapOfSets(ind.getSymbolTable()));
			
			undeclaredIdentifiers = new HashMap<>();
			undeclaredIdentifiers.putAll(Utils.cloneMapOfSets(ind.getUndeclaredIdentifiers()));
		} else {
			newIdIndex = 0;
			poolIdIndex = 0;
			
			identifierPool = getEmptyIdentifierPool();
			
			undeclaredIdentifiers = getEmptyIdentifierPool();
		}
		
		/* Initialize temporary identifier pool */
		tempIdentifierPool = new HashMap<>();
		
		/* Initialize the scope stack */
		scopeStack = new Stack<HashMap<String, Set<String>>>();
	}
	
	private HashMap<String, Set<String>> getEmptyIdentifierPool() {
		HashMap<String, Set<String>> pool = new HashMap<>();
		for (Map.Entry<String, List<String>> entry : baseTypes.entrySet())
			pool.put(entry.getKey(), new HashSet<String>());
		return pool;
	}
	
	/**
	 * Constructs an id for the given type
	 * 
	 * @param type	The type for which we should create an id
	 * @param pool	If true, the id is named and counted as a pool id, otherwise as a new one
	 */
	private String idName(String type, boolean pool) {
		// Array types are renamed first, so "int[]" becomes "intp_arr". Pool ids get "p_" plus the
		// pool counter and new ones "_" plus the new counter. With poolIdIndex 2, type "int"
		// yields "intp_2" and the counter becomes 3.
		if (type.contains("[]"))
			type = type.substring(0, type.indexOf('[')) + "p_arr";
		
		String id = "";
		if (pool)
			id = type + "p_"  + (poolIdIndex++);
		else
			id = type + "_" + (newIdIndex++);
		return id;
	}


	/**
	 * Returns a GPIndividual whose root is rootNodeValue
	 */
	public GPIndividual getNewIndividual(Symbol rootNodeValue) {
		// The identifier state starts afresh, as in getNewIndividual(), but is not stored in the
		// individual.
		initializeIdPool(null);
		GPIndividual ind = new GPIndividual();
		buildTree(ind, rootNodeValue);
		return ind;
	}

	/**
	 * Load production probabilities from file
	 */
	public static Map<Rule, Probabilities> loadLearnedProbabilities(CFGrammar grm, String lrndGrmFile, boolean applySmoothing) {
		Map<String, Double> learnedProbs = TreeUtils.readLearnedProbabilities(lrndGrmFile);
		Map<Rule, Probabilities> probs = new HashMap<Rule, Probabilities>();
		for (Rule rule : grm.getRules()) {
			Probabilities map = new Probabilities();
			for (Production p : rule) {
				String key = rule.getLHS() + "::=" + p.toString();
				map.put(p, learnedProbs.get(key));
			}
			// apply smoothing to learned probabilities
			if (applySmoothing)
				smooth(rule, map);
			probs.put(rule, map);
		}
		return probs;
	}

	/**
	 * Gives every production whose learned probability is exactly 0.0 a floor of 0.01 and takes
	 * that amount evenly from the others. With 4 productions of which 1 is zero, that one gets
	 * 0.01 and each of the other 3 loses 0.01 / 3, about 0.0033, so the total is unchanged. One
	 * too small to give its share keeps its probability, and the total then grows by that share.
	 * Null probabilities are not counted as zero, and stay null.
	 */
	private static void smooth(Rule rule, Probabilities probabilities) {
		Map<Production, Double> map = probabilities.getMap(); // really mutable!
		Set<Production> zeroPrProds = new HashSet<Production>();
		for (Entry<Production, Double> entry : map.entrySet())
			if (entry.getValue() != null && Double.compare(entry.getValue(), 0.0) == 0)
				zeroPrProds.add(entry.getKey());
		double MIN_PROB = 0.01;
		int numZeroProbs = zeroPrProds.size();
		if (numZeroProbs > 0) {
			// A rule whose productions all learned zero becomes uniform instead: with 4 such
			// productions each gets 1.0 / 4 = 0.25. The penalty below then divides by zero, which
			// gives Infinity in double arithmetic, and no entry uses it.
			if (numZeroProbs == map.size())
				MIN_PROB = 1.0 / numZeroProbs; // all productions
													// have p=0 => equal
													// probabilities
			double neededTotal = numZeroProbs * MIN_PROB;
			double penality = neededTotal / (map.size() - numZeroProbs); // "cost"
																			// for
																			// other
																			// productions
			for (Entry<Production, Double> entry : map.entrySet()) {
				// setValue writes through to the map held by the Probabilities object, so the
				// rule's probabilities change in place.
				if (zeroPrProds.contains(entry.getKey()))
					entry.setValue(MIN_PROB);
				else if (entry.getValue() != null && entry.getValue() > penality)
					entry.setValue(entry.getValue() - penality);
			}
		}
	}

	/**
	 * Builds the derivation tree rooted at root and sets it, its phenotype and its validity on the given individual.
	 * Returns the derivation tree.
	 */
	public NimbleTree<Symbol> buildTree(GPIndividual ind, Symbol root) {

		boolean valid = false;
		NimbleTree<Symbol> dt = new NimbleTree<Symbol>(new Symbol(root));
		phenotype = new Phenotype();

		valid = grow(dt);
		ind.setPhenotype(new Phenotype(phenotype));
		ind.setValid(valid);
		ind.setDerivationTree(dt);
		return dt;
	}
	
	public boolean buildMutantTree(NimbleTree<Symbol> dt, GPIndividual oldIndividual) {
		initializeIdPool(oldIndividual);
		// phenotype is created by buildTree, so buildTree must run first. The old individual's
		// symbol table, undeclared ids and counters change only when the regrown tree is valid.
		phenotype.clear();
		
		boolean valid = grow(dt);
		
		if (valid) {
			oldIndividual.getSymbolTable().clear();
			oldIndividual.getSymbolTable().putAll(identifierPool);
			oldIndividual.getUndeclaredIdentifiers().clear();
			oldIndividual.getUndeclaredIdentifiers().putAll(undeclaredIdentifiers);
			oldIndividual.setNewIdIndex(newIdIndex);
			oldIndividual.setPoolIdIndex(poolIdIndex);
		} else {
			identifierPool.clear();
			undeclaredIdentifiers.clear();
		}
		
		return valid;
	}

	
	public boolean grow(NimbleTree<Symbol> dt) {
		
		// Depth is checked before the node's type, so a terminal deeper than maxDepth also fails.
		if (dt.getDepth() > maxDepth)
			return false;
		else if (dt.getCurrentNode().getData().getType() == SymbolType.TSymbol) {
			// add terminal symbol to phenotype
			phenotype.add(dt.getCurrentNode().getData());
			return true;
		} else {
			Rule rule = grammar.findRule(dt.getCurrentNode().getData());
			if (rule != null) {
				// get possible productions
				Set<Production> possibleProductions = TreeUtils.getPossibleProductions(dt, rule, maxDepth);
				if (possibleProductions.isEmpty())
					return false;
				
				Production prod = selectAnnotatedProduction(rule, possibleProductions, dt.getCurrentNode().getData().getAnnotatedType());
				
				if (prod == null)
					return false;
				
				// The scope is pushed before the children grow, so lookups inside them see it
				// first.
				if (rule.getLHS().opensNewScope()) {
					scopeStack.push(getEmptyIdentifierPool());
				}
				
				boolean result = true;
				
				// Once a child fails, && short-circuits: the remaining symbols are still added as
				// children but are never expanded.
				for (Symbol symbol : prod) {
					dt.addChild(symbol);
					TreeNode<Symbol> parent = dt.getCurrentNode();
					dt.setCurrentNode(parent.getEnd());
					result = result && grow(dt);
					// Returns to the parent so the next symbol is added as a sibling.
					dt.setCurrentNode(parent);
				}
				
				/* If we need to, we can now give all the identifiers that have been created to the upper level */
				/* First of all, check if we're in a scope */
				if (result) {
					if (rule.getLHS().opensNewScope()) {
						scopeStack.pop();
					} 
					
					// Identifiers created under this node are moved into the innermost open scope,
					// or into the global pool if no scope is open. Keys in the temporary pool must
					// be base-type names, since scopes and the global pool only hold those keys.
					if (!scopeStack.empty()) {
						for (Entry<String, Set<String>> entry : tempIdentifierPool.entrySet()) {
							scopeStack.peek().get(entry.getKey()).addAll(entry.getValue());
						}
					} 
					else {
						for (Entry<String, Set<String>> entry : tempIdentifierPool.entrySet()) {
							identifierPool.get(entry.getKey()).addAll(entry.getValue());
						}
					}
					
					tempIdentifierPool.clear();
					
				} else {
					tempIdentifierPool.clear();
				}
				
				return result;
			} else
				return false;
		}
	}
	
	public Production selectAnnotatedProduction(Rule rule, Set<Production> possibleProductions, List<String> lhsTypes) {
		
		Production selected = null;
		
		if (isIdentifierRule(rule)) {
			/* We assume it is a correct rule, so @id: type list */
			Production p = rule.get(0);
			String id = null;
			
			List<String> annotatedTypes = p.get(0).getAnnotatedType();
			String annotatedType = annotatedTypes.get(0);
			
			if ("new()".equals(annotatedType)) {
				String lhsType = lhsTypes.get(0);
				
				id = idName(lhsType, false);
				
				/* It needs to be added to the temporary pool */
				String key = lhsType.substring(0, lhsType.length() - 1);
				
				// The lhs type of a new() slot carries one trailing marker character, which is
				// dropped for the pool key, so "intn" is pooled under "int".
				if (!tempIdentifierPool.isEmpty() && tempIdentifierPool.containsKey(key)) {
					tempIdentifierPool.get(key).add(id);
				} else {
					Set<String> newIds = new HashSet<>();
					newIds.add(id);
					tempIdentifierPool.put(key, newIds);
				}
				
			} else {
				// A wildcard is replaced in the caller's list by a random base type, so the symbol
				// keeps that type.
				if (lhsTypes.get(0).equals("*")) {
					lhsTypes.set(0, Randomness.choice(baseTypes.keySet()));
				}
				
				String lhsType = lhsTypes.get(0);
				
				/* Look into scope */
				if (!scopeStack.empty()) {
					// Searches scopes from innermost to outermost and stops at the first one that
					// yields an id. The global pool is tried only after all scopes.
					int i = scopeStack.size() - 1;
					
					while (id == null && i >= 0) {
						HashMap<String, Set<String>> top = scopeStack.get(i--);
						
						if (!top.isEmpty()) {
							id = Randomness.choice(top.get(lhsType));
						}
					}
				}
				
				if (id == null)
					id = Randomness.choice(identifierPool.get(lhsType));
				
				if (id == null) {
					/* If no identifier is available in the pool, create a new one unless the type's flag forbids it */
					if (Boolean.parseBoolean(baseTypes.get(lhsType).get(1)))
						return null;
					
					// An id made up here is also recorded as undeclared, and getNewIndividual
					// later calls declareMissingIdentifiers on those.
					id = idName(lhsType, true);
					identifierPool.get(lhsType).add(id);
					undeclaredIdentifiers.get(lhsType).add(id);
				}
			}
			
			selected = (Production) p.clone();
			selected.get(0).setSymbolString(id);
			return selected;
		}
		
		// Annotations are handled as four slots, and an empty lhs list becomes four wildcards.
		// lhsTypes, getPossibleTypes and getExclusiveMatch must each have at least four entries.
		if (lhsTypes.isEmpty())
			for (int i = 0; i < 4; i++)
				lhsTypes.add("*");
		
		Set<Production> candidates = new HashSet<>();
		for (Production p : possibleProductions) {
			List<Set<String>> possibleTypes = p.getPossibleTypes();
			
			if (compatible(lhsTypes, possibleTypes, p.getExclusiveMatch()))
				candidates.add(p);
		}

		if (candidates.isEmpty())
			return null;
		
		// As in GPIndividualFactory, a rule's only production is taken without probabilities:
		// computeProbabilities(grammar, weights) gives such a rule none.
		selected = (Production) (rule.size() > 1 ? TreeUtils.selectProduction(rule, candidates, probabilities) : rule.get(0)).clone();

		propagateTypes(lhsTypes, selected);
			
		return selected;
	}
	
	@SuppressWarnings("unused")
	private String chooseRandomType(String[][] types) {
		String type = null;
		
		// Draws rows again until one has a non-null first entry.
		do {
			int i = Randomness.nextInt(types.length);
			type = types[i][0];
		} while (type == null);
		
		return type;
	}
	
	private boolean isIdentifierRule(Rule rule) {
		return rule.size() == 1 && rule.get(0).size() == 1 && rule.get(0).get(0).getSymbolString().equalsIgnoreCase("@id"); 
	}
	
	private boolean compatible(List<String> lhsTypes, List<Set<String>> possibleTypes, boolean[] exclusive) {
		
		boolean compatible = true;
		
		for (int idx = 0; idx < 4; idx++) {
			String lhsType = lhsTypes.get(idx);
			
			// An exclusive slot needs the lhs type listed exactly, and this includes a wildcard.
			// Other slots pass when either side is "*".
			if (exclusive[idx]) {
				if (!possibleTypes.get(idx).contains(lhsType)) {
					compatible = false;
					break;
				}
			} else  if (!lhsType.equals("*") && !possibleTypes.get(idx).contains("*") && !possibleTypes.get(idx).contains(lhsType)) {
				compatible = false;
				break;
			}
		}
		return compatible;
	}

	
	public void propagateTypes(List<String> lhsTypes, Production selected) {
		
		List<Set<String>> possibleTypes = selected.getPossibleTypes();
		List<String> namedAnnotation = new ArrayList<>();
		
		// Resolves wildcard slots from the production's possible types and changes the caller's
		// list. namedAnnotation keeps the chosen type for each slot, and the "$" annotations below
		// refer to it.
		for (int i = 0; i < 4; i++)
			if (lhsTypes.get(i).equals("*")) {
				String choice = Randomness.choice(possibleTypes.get(i));
				lhsTypes.set(i, choice);
				namedAnnotation.add(choice);
			}
			else {
				String choice = Randomness.choice(new String[] { lhsTypes.get(i) });
				namedAnnotation.add(choice);
			}
 		
		for (Symbol s : selected) {
			List<String> annotatedType = s.getAnnotatedType();
			for (int i = 0; i < 4; i++) {
				String currentAnnotation = annotatedType.get(i);
				
				// A comma list picks one of its types and rebinds the slot's named type. It is
				// tested before "$", so a "$" annotation containing a comma takes this branch.
				if (!lhsTypes.get(i).equals("*")) {
					if (currentAnnotation.equals("*"))
						annotatedType.set(i, lhsTypes.get(i));
					else if (currentAnnotation.contains(",")) {
						String t = Randomness.choice(currentAnnotation.split(","));
						annotatedType.set(i, t);
						namedAnnotation.set(i, t);
					}
					else if (currentAnnotation.startsWith("$")) {
						if (currentAnnotation.endsWith("n"))
							annotatedType.set(i, namedAnnotation.get(i) + "n");
						else if (currentAnnotation.endsWith("e")) {
							// Strips the array suffix, so the named type must contain '[': "int[]"
							// becomes "int".
							annotatedType.set(i, namedAnnotation.get(i).substring(0, namedAnnotation.get(i).indexOf('[')));
						}
						else if (currentAnnotation.endsWith("a"))
							annotatedType.set(i, namedAnnotation.get(i) + "[]");
						else
							annotatedType.set(i, namedAnnotation.get(i));
					}
				} else {
					// Per ogni annotazione
					if (!currentAnnotation.equalsIgnoreCase("*") && !currentAnnotation.startsWith("$")) {
						// Any annotation other than "*" or "$" is split on commas and one part is
						// chosen.
						String t = Randomness.choice(currentAnnotation.split(","));
						annotatedType.set(i, t);
						namedAnnotation.set(i, t);
					} else if (currentAnnotation.startsWith("$")) {
						if (currentAnnotation.endsWith("n"))
							annotatedType.set(i, namedAnnotation.get(i) + "n");
						else if (currentAnnotation.endsWith("e")) {
							annotatedType.set(i, namedAnnotation.get(i).substring(0, namedAnnotation.get(i).indexOf('[')));
						}
						else if (currentAnnotation.endsWith("a"))
							annotatedType.set(i, namedAnnotation.get(i) + "[]");
						else
							annotatedType.set(i, namedAnnotation.get(i));
					}
					else {
						if (!possibleTypes.get(i).isEmpty() && !possibleTypes.get(i).contains("*"))
							annotatedType.set(i, Randomness.choice(possibleTypes.get(i)));
					}
				}
			}
		}
	}
	
	private Production selectShortestPath(Rule rule) {
		// Ties keep the earliest production with the minimum depth.
		int min = Integer.MAX_VALUE;
		int index = 0;
		for (Production p : rule)
			if (p.getMinimumDepth() < min) {
				min = p.getMinimumDepth();
				index = rule.indexOf(p);
			}

		return rule.get(index);
	}
	
	private void handleTypePropagation(List<String> lhsTypes, Production selected) {
		
		if (lhsTypes != null && !lhsTypes.isEmpty()) {
			
			for (Symbol s : selected) {
				List<String> annotatedType = s.getAnnotatedType();
				if (annotatedType != null && !annotatedType.isEmpty()) {
					List<String> typeToPropagate = new ArrayList<>();
					int idx = 0;
					for (String type : annotatedType) {
						if (idx < lhsTypes.size()) {
							String lhsType = lhsTypes.get(idx++);
							if (type.startsWith("$") && type.endsWith("n"))
								typeToPropagate.add(lhsType + "n");
							else if (type.startsWith("$") && type.endsWith("e")) {
								typeToPropagate.add(lhsType.substring(0, lhsType.indexOf('[')));
							}
							else if (type.startsWith("$") && type.endsWith("a"))
								typeToPropagate.add(lhsType + "[]");
							else if (type.startsWith("$"))
								typeToPropagate.add(lhsType);
						}
					}
					s.setAnnotatedType(typeToPropagate);
				} else {
					s.getAnnotatedType().addAll(lhsTypes);
				}
			}
		} else {
			boolean first = true;
			List<String> typeToPropagate = new ArrayList<>();
			for (Symbol s : selected) {
				List<String> annotatedType = s.getAnnotatedType();
				int idx = 0;
				for (String type : annotatedType) {
					if (first && !type.isEmpty()) {
						typeToPropagate.add(Randomness.choice(type.split(",")));
					} else if (!first && type.startsWith("$") && type.endsWith("n")) {
						s.getAnnotatedType().set(idx, typeToPropagate.get(idx) + "n");
					} else if (!first && type.startsWith("$")) {
						s.getAnnotatedType().set(idx, typeToPropagate.get(idx));
					}
					idx++;
				}
			
				if (first && !typeToPropagate.isEmpty()) {
					s.getAnnotatedType().addAll(typeToPropagate);
					first = false;
				}
			}
		}
	}

	public CFGrammar getGrammar() {
		return grammar;
	}

	/**
	 * Returns an ArrayList with a random int[] of weights for each rule that has more than one production
	 */
	public ArrayList<int[]> getRandomWeights() {
		ArrayList<int[]> weights = new ArrayList<int[]>();
		// Weights go only to rules with more than one production, in getRules order, so a position
		// in the list need not match the rule's position.
		for (Rule r : grammar.getRules()) {
			int size = r.size();
			if (size > 1) {
				int w[] = new int[size];
				for (int i = 0; i < size; i++) {
					w[i] = Randomness.nextInt(MIN_WEIGHT, MAX_WEIGHT) + 1;
				}
				weights.add(w);
			}
		}
		return weights;
	}

	/**
	 * args[0] is the path to the bnf grammar
	 */
	public static void main(String[] args) {

		if (args.length < 3) {
			System.out
					.println("Usage: java -jar gp.jar path-to-grammar-file max-tree-depth prob-recursive [number-of-strings-to-generate]");
			System.exit(1);
		}

		String path = args[0];
		String lrndPath = "";
		int depth = Integer.parseInt(args[1]);
		double probRecursive = Double.parseDouble(args[2]);

		int numStrings = 1;
		// With more than four arguments the count stays at 1.
		if (args.length == 4)
			numStrings = Integer.parseInt(args[3]);
		boolean applySmoothing = false;
		
		GPAnnotatedIndividualFactory factory = new GPAnnotatedIndividualFactory(path, lrndPath, probRecursive, depth, applySmoothing);
		Assert.assertNotNull(factory);
		
		GPIndividual individual = null;

		// Invalid individuals are discarded. i counts only valid ones, so the loop runs until
		// numStrings of them are printed.
		for (int i = 0; i < numStrings; ) {
			individual = factory.getNewIndividual();
			if (individual.isValid()) {
				
				System.out.println(individual);
				System.out.println("\n");
				i++;
				
			}
		}
	}
}
