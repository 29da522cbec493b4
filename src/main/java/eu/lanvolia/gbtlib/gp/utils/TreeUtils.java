package eu.lanvolia.gbtlib.gp.utils;

import com.rits.cloning.Cloner;

import eu.lanvolia.gbtlib.gp.grammar.CFGrammar;
import eu.lanvolia.gbtlib.gp.grammar.NimbleTree;
import eu.lanvolia.gbtlib.gp.grammar.Probabilities;
import eu.lanvolia.gbtlib.gp.grammar.Production;
import eu.lanvolia.gbtlib.gp.grammar.Rule;
import eu.lanvolia.gbtlib.gp.grammar.Symbol;
import eu.lanvolia.gbtlib.gp.grammar.SymbolType;
import eu.lanvolia.gbtlib.gp.grammar.TreeNode;
import eu.lanvolia.gbtlib.utils.Randomness;
import eu.lanvolia.gbtlib.utils.Utils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * 
 * Utility methods for the manipulation of trees
 *
 */
public class TreeUtils {

	/**
	 * Swaps two subtrees that might belong to two different trees
	 * 
	 * @param tree1
	 * @param node1
	 * @param tree2
	 * @param node2
	 */
	public static void swap(NimbleTree<Symbol> tree1, TreeNode<Symbol> node1,
			NimbleTree<Symbol> tree2, TreeNode<Symbol> node2) {
		
		// Parents and indices are read before any relinking. If both nodes share one parent, the
		// second lookup still finds node2 by identity.
		TreeNode<Symbol> parent1 = node1.getParent();
		TreeNode<Symbol> parent2 = node2.getParent();
		
		// The parents receive copies. The original node1 and node2 objects are not reattached
		// anywhere.
		TreeNode<Symbol> newNode2 = new TreeNode<Symbol>(node2);
		TreeNode<Symbol> newNode1 = new TreeNode<Symbol>(node1);
		
		if (parent1 != null && parent2 != null) {
			int index1 = Utils.indexOf(node1, parent1);
			int index2 = Utils.indexOf(node2, parent2);
			
			parent1.set(index1, newNode2);
			newNode2.setParent(parent1);
			
			parent2.set(index2, newNode1);
			newNode1.setParent(parent2);
		} else {
			// A node without a parent is its tree's root, so the swapped copy becomes the new
			// root. A node that has one is replaced in it as above.
			if (parent1 == null) {
				tree1.setRoot(newNode2);
			} else {
				parent1.set(Utils.indexOf(node1, parent1), newNode2);
				newNode2.setParent(parent1);
			}
			if (parent2 == null) {
				tree2.setRoot(newNode1);
			} else {
				parent2.set(Utils.indexOf(node2, parent2), newNode1);
				newNode1.setParent(parent2);
			}
		}
		
	}
	
	/**
	 * Returns the possible productions for this rule in a given tree (dt), at the depth of its current node.
	 * We have to consider that any candidate production adds its minimum depth to the tree, 
	 * so the check is made as CurrentDepth + 1 + MinimumDepth <= MaxDepth.
	 * 
	 * @param dt 
	 * @param rule
	 * @param maxDepth
	 * @return the productions that fit within maxDepth
	 */
	public static Set<Production> getPossibleProductions(NimbleTree<Symbol> dt, Rule rule, int maxDepth) {
		
		Set<Production> possibleRules = new HashSet<Production>();

		for (Production p : rule) {
			// Example: current depth 3 and minimum depth 2 give 3+1+2=6. This passes for maxDepth
			// 6 and fails for maxDepth 5.
			if (dt.getCurrentNode().getDepth()
					+ 1 
					+ p.getMinimumDepth() <= maxDepth) {
				possibleRules.add(p);
			}
		}

		return possibleRules;
	}

	
	/**
	 * Returns the indices of the possible productions for this rule in a given tree (dt), at the depth of its 
	 * current node.
	 * We have to consider that any candidate production adds its minimum depth to the tree, 
	 * so the check is made as CurrentDepth + 1 + MinimumDepth <= MaxDepth.
	 * 
	 * @param dt 
	 * @param rule
	 * @param maxDepth
	 * @return the indices of the productions that fit within maxDepth
	 */
	public static ArrayList<Integer> getPossibleProductionIndices(NimbleTree<Symbol> dt, Rule rule, int maxDepth) {
		
		ArrayList<Integer> possibleRules = new ArrayList<Integer>();
		
		// i advances for every production, rejected ones included. Returned indices are therefore
		// positions in the rule's iteration order.
		int i = 0;
		for (Production p : rule) {
			if (dt.getCurrentNode().getDepth()
					+ 1 
					+ p.getMinimumDepth() <= maxDepth) {
				possibleRules.add(i);
			}
			i++;
		}

		return possibleRules;
	}

	
	/**
	 * Returns one of the candidate productions, chosen uniformly at random.
	 * 
	 * @param candidates candidate productions for this rule
	 * @return the selected production
	 */
	public static Production selectRandomProduction(Rule rule, Set<Production> candidates, 
			Map<Rule, Probabilities> probabilities) {
		
		return Randomness.choice(candidates);
	}
	
	
	/**
	 * Returns one of the candidate production according to the current probability distribution.
	 * 
	 * @param candidates candidate productions for this rule
	 * @return the selected production
	 */
	public static Production selectProduction(Rule rule, Set<Production> candidates, 
			Map<Rule, Probabilities> probabilities) {
		
		// probabilities must hold an entry for rule, or this dereference fails.
		Map<Production, Double> m = probabilities.get(rule).getMap();
		
		TreeMap<Double, Production> m1 = buildProbMap(m, candidates);

		if (m1.isEmpty()) {
			/*
			 * This may happen if the candidate productions bear an associated
			 * probability weight of zero
			 */
			return Randomness.choice(candidates);
		}
		Production selected = null;
		// Picks the smallest cumulative key at or above the draw. With A 0.2, B 0.5 and C 0.3, the
		// keys are 0.2, 0.7 and 1.0, so a draw of 0.45 selects B.
		Map.Entry<Double, Production> entry = m1.ceilingEntry(Randomness.nextDouble());
		if (entry == null) {
			/*
			 *  Precision errors (the sum does not exactly add up to 1.0) might cause a 
			 *  value higher than the last entry (which is usually 0.99999.. or 1.000001)
			 */
			selected = m1.lastEntry().getValue();
		} else {
			selected = entry.getValue();
		}
		
		return selected;
	}


