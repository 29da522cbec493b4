package eu.lanvolia.gbtlib.gp.operators;

import eu.lanvolia.gbtlib.gp.grammar.CFGrammar;
import eu.lanvolia.gbtlib.gp.grammar.NimbleTree;
import eu.lanvolia.gbtlib.gp.grammar.Symbol;
import eu.lanvolia.gbtlib.gp.grammar.SymbolType;
import eu.lanvolia.gbtlib.gp.grammar.TreeNode;
import eu.lanvolia.gbtlib.gp.individual.GPAnnotatedIndividualFactory;
import eu.lanvolia.gbtlib.gp.individual.GPIndividual;
import eu.lanvolia.gbtlib.gp.utils.TreeUtils;
import eu.lanvolia.gbtlib.utils.Randomness;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * Crossover for annotated individuals. After a swap both individuals share symbol tables,
 * undeclared identifiers and id counters, so identifiers carried in by the swapped subtree stay
 * known to their new owner.
 */
public class AnnotatedSubtreeCrossover {

	/**
	 * Perform crossover of two GPIndividuals: a random NT node of the first tree is swapped
	 * with a type-compatible node of the second tree. Subtrees containing mandatory
	 * declarations or uses are never swapped.
	 * 
	 * @param ind First individual.
	 * @param otherInd Second individual.
	 * @return A boolean value indicating if the crossover was successful or not.
	 */
	public boolean crossOver(GPIndividual ind, GPIndividual otherInd) {
		
		NimbleTree<Symbol> tree1 = ind.getDerivationTree();
		NimbleTree<Symbol> tree2 = otherInd.getDerivationTree();
		if (tree1 == null || tree2 == null){
			return false;
		}
	
		TreeNode<Symbol> node1 = null;
		TreeNode<Symbol> node2 = null;
		// Each attempt draws a new node1, so a node of a type absent from tree2 does not end the
		// crossover at once. After five attempts without a match, the crossover gives up.
		final int maxAttempts = 5;
		int attempts=0;
		do {
			node1 = chooseNodeForCrossover(tree1);
			if (node1 == null) {
				return false;
			}
			node2 = findRelatedNode(tree2, node1);
		} while (++attempts < maxAttempts && node2 == null);
		if (node1 == null || node2 == null) {
			return false;
		} 
		
		//can't cross at the root
		if (node1.equals(tree1.getRoot())) {
			return false;
		}
		
		TreeUtils.swap(tree1, node1, tree2, node2);
		
		//fix symbol tables
		mergeMaps(ind.getSymbolTable(), otherInd.getSymbolTable());
		mergeMaps(ind.getUndeclaredIdentifiers(), otherInd.getUndeclaredIdentifiers());
		
		//fix counters
		int maxNewIndex = Math.max(ind.getNewIdIndex(), otherInd.getNewIdIndex());
		ind.setNewIdIndex(maxNewIndex);
		int maxPoolIndex = Math.max(ind.getPoolIdIndex(), otherInd.getPoolIdIndex());
		ind.setPoolIdIndex(maxPoolIndex);
		
		mergeMaps(otherInd.getSymbolTable(), ind.getSymbolTable());
		mergeMaps(otherInd.getUndeclaredIdentifiers(), ind.getUndeclaredIdentifiers());
		otherInd.setNewIdIndex(maxNewIndex);
		otherInd.setPoolIdIndex(maxPoolIndex);

		ind.updatePhenotype();
		otherInd.updatePhenotype();
		
		return true;
	}



	/**
	 * Adds every value of source into the set under the same key in destination. Every key of
	 * source must already be a key of destination, or get returns null and the add throws
	 * NullPointerException. Duplicate values are absorbed by the destination set.
	 */
	private void mergeMaps(
			Map<String, Set<String>> destination,
			Map<String, Set<String>> source ) {
		
		for (Map.Entry<String, Set<String>> entry : source.entrySet()) {
			for (String value : entry.getValue()) {
				destination.get(entry.getKey()).add(value);
			}
		}
		
	}



