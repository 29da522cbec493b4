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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Assert;

/**
 * Provides functionality to create random individuals
 */
public class GPIndividualFactory {
	
	// Reference to main context-free grammar
	private CFGrammar grammar;
	// Map containing probabilities associated to production rules
	private Map<Rule, Probabilities> probabilities;
	
	/**
	 * panicModeEnabled is only read, never set to true, so going past maxDepth makes grow fail
	 * instead of switching to shortest-path selection.
	 */
	private boolean panicMode = false;
	private boolean panicModeEnabled = false;
	
	/**
	 * Shared factory state, reset by every buildTree. Concurrent builds on one factory would mix
	 * their terminals.
	 */
	private Phenotype phenotype = new Phenotype();
	// Maximum depth for GPIndividuals
	private int maxDepth;
	// These are used for generating weights
	public final int MIN_WEIGHT = 0;
	public final int MAX_WEIGHT = 100;
	public final int DELTA = 10;
	
	//probability assigned to recursive productions if they belong to a rule that contains non-recursive ones too
	private double probRecursive = 0.2; 
		
	public GPIndividualFactory(String grmFile, String lrndGrmFile, double probRec, int depth, boolean applySmoothing) {
		grammar = new CFGrammar(grmFile);
		maxDepth = depth;
		probRecursive = probRec;
		// A null or empty learned-grammar path means the probabilities are computed from the
		// grammar using probRecursive.
		if(lrndGrmFile == null || "".equals(lrndGrmFile))
			probabilities = TreeUtils.computeProbabilities(grammar, probRecursive);
		else
			probabilities = loadLearnedProbabilities(grammar, lrndGrmFile, applySmoothing);
	}

	/**
	 * Constructor
	 * @param grmFile - Path to grammar file
	 * @param weights - Initialization weights
	 * @param probRec - probability of recursive productions
	 * @param depth   - Max tree depth (> 0)
	 */
	public GPIndividualFactory(String grmFile, ArrayList<int[]> weights, double probRec, int depth) {
		grammar = new CFGrammar(grmFile);
		maxDepth = depth;
		probRecursive = probRec;
		// With no weights given, each rule with more than one production gets one random weight
		// array.
		if(weights == null || weights.size() == 0) 
			weights = getRandomWeights();
		probabilities = TreeUtils.computeProbabilities(grammar, weights);
	}
	
	/**
	 * Creates a new GPIndividual from the start symbol
	 */
	public GPIndividual getNewIndividual() {
		GPIndividual individual = new GPIndividual();
		buildTree(individual, grammar.getStartSymbol());
		return individual;
	}
	
	/**
	 * Creates a new GPIndividual starting from a given symbol
	 */
	public GPIndividual getNewIndividual(Symbol root) {
		GPIndividual individual = new GPIndividual();
		buildTree(individual, root);
		return individual;
	}
	
	/*
	 * This method loads the learned probabilities and maps them to corresponding rules of the grammar.
	 * NOTE: if a production is not present in the learned grammar, an error is printed and a null probability is stored. 
	 */
	public static Map<Rule, Probabilities> loadLearnedProbabilities(CFGrammar grm, String lrndGrmFile, boolean applySmoothing) {
		Map<String, Double> learnedProbs = TreeUtils.readLearnedProbabilities(lrndGrmFile);
		Map<Rule, Probabilities> probs = new HashMap<Rule, Probabilities>();
		for(Rule rule: grm.getRules()) {
			Double d;
			Probabilities map = new Probabilities();
			for(Production p: rule) {
				// Keys must match the learned file exactly in the form "LHS::=production". A
				// missing key stores a null probability.
				String key = rule.getLHS()+"::="+p.toString();
				d = learnedProbs.get(key);
				if(d == null)
					 System.err.println("Null probs. for :"+key);
				map.put(p, d);
			}
			if(applySmoothing) 
				smooth(rule, map);
			
			probs.put(rule, map);
		}
		
		return probs;
	}
	
	
	/**
	 * Raises zero probabilities to 0.01 and takes the same total evenly from the others, so the
	 * sum is unchanged. For example, {0.5, 0.5, 0} becomes {0.495, 0.495, 0.01}. If all n are
	 * zero, each becomes 1/n. A production too small to give its share keeps its probability,
	 * and the sum then exceeds 1 by that share. Null probabilities stay null.
	 */
	private static void smooth(Rule rule, Probabilities probabilities) {
		Map<Production, Double> map = probabilities.getMap();
		Set<Production> zeroPrProds = new HashSet<Production>();
		for(Map.Entry<Production, Double> entry: map.entrySet()) {
			if(entry.getValue() != null && Double.compare(entry.getValue(), 0.0) == 0) {
				zeroPrProds.add(entry.getKey());
			}
		}
		double MIN_PROB = 0.01;
		int numZeroProbs =  zeroPrProds.size(); 
		if(numZeroProbs > 0) {
			//case in which all productions receive zero probability
			if(numZeroProbs == map.size()) {
				MIN_PROB = 1.0/numZeroProbs;
			}
			double neededTotal = numZeroProbs*MIN_PROB;
			// When every production is zero, this double division gives Infinity rather than
			// throwing, and the value is never applied.
			double penality = neededTotal/(map.size() - numZeroProbs);
			for(Map.Entry<Production, Double> entry: map.entrySet()) {
				if(zeroPrProds.contains(entry.getKey())) 
					entry.setValue(MIN_PROB);
				else if(entry.getValue() != null && entry.getValue() > penality)
					entry.setValue(entry.getValue() - penality);
			}
		}
		
		
	}
	
