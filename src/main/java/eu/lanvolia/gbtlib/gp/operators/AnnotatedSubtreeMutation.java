/*
 * Replaces one random subtree of a valid individual with a newly built one, without touching
 * declarations of mandatory types. findNodeToMutate draws a nonterminal other than <pool> or <new>
 * whose subtree declares no mandatory-type identifier. It also fills idsToDeclare with the
 * identifiers that the subtree's <new> nodes declare, grouped by type. mutate then asks the
 * factory's buildMutantTree for a subtree from the same symbol and splices it in. On success it
 * adds the collected identifiers to the individual's tables and refreshes the phenotype.
 */
package eu.lanvolia.gbtlib.gp.operators;

import eu.lanvolia.gbtlib.gp.grammar.CFGrammar;
import eu.lanvolia.gbtlib.gp.grammar.NimbleTree;
import eu.lanvolia.gbtlib.gp.grammar.Symbol;
import eu.lanvolia.gbtlib.gp.grammar.SymbolType;
import eu.lanvolia.gbtlib.gp.grammar.TreeNode;
import eu.lanvolia.gbtlib.gp.individual.GPAnnotatedIndividualFactory;
import eu.lanvolia.gbtlib.gp.individual.GPIndividual;
import eu.lanvolia.gbtlib.utils.Randomness;
import eu.lanvolia.gbtlib.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnnotatedSubtreeMutation implements Serializable {
	
	private static final long serialVersionUID = 3640461833590938480L;

	public static Logger logger = LoggerFactory.getLogger(AnnotatedSubtreeMutation.class);
	
	private GPAnnotatedIndividualFactory gpIndividualFactory;

	/**
	 * Governs retries after a failed build: the loop in mutate stops only when
	 * Randomness.nextDouble() returns at least this value, so at 1.0 only a draw of 1.0 or more
	 * ends it.
	 */
	private double probability = 1.0;
	
	public AnnotatedSubtreeMutation(GPAnnotatedIndividualFactory creationOp){
		gpIndividualFactory = creationOp;

	}

	/**
	 * Generate a new mutated GPIndividual.
	 * 
	 * @param operand
	 */
	public void mutate(GPIndividual operand) {
		if (!operand.isValid()){
			logger.error("Individual invalid before mutation!! " + operand);
			return;
		}

		NimbleTree<Symbol> tree = operand.getDerivationTree();
		if (tree == null){
			return;
		}

		// Shared with findNodeToMutate, which refills it for the chosen node; it is cleared each
		// round so a retry keeps no identifiers from an earlier choice.
		Map<String,Set<String>> idsToDeclare = new HashMap<String,Set<String>>();
		boolean isValid = false;
		while (!isValid){
			isValid = true;
			idsToDeclare.clear();
			TreeNode<Symbol> node = findNodeToMutate(tree, idsToDeclare);
			// No node was found within five draws, so the operand is left untouched, including its
			// validity flag.
			if (node == null){
				return;
			}
			assert(node != null);
			
			TreeNode<Symbol> parent = node.getParent();
			// The mutant starts as a lone root carrying the chosen node's symbol, so the built
			// subtree derives from the same nonterminal and fits the parent's production.
			NimbleTree<Symbol> mutant = new NimbleTree<Symbol>(node.getData());

			isValid = gpIndividualFactory.buildMutantTree(mutant, operand);

			if (isValid) {

				if (parent == null) {
					operand.setDerivationTree(mutant);
				}else {
					int index = Utils.indexOf(node, parent);
					// The splice happens only when the returned index is below parent.size();
					// otherwise the parent keeps its old child.
					if (index < parent.size()) {
						mutant.getRoot().setParent(parent);
						parent.set(index, mutant.getRoot());
					}

				}
			}else if (Randomness.nextDouble() >= probability) {
				break;
			}
			// a failed build leaves the operand as it was (buildMutantTree works on copies of its
			// tables), so the next attempt starts from the unmutated state
		}

		if (isValid) {
			// The replaced subtree took its <new> declarations with it, so those identifiers are
			// added back as undeclared and kept in the symbol table. Each type key must already
			// exist in both maps, since get is used without a check.
			for(Map.Entry<String, Set<String>> entry : idsToDeclare.entrySet()){
				if(entry.getKey().startsWith("lib") || entry.getKey().startsWith("fun")){
					System.err.println(">>>>>"+entry.getValue());					
				}
				operand.getUndeclaredIdentifiers().get(entry.getKey()).addAll(entry.getValue());
				operand.getSymbolTable().get(entry.getKey()).addAll(entry.getValue());
				
			}
			operand.updatePhenotype();
			
		}
		operand.setValid(isValid);
				
	}

	/**
	 * Choose a NT node that can be mutated with a new subtree.
	 * @param tree
	 * @return Chosen node or null if none can be found.
	 */
	private TreeNode<Symbol> findNodeToMutate(NimbleTree<Symbol> tree, Map<String,Set<String>> idsToDeclare) {
		ArrayList<TreeNode<Symbol>> nodes = tree.depthFirstTraversal(tree.getRoot());
		TreeNode<Symbol> node = null;
		boolean notDone = true;
		int attempts = 0;
		while (notDone && attempts++ < 5){
			node = Randomness.choice(nodes);
			
			Symbol symbol = node.getData();
				
			notDone = symbol.getType() == SymbolType.TSymbol;
			notDone |= symbol.getSymbolString().equalsIgnoreCase("<pool>");
			notDone |= symbol.getSymbolString().equalsIgnoreCase("<new>");
			// if the node has declarations, do not mutate it still...
			idsToDeclare.clear();
			// The map is cleared before each check, so it holds only the last drawn node's
			// identifiers. It is emptied again when a mandatory declaration is found.
			notDone |= containsDeclarations(tree, node, idsToDeclare);
		}

		if(notDone){
			node = null;
		}
		return node;
	}

	/**
	 * Returns [id, type] for a <new> node whose first child's text contains "n_", or else "p_arr",
	 * with the type taken as the text before it. For example, "foon_2" gives ["foon_2", "foo"].
	 * Any other node gives an empty list.
	 */
	private List<String> getDeclaredIds(TreeNode<Symbol> node){
		List<String> list = new ArrayList<String>();
		// collect the identifier and its type declared by a <new> node
		if(node!=null && node.getData().getSymbolString().equalsIgnoreCase("<new>")){
			String id = node.get(0).getData().getSymbolString();
			int pos = id.indexOf("n_");
			if(pos==-1){
				pos = id.indexOf("p_arr");
			}
			if(pos>-1){
				String type = id.substring(0, pos);
				list.add(id);
				list.add(type);
			}
		}
		return list;
	}
		
	/**
	 * Walks the subtree under selectedNode depth first. A declaration of a mandatory type stops
	 * the walk and returns true; otherwise each declared id is added under its type and false is
	 * returned.
	 */
	private boolean containsDeclarations(NimbleTree<Symbol> tree, TreeNode<Symbol> selectedNode, Map<String,Set<String>> idsToDeclare){
		for(TreeNode<Symbol> n : tree.depthFirstTraversal(selectedNode)){
			List<String> declaredIds = getDeclaredIds(n);
			
			if(n.getData().getType()==SymbolType.NTSymbol && !declaredIds.isEmpty()){
				String id = declaredIds.get(0);
				String type = declaredIds.get(1);
				
				if (isDeclarationMandatory(type)) {
					idsToDeclare.clear();
					return true;
				}else if(!idsToDeclare.containsKey(type)){
					Set<String> ids = new HashSet<String>();
					ids.add(id);
					idsToDeclare.put(type, ids);
				} else{
					idsToDeclare.get(type).add(id);
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Index 1 of the type's base-type entry decides, and parseBoolean is true only for "true" in
	 * any case; the type must be a key of getBaseTypes().
	 */
	private boolean isDeclarationMandatory(String type) {
		return Boolean.parseBoolean(CFGrammar.getBaseTypes().get(type).get(1));
	}	

	/**
	 * Joins the terminal symbols in list order, each followed by a space, so terminals a, +, b
	 * give "a + b ".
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
	
	public static void main(String[] args) {
		
		String path = "/data/workspace/gplib/src/test/resources/mdsl_annotated.bnf";
		String lrndPath = "";
		int depth = 30;
		boolean applySmoothing = false;
		for (int i = 1; i <= 1; i++) {
			GPAnnotatedIndividualFactory	factory = new GPAnnotatedIndividualFactory(path, lrndPath,0.2, depth, applySmoothing);

			AnnotatedSubtreeMutation		subtreeMutation = new AnnotatedSubtreeMutation(factory);

			for (int j = 0; j < 100000; j++) {
				GPIndividual ind = factory.getNewIndividual();
				
				while (!ind.isValid()){
					 ind = factory.getNewIndividual();
				}					
				System.out.println("BEFOR:"+ind);
				subtreeMutation.mutate(ind);

				if (ind.isValid()) {
					    System.out.println("AFTER:"+ind);

				} 
			}
		}

	}

}