	/**
	 * Find a node related to relatedNode and located in the passed tree.
	 * @param tree
	 * @param relatedNode
	 * @return Related node.
	 */
	private TreeNode<Symbol> findRelatedNode(NimbleTree<Symbol> tree, TreeNode<Symbol> relatedNode) {
		Symbol relatedSymbol = relatedNode.getData();
		ArrayList<TreeNode<Symbol>> nodes = tree.depthFirstTraversal(tree.getRoot());
		ArrayList<TreeNode<Symbol>> matchingNodes = new ArrayList<>();
		for(TreeNode<Symbol> node : nodes) {
			// Candidates need only be type-compatible, not equal. Subtrees holding a mandatory use
			// or declaration are excluded here too, so neither side of the swap moves one.
			if (node.getData().typeCompatible(relatedSymbol) && !isMandatoryUse(node) && !isMandatoryDef(node)) {
				matchingNodes.add(node);
			}	
		}

		return Randomness.choice(matchingNodes);
	}

	
	/**
	 * Choose a NT node for crossover.
	 * @param tree
	 * @return Chosen node or null if none can be found.
	 */
	private TreeNode<Symbol> chooseNodeForCrossover(NimbleTree<Symbol> tree) {
		ArrayList<TreeNode<Symbol>> nodes = tree.depthFirstTraversal(tree.getRoot());
		TreeNode<Symbol> node = null;
		int attempts=0;
		do{
			node = Randomness.choice(nodes);
			// Terminals are never chosen. After five rejected draws the method returns null.
			if(node.getData().getType()!=SymbolType.TSymbol && !isMandatoryDef(node) && !isMandatoryUse(node)){
				return node;
			}
			node = null;
		}while(++attempts<5);
		return node;
	}
	
	/**
	 * A <pool> node's first child names an identifier whose type is the text before "n_", or else
	 * before "p_arr", as idName makes them. For example, "foon_2" and "foop_arrp_0" give type
	 * "foo". The type is mandatory when index 1 of its base-type entry parses as true. The type
	 * must be present in CFGrammar.getBaseTypes().
	 */
	private boolean isMandatoryUseNode(TreeNode<Symbol> node){
		// do not swap the identifier pools in a crossover operation  
		if(node!=null && node.getData().getSymbolString().equalsIgnoreCase("<pool>")){
			String id = node.get(0).getData().getSymbolString();
			int pos = id.indexOf("n_");
			if(pos==-1){
				pos = id.indexOf("p_arr");
			}
			if(pos>-1){
				String type = id.substring(0, pos);
				if(Boolean.parseBoolean(CFGrammar.getBaseTypes().get(type).get(1))){
					return true;
				}
			}
		}
		return false;
	}
	
	private boolean isMandatoryDefNode(TreeNode<Symbol> node){
		// do not swap mandatory declarations in a crossover operation  
		if(node!=null && node.getData().getSymbolString().equalsIgnoreCase("<new>")){
			String id = node.get(0).getData().getSymbolString();
			int pos = id.indexOf("n_");
			if(pos==-1){
				pos = id.indexOf("p_arr");
			}
			if(pos>-1){
				String type = id.substring(0, pos);
				if(Boolean.parseBoolean(CFGrammar.getBaseTypes().get(type).get(1))){
					return true;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Searches the whole subtree rooted at root and stops at the first mandatory <new> node found.
	 */
	private boolean isMandatoryDef(TreeNode<Symbol> root){
		if(root.getData().getType()==SymbolType.NTSymbol && isMandatoryDefNode(root)){
			return true;
		}
		boolean found = false;
		for(TreeNode<Symbol> child : root){
			found |= isMandatoryDef(child);
			if(found){
				break;
			}
		}
		return found;

	}
	
	private boolean isMandatoryUse(TreeNode<Symbol> root){
		if(root.getData().getType()==SymbolType.NTSymbol && isMandatoryUseNode(root)){
			return true;
		}
		boolean found = false;
		for(TreeNode<Symbol> child : root){
			found |= isMandatoryUse(child);
			if(found){
				break;
			}
		}
		return found;
		
	}
	
	public static void main(String[] args) {
		
		String path = "/data/workspace/gplib/src/test/resources/mdsl_annotated.bnf";
		String lrndPath = "";
		int depth = 25;
		boolean applySmoothing = true;
		
		GPAnnotatedIndividualFactory factory = new GPAnnotatedIndividualFactory(path, lrndPath, 0.2, depth, applySmoothing);

		AnnotatedSubtreeCrossover subtreeCrossover = new AnnotatedSubtreeCrossover();
		
		for (int i = 1; i < 1000000; i++) {
				
			GPIndividual ind1 = factory.getNewIndividual();
			GPIndividual ind2 = factory.getNewIndividual();
			
			if (ind1.isValid() && ind2.isValid()){
				subtreeCrossover.crossOver(ind1, ind2);
			}
		}
		
	}
	

}
