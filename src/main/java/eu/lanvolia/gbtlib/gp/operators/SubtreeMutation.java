/*
 * Replaces one random subtree of a valid individual with a newly grown one. findNodeToMutate draws
 * a node that is neither a terminal nor a nonterminal whose name starts with "<t_". The factory
 * grows a fresh tree rooted at that symbol. The result takes the old node's slot in its parent, or
 * becomes the whole tree when the node was the root. A failed growth is retried with a new node.
 */
package eu.lanvolia.gbtlib.gp.operators;

import eu.lanvolia.gbtlib.gp.grammar.NimbleTree;
import eu.lanvolia.gbtlib.gp.grammar.Symbol;
import eu.lanvolia.gbtlib.gp.grammar.SymbolType;
import eu.lanvolia.gbtlib.gp.grammar.TreeNode;
import eu.lanvolia.gbtlib.gp.individual.GPIndividual;
import eu.lanvolia.gbtlib.gp.individual.GPIndividualFactory;
import eu.lanvolia.gbtlib.utils.Randomness;

import java.io.Serializable;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubtreeMutation implements Serializable {
	
	private static final long serialVersionUID = 3640461833590938480L;

	private static Logger logger = LoggerFactory.getLogger(SubtreeMutation.class);
	
	private GPIndividualFactory gpIndividualFactory;

	/**
	 * Governs retries after a failed growth: mutate returns only when Randomness.nextDouble()
	 * reaches this value, so at 1.0 only a draw of 1.0 or more stops it.
	 */
	private double probability = 1.0;
	
	public SubtreeMutation(GPIndividualFactory creationOp){
		gpIndividualFactory = creationOp;

	}

	/**
	 * Generate a new mutated GPIndividual.
	 * 
	 * @param operand
	 */
	public void mutate(GPIndividual operand) {
		NimbleTree<Symbol> tree = operand.getDerivationTree();
		if (tree == null){
			return;
		}
		if (!operand.isValid()){
			logger.error("Individual invalid before mutation!! " + operand);
			return;
		}
		
		boolean isValid = false;
		while (!isValid){
			isValid = true;
			TreeNode<Symbol> node = findNodeToMutate(tree);
			assert(node != null);
			TreeNode<Symbol> parent = node.getParent();
			// The mutant starts from the chosen node's symbol alone, so the grown subtree fits
			// where the old one was.
			NimbleTree<Symbol> mutant = new NimbleTree<Symbol>(node.getData());

			isValid = buildSubtree(mutant);

			if (isValid) {
				
				if (parent == null) {
					operand.setDerivationTree(mutant);
				}else {
					// The index is read before removal so that add puts the mutant back at the
					// same position among its siblings.
					int i = parent.indexOf(node);
					parent.remove(node);
					mutant.getRoot().setParent(parent);
					parent.add(i, mutant.getRoot());
				}
				operand.updatePhenotype();
			} else if (Randomness.nextDouble() >= probability) {
				// A failed growth that ends here returns before setValid, so the flag stays as it
				// was.
				return;
			}
		}
		operand.setValid(isValid);
		logger.debug("AFTER Mutation: Prob={}", probability);
		logger.debug("MUTANT: " + operand.toString());
	}

	/**
	 * Choose a NT node that can be mutated with a new subtree.
	 * @param tree
	 * @return Chosen node.
	 */
	private TreeNode<Symbol> findNodeToMutate(NimbleTree<Symbol> tree) {
		// Draws until an acceptable node comes up, with no cap on attempts. Matching is
		// case-insensitive, so "<T_x>" is skipped as well as "<t_x>".
		ArrayList<TreeNode<Symbol>> nodes = tree.depthFirstTraversal(tree.getRoot());
		TreeNode<Symbol> node;
		boolean notDone=false;
		do{
			 node = Randomness.choice(nodes);
			 Symbol symbol = node.getData();
			 notDone = symbol.getType() == SymbolType.TSymbol || 
					 		(symbol.getType() == SymbolType.NTSymbol &&
					 			symbol.getSymbolString().toLowerCase().startsWith("<t_"));
			 
		}while(notDone);
		
		return node;
	}

	/**
	 * Delegates to the factory's grow, which fills the given tree and reports whether it
	 * succeeded.
	 */
	private boolean buildSubtree(NimbleTree<Symbol> root) {
		return gpIndividualFactory.grow(root);
	}

	/**
	 * Joins the terminal symbols in list order, each followed by a space.
	 */
	public static String toString(ArrayList<TreeNode<Symbol>> nodes){
		StringBuffer buffer = new StringBuffer();
		for(TreeNode<Symbol> node : nodes){
			if(node.getData().getType()==SymbolType.TSymbol){
				buffer.append(node.getData().toString()+ " ");
			}
		}
		return buffer.toString();
	}
	
	/**
	 * Mutates four generated individuals and reports when the root symbol changes or differs from
	 * the grammar's start symbol.
	 */
	public static void main(String[] args) {
		String path = "/data/workspace/gplib/test/jcalc2.bnf";
		String lrndPath = "/data/workspace/gplib/test/jcalc2_stochastic.bnf";
		int depth = 25;
		boolean applySmoothing = true;
		
		GPIndividualFactory factory = new GPIndividualFactory(path, lrndPath, 0.2, depth, applySmoothing);

		SubtreeMutation subtreeMutation = new SubtreeMutation(factory);
		
		for (int i = 1; i < 5; i++) {
				
			GPIndividual ind = factory.getNewIndividual();
			if (ind.isValid())	{
				TreeNode<Symbol> oldRoot = (TreeNode<Symbol>) ind.getDerivationTree().getRoot().clone();
				subtreeMutation.mutate(ind);
				
				TreeNode<Symbol> newRoot = ind.getDerivationTree().getRoot();			
				assert (oldRoot.getData().equals(newRoot.getData()));
				
				if (!oldRoot.getData().equals(newRoot.getData())){
					System.err.println("root changed!!!");
				} else if(!newRoot.getData().equals(factory.getGrammar().getStartSymbol())){
					System.err.println("wrong root!!! " + newRoot);
				}
			}
		}
		
	}
	
	
}