	/**
	 * Builds a map containing the probabilities of candidate rules.
	 * 
	 * @param m the map containing the rule (key) to probability (value)
	 * @param candidates the candidate productions
	 * @return a map from cumulative probability to production
	 */
	private static TreeMap<Double, Production> buildProbMap(Map<Production, Double> m, 
			Set<Production> candidates) {

		Map<Production, Double> m2;
		// With fewer candidates than known productions, only the candidates are kept and rescaled
		// to sum to 1. Otherwise m is used unchanged and is not rescaled.
		if (m.size() > candidates.size()) {
			// Only a few candidates...
			m2 = new HashMap<Production, Double>();
			for (Production p : candidates) {
				m2.put(p, m.get(p));
			}
			distributeProbabilities(m2);
		} else {
			m2 = m;
		}

		TreeMap<Double, Production> map = new TreeMap<Double, Production>();

		// If the map contains the production (key) and the associated probability (value),
		// and the production is contained in the candidates, it should be added
		// to the returned map.
		// The approach used here is to update the running probability p, i.e. the sum of all
		// probabilities observed up to the currently considered element, and to add new
		// elements by using this new probability as key, and the corresponding production as 
		// value.
		// This map can now be used to select randomly an element, simply by taking the one
		// which key is the closest but bigger or equal to the randomly generated number
		// between 0 and 1.
		double p = 0.;
		// Key order follows the candidate set's iteration order. That order does not change each
		// production's share of [0, 1].
		for (Production prod : candidates) {
			Double prob = m2.get(prod);
			if (prob == null) {
				continue;
			}
			// Zero weights are skipped. An equal cumulative key would overwrite the previous
			// production in the TreeMap, so keys stay strictly increasing.
			if (prob > 0) {
				p += prob;
				map.put(p, prod);
			}
		}
		
		return map;
	
	}

	
	/**
	 * Scales every value in place so the values sum to 1. old + old/total*leftover equals
	 * old/total. Example: A 0.2 and B 0.3 give a total of 0.5, so A becomes 0.4 and B becomes 0.6.
	 */
	private static void distributeProbabilities(Map<Production, Double> m) {

		double total = 0; 
		for (Double v : m.values()) {
			total += v;
		}
		assert(total < 1);

		double leftover = 1.0 - total;

		for (Map.Entry<Production, Double> entry : m.entrySet()) {
			Double old = entry.getValue();
			double extra = ((old / total) * leftover);  // how much has to be added to this element of the map?
			entry.setValue(old + extra);
		}

		
	}


