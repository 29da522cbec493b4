/*
 * Swaps one randomly chosen subtree between two derivation trees and prints both phenotypes before
 * and after. crossOver first requires both roots to carry the same symbol string. It then draws a
 * nonterminal from the first tree and a node with an equal symbol from the second, redrawing until
 * a match exists, and exchanges them with TreeUtils.swap. Both phenotypes are then rebuilt from
 * the changed trees.
 */
package eu.lanvolia.gbtlib.gp.operators;

import eu.lanvolia.gbtlib.gp.grammar.NimbleTree;
import eu.lanvolia.gbtlib.gp.grammar.Symbol;
import eu.lanvolia.gbtlib.gp.grammar.SymbolType;
import eu.lanvolia.gbtlib.gp.grammar.TreeNode;
import eu.lanvolia.gbtlib.gp.individual.GPIndividual;
import eu.lanvolia.gbtlib.gp.individual.GPIndividualFactory;
import eu.lanvolia.gbtlib.gp.utils.TreeUtils;
import eu.lanvolia.gbtlib.utils.Randomness;

import java.util.ArrayList;

public class SubtreeCrossover {
	
	/**
	 * Perform crossover of two GPIndividuals: a random NT node of the first tree is swapped
	 * with a node of the second tree carrying the same symbol.
	 * 
	 * @param ind First individual.
	 * @param otherInd Second individual.
	 * @return A boolean value indicating if the crossover was successful or not.
	 */
	public boolean crossOver(GPIndividual ind, GPIndividual otherInd) {
		System.out.println("BEFORE Crossover:");
		System.out.println("MOTHER: " + ind.getPhenotype());
		System.out.println("FATHER: " + otherInd.getPhenotype());

		
		NimbleTree<Symbol> tree1 = ind.getDerivationTree();
		NimbleTree<Symbol> tree2 = otherInd.getDerivationTree();
		if (tree1 == null || tree2 == null){
			return false;
		}
		assert(tree1.getRoot().getData().getSymbolString().
				equals(tree2.getRoot().getData().getSymbolString())): tree1.getRoot().getData().getSymbolString()+"-"+ tree2.getRoot().getData().getSymbolString();
		// This is checked again at run time because assertions are off unless the JVM enables
		// them; differing roots end the call with false before anything changes.
		if (!tree1.getRoot().getData().getSymbolString().
				equals(tree2.getRoot().getData().getSymbolString())){
			System.err.println("trees have different roots");
			return false;
		}
		
		TreeNode<Symbol> node1 = null;
		TreeNode<Symbol> node2 = null;
		// There is no cap on draws: the loop repeats while findRelatedNode returns null, so it
		// depends on the drawn nonterminal having an equal symbol somewhere in tree2.
		do {
			node1 = chooseNodeForCrossover(tree1);
			node2 = findRelatedNode(tree2, node1);
		} while (node2 == null);

		TreeUtils.swap(tree1, node1, tree2, node2);
		
		// The phenotypes are rebuilt from the swapped trees; without this they would still show
		// the parents' programs.
		ind.updatePhenotype();
		otherInd.updatePhenotype();

		assert (tree1.getRoot().getData().getSymbolString().
				equals(tree1.getRoot().getData().getSymbolString()));
		assert (tree2.getRoot().getData().getSymbolString().
				equals(tree2.getRoot().getData().getSymbolString()));
		
		if (tree1.getRoot().getData().getSymbolString().
				equals(tree1.getRoot().getData().getSymbolString()) &&
				tree2.getRoot().getData().getSymbolString().
				equals(tree2.getRoot().getData().getSymbolString())){
			System.out.println("AFTER Crossover:");
			System.out.println("SON: " + ind.getPhenotype());
			System.out.println("DAU: " + otherInd.getPhenotype());
			return true;
		}else{
			System.err.println("trees have different roots after crossover mutation.");
			return false;
		}
		
	}
	
	/**
	 * Find a node related to relatedNode and located in the passed tree.
	 * @param tree
	 * @param relatedNode
	 * @return Related node.
	 */
	private TreeNode<Symbol> findRelatedNode(NimbleTree<Symbol> tree, TreeNode<Symbol> relatedNode) {
		// Collects every node of the tree whose symbol equals relatedNode's, terminals included,
		// and picks one of them at random.
		Symbol relatedSymbol = relatedNode.getData();
		ArrayList<TreeNode<Symbol>> nodes = tree.depthFirstTraversal(tree.getRoot());
		ArrayList<TreeNode<Symbol>> matchingNodes = new ArrayList<>();
		for(TreeNode<Symbol> node : nodes) {
			if (node.getData().equals(relatedSymbol)) {
				matchingNodes.add(node);
			}	
		}
		return Randomness.choice(matchingNodes);
	}


	/**
	 * Choose a NT node for crossover.
	 * @param tree
	 * @return Chosen node.
	 */
	private TreeNode<Symbol> chooseNodeForCrossover(NimbleTree<Symbol> tree) {
		// Redraws until a node whose type is not TSymbol comes up; the root itself can be chosen.
		ArrayList<TreeNode<Symbol>> nodes = tree.depthFirstTraversal(tree.getRoot());
		TreeNode<Symbol> node;
		do{
			node = Randomness.choice(nodes);
		}while(node.getData().getType()==SymbolType.TSymbol);
		
		return node;
	}

	/**
	 * Runs 9999 crossovers on generated pairs. It reports when ind2's root after crossover differs
	 * from ind1's root before it, or from the grammar's start symbol.
	 */
	public static void main(String[] args) {
		String path = "/data/workspace/gplib/test/jcalc2.bnf";
		String lrndPath = "/data/workspace/gplib/test/jcalc2_stochastic.bnf";
		int depth = 25;
		boolean applySmoothing = true;
		
		GPIndividualFactory factory = new GPIndividualFactory(path, lrndPath, 0.2, depth, applySmoothing);

		SubtreeCrossover subtreeCrossover = new SubtreeCrossover();
		
		for (int i = 1; i < 10000; i++) {
				
			GPIndividual ind1 = factory.getNewIndividual();
			GPIndividual ind2 = factory.getNewIndividual();
						
			TreeNode<Symbol> oldRoot = (TreeNode<Symbol>) ind1.getDerivationTree().getRoot().clone();
			subtreeCrossover.crossOver(ind1, ind2);
			
			TreeNode<Symbol> newRoot = ind2.getDerivationTree().getRoot();			
			assert (oldRoot.getData().equals(newRoot.getData()));
			
			if (!oldRoot.getData().equals(newRoot.getData())){
				System.err.println("root changed!!!");
			} else if(!newRoot.getData().equals(factory.getGrammar().getStartSymbol())){
				System.err.println("wrong root!!! " + newRoot);
			}
		}
		
	}
	

}