	/**
	 * Builds a derivation tree by iterating over the grammar rules starting from the given root symbol
	 * and stores the resulting tree, phenotype and validity in the given individual.
	 * TSymbol: if a terminal symbol is found, then it is added to the phenotype
	 * Non-terminal: a production is selected and each of its symbols is grown recursively
	 * @param ind individual 
	 */
	public NimbleTree<Symbol> buildTree(GPIndividual ind, Symbol root) {
		boolean valid = false;

		//create a new derivation tree rooted at a copy of the root symbol
		NimbleTree<Symbol> dt = new NimbleTree<Symbol>(new Symbol(root));
		// Reset per build because grow appends terminals to this field.
		phenotype = new Phenotype();
		panicMode = false;
		valid = grow(dt);
		ind.setPhenotype(new Phenotype(phenotype));
		ind.setValid(valid);
		ind.setDerivationTree(dt);
		return dt;
	}
	
	/**
	 * Grows a randomly created program from the current node of the derivation tree
	 * @param dt 		Derivation tree to grow 
	 * @return
	 */
	public  boolean grow(final NimbleTree<Symbol> dt) {
		if(dt.getDepth() > maxDepth) {
			if(!panicModeEnabled)
				return false;
			else if(!panicMode) {
				System.err.println("Entering panic mode!!");
				panicMode = true;
			}
		}
		
		if (dt.getCurrentNode().getData().getType() == SymbolType.TSymbol) {			
			/*
			 * if a terminal symbol is found, then it is added to the phenotype
			 */
			Symbol terminal = dt.getCurrentNode().getData();
			if(terminal.isIdentifier()) {
				terminal.getSymbolStringId();
			}
			
			phenotype.add(terminal);
			return true;
		} 
		//find the rule corresponding to the current symbol
		Rule rule = grammar.findRule(dt.getCurrentNode().getData());
		if (rule != null) {
			Production prod;
			//if there are more than one possible productions for the current nonTerminal then select one
			//else take the only production
			if (rule.size() > 1) { 
				//select a production in accordance with current mode and depth
				Set<Production> possibleProductions = TreeUtils.getPossibleProductions(dt, rule, maxDepth);
				// No production fits the remaining depth, so the individual is invalid.
				if(possibleProductions.isEmpty()) 
					return false;
				if(panicMode) 
					prod = selectShortestPath(rule);
				else 
					prod = TreeUtils.selectProduction(rule, possibleProductions, probabilities);
			} else {
				prod = rule.get(0);
			}
			boolean result = true;
			// Each child is attached, the cursor moves to it to grow it, then returns to the
			// parent so the next sibling attaches there. The non-short-circuit &= keeps growing
			// siblings after a failure.
			for (Symbol symbol : prod) {
				dt.addChild(symbol);
				TreeNode<Symbol> parent = dt.getCurrentNode();
				dt.setCurrentNode(parent.getEnd());
				result &= grow(dt);
				dt.setCurrentNode(parent);
			}
			return result;
		}		
		// A non-terminal with no rule cannot be expanded.
		return false;
	}

	
	/*
	 * Selects shortest path from among possible productions for the next search started from the currentSymbol
	 */
	private Production selectShortestPath(Rule rule) {
		// On a tie the first production with the lowest minimum depth wins, because only a
		// strictly smaller depth replaces it.
		int min = Integer.MAX_VALUE;
		int index = 0;
		for(Production p: rule) {
			if(p.getMinimumDepth() < min) {
				min = p.getMinimumDepth();
				index = rule.indexOf(p);
			}
		}
		return rule.get(index);
	}
	
	public CFGrammar getGrammar() {
		return grammar;
	}
	
	
	public ArrayList<int[]> getRandomWeights() {
		ArrayList<int[]> weights = new ArrayList<int[]>();
		for(Rule r: grammar.getRules()) {
			int size = r.size();
			if (size > 1) {
				int[] w = new int[size];
				for (int i = 0; i < w.length; i++) {
					// +1 required to avoid zero values
					w[i] = Randomness.nextInt(MIN_WEIGHT, MAX_WEIGHT) + 1;
				}
				weights.add(w);
			}
		}
		return weights;
	}
	
	public static void main(String[] args) {
		if(args.length < 3) {
			System.out.println("Usage: java -jar gp.jar path-to-grammar-file max-tree-depth prob-recursive [number-of-strings-to-generate]");
			System.exit(1);
		}
		String path = args[0]; // Path to grammar file
		String lrndPath = ""; // Path to learned grammar file
		int depth = Integer.parseInt(args[1]);
		double probRecursive = Double.parseDouble(args[2]);
		
		int numStrings = 1;
		// The count is read only when exactly four arguments are given.
		if(args.length == 4)
			numStrings = Integer.parseInt(args[3]);
		
		boolean applySmoothing = false;
		GPIndividualFactory factory = new GPIndividualFactory(path, lrndPath, probRecursive, depth, applySmoothing);
		Assert.assertNotNull(factory);
		for(int i = 0; i < numStrings; i++) {
			GPIndividual individual = factory.getNewIndividual();
			if(individual.isValid()) {
				System.out.println(individual);
				System.out.println("=======================================");
			} else {
				// Invalid individuals are not counted, so the loop runs until numStrings valid
				// ones are printed. If none can be valid, it never ends.
				i--;
			}
		}
	}
}