	/**
	 * Assigns a uniform probability to non recursive rules that is equal to (1 - probRecursive) divided by the 
	 * number of non recursive rules.
	 * Recursive rules are assigned the probRecursive probability divided by the number of recursive rules
	 * 
	 * If only one kind of rules exists (either recursive or not), then the probabilities are distributed 
	 * uniformly to that kind of rules.
	 * 
	 * @param grammar
	 * @param probRecursive
	 * @return
	 */
	public static Map<Rule, Probabilities> computeProbabilities(CFGrammar grammar, double probRecursive) {

		Map<Rule, Probabilities> probs = new HashMap<Rule, Probabilities>();

		for (Rule rule : grammar.getRules()) {
			
			Probabilities map = new Probabilities();
			double p_recursive = 0;
			double p_normal = 0;
			int num_recursive = 0, num_normal = 0;
			// A rule with no productions is still put into the result, with an empty
			// Probabilities.
			if (rule.size()>0) {
					for (Production p : rule) {
					if (p.getRecursive()) 
						num_recursive++;
					else
						num_normal++;
				}

				if (num_recursive == 0 && num_normal > 0) {
					// Only non recursive rules
					p_normal = 1./num_normal;
				}
				else if (num_normal == 0 && num_recursive > 0) {
					// Only recursive rules
					p_recursive = 1./num_recursive;
				} 
				else if (num_normal > 0 && num_recursive > 0) {
					// Both recursive and non recursive rules
					p_recursive = probRecursive/num_recursive;
					// Example: 2 recursive and 3 non-recursive productions with probRecursive 0.4
					// give 0.2 to each recursive and 0.2 to each non-recursive production.
					p_normal = (1.-probRecursive)/num_normal;
				} else {
					throw new RuntimeException("Unable to compute probabilities.");
				}

				// Initialise map of the current rule
				for (int i = 0; i < rule.size(); i++) {
					Production p = rule.get(i);
					if (p.getRecursive())
						map.put(p, p_recursive);
					else
						map.put(p, p_normal);
				}
			}

			probs.put(rule, map);
		}

		return probs;
	}

	
	/**
	 * Reads the probabilities from the learned grammar
	 * 
	 * @param lrndGrmFile File with the grammar learned by the ML algorithm
	 */
	public static Map<String, Double> readLearnedProbabilities(String lrndGrmFile) {
		Map<String, Double> probTable = new HashMap<String, Double>();
		try (BufferedReader reader = new BufferedReader(new FileReader(lrndGrmFile))) {
			
			// Expected line format: probability, left-hand side, "::=", then right-hand-side
			// symbols, all separated by single spaces.
			while (reader.ready()) {
				String line = reader.readLine().trim();
				
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				
				String[] parts = line.split(" ");
				
				// get probability
				double prob = Double.parseDouble(parts[0]);
				
				// get lhs nonterminal, making all lowercase to facilitate matching
				String lhs = parts[1].toLowerCase();
				
				// get ::=
				String colon_colon_equal = parts[2];
				
				Production rhs = new Production();
				
				// get production
				for (int i = 3; i < parts.length; i++) {
					String symbol = parts[i];
					
					SymbolType symbolType = SymbolType.TSymbol;
					// Only nonterminals are lowercased, matching the lowercased left-hand side.
					// Terminals keep their case.
					if (symbol.startsWith("<")) {
						symbolType = SymbolType.NTSymbol;
						symbol = symbol.toLowerCase();
					}
					
					rhs.add(new Symbol(symbol, symbolType));
				}
				
				// The key joins lhs and "::=" without a space. Lookups must build their keys the
				// same way.
				probTable.put(lhs + colon_colon_equal + rhs.toString(), prob);
			}
		} catch (FileNotFoundException e) {
			// Errors are only printed. The caller receives whatever entries were read before the
			// failure, possibly none.
			System.err.println("Unable to locate the file containing the learned grammar: " + lrndGrmFile);
			e.printStackTrace();
		} catch (IOException e) {
			System.err.println("Error reading learned grammar file: " + lrndGrmFile);
			e.printStackTrace();
		}
		
		return probTable;
	}


	/**
	 * Computes the probabilities based on the weights associated with each production for the same non terminal
	 * 
	 * @param grammar
	 * @param weights
	 * @return
	 */
	public static Map<Rule, Probabilities> computeProbabilities(CFGrammar grammar, ArrayList<int[]> weights) {

		Map<Rule, Probabilities> probs = new HashMap<Rule, Probabilities>();

		int variableIndex = 0;

		for (Rule rule : grammar.getRules()) {
			// Rules with at most one production get no entry and consume no weight array. weights
			// lists only the rules with two or more productions, in grammar order.
			if (rule.size() <= 1)	continue;
			
			Probabilities map = new Probabilities();

			// get weights for the current rule
			int[] ruleWeights = weights.get(variableIndex++);

			double totalWeight = 0;
			for (int weight : ruleWeights) {
				totalWeight += weight;
			}

			int i = 0;
			for (Production p : rule) {
				// Example: weights {1, 3} give probabilities 0.25 and 0.75.
				double prob = ruleWeights[i++]/totalWeight;
				map.put(p, prob);
			}

			probs.put(rule, map);
		}

		return probs;
	}


	public static String weightToProbabilities(ArrayList<int[]> weights, CFGrammar grm) {

		StringBuffer sGrammar = new StringBuffer();

		int variableIndex = 0;

		for (Rule rule : grm.getRules()) {
			if (rule.size() <= 1) {
				// A rule with a single production is written with probability 1.0 and consumes no
				// weight array, keeping variableIndex aligned with the other overload.
				sGrammar.append("1.0 " + rule.getLHS() + " ::= " + rule.get(0));
			} else {
				// get weights for the current rule
				int[] ruleWeights = weights.get(variableIndex++);

				double totalWeight = 0;
				for (int weight : ruleWeights) {
					totalWeight += weight;
				}

				int i = 0;
				for (Production p : rule) {
					double prob = ruleWeights[i++]/totalWeight;

					sGrammar.append(prob + " " + rule.getLHS() + " ::= " + p);

					// Productions are separated by newlines with none after the last. The append
					// below then leaves a blank line between rules.
					if (i < rule.size())
						sGrammar.append("\n");
				}	
			}
			sGrammar.append("\n\n");

		}
		return sGrammar.toString();
	}


	/**
	 * Returns a new CFGrammar that is equivalent to the one provided as argument, but without <t_t_...> nonterminals 
	 * that map to a single terminal symbol. If no such nonterminal exists, the input grammar is returned.
	 * The new grammar is written to fileName when it is not null.
	 *
	 * @param grammar
	 * @param fileName
	 * @return
	 */
	public static CFGrammar inlineUselessNonterminals(CFGrammar grammar, String fileName) {

		CFGrammar newGrammar = new CFGrammar();

		// collect <t_t_...> nonterminals
		Map<String, Symbol> uselessNonterminals = new HashMap<String, Symbol>();
		for (Rule rule : grammar.getRules()) {
			// Inlineable means: the left-hand side starts with "<t_t_", and the rule has exactly
			// one production made of exactly one terminal.
			if (rule.getLHS().getSymbolString().startsWith("<t_t_")
					&& rule.size() == 1 && rule.get(0).size() == 1 
					&& rule.get(0).get(0).getType() == SymbolType.TSymbol) {
				uselessNonterminals.put(rule.getLHS().getSymbolString(), rule.get(0).get(0));
			}
		}

		// If no inlineable nonterminals exist, just return the input grammar
		if (uselessNonterminals.isEmpty())
			return grammar;

		for (Rule rule : grammar.getRules()) {
			// Exclude inlineable Nonterminals
			if (uselessNonterminals.containsKey(rule.getLHS().getSymbolString())) {
				continue;
			}

			// Inline inlineable Nonterminals
			Rule newRule = new Rule();
			newRule.setLHS((Symbol) rule.getLHS().clone());

			for (Production p : rule) {
				Production newProd = new Production();
				for (Symbol s : p) {
					if (s.getType() == SymbolType.NTSymbol 
							&& uselessNonterminals.containsKey(s.getSymbolString())) {
						// Each occurrence receives its own clone of the terminal, so the new
						// grammar shares no Symbol objects with the input.
						newProd.add((Symbol) uselessNonterminals.get(s.getSymbolString()).clone());
					} else
						newProd.add((Symbol) s.clone());
				}
				newRule.add(newProd);
			}
			newGrammar.getRules().add(newRule);
		}

		if (fileName != null)
			newGrammar.writeToFile(fileName);

		return newGrammar;
	}


	/**
	 * Does for grammar text what inlineUselessNonterminals(CFGrammar, String) does for a CFGrammar,
	 * through CFGrammar's own reading and writing.
	 */
	public static String inlineUselessNonterminals(String grammar) {

		try {
			Path in = Files.createTempFile("grammar", ".bnf");
			Path out = Files.createTempFile("inlined", ".bnf");
			Files.write(in, grammar.getBytes());
			inlineUselessNonterminals(new CFGrammar(in.toString()), null).writeToFile(out.toString());
			String inlinedGrammar = new String(Files.readAllBytes(out));
			Files.delete(in);
			Files.delete(out);
			return inlinedGrammar;
		} catch (IOException e) {
			throw new RuntimeException("Unable to inline the grammar", e);
		}
	}


	/**
	 * Returns a deep copy, sharing no node or symbol with the source, as GPIndividual copies trees
	 */
	public static NimbleTree<Symbol> clone(NimbleTree<Symbol> tree) {
		return new Cloner().deepClone(tree);
	}

}
