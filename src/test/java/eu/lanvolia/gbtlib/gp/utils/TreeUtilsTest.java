/*
 * Checks that TreeUtils swaps subtrees between trees with parent links kept right, deep-copies a
 * tree, and inlines the grammar's <t_t_plus> both in text and through a file; it also checks the
 * Queue. The trees are built from a small bracket notation and compared through their pre-order,
 * which checks every parent link on the way.
 */
package eu.lanvolia.gbtlib.gp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import eu.lanvolia.gbtlib.gp.grammar.CFGrammar;
import eu.lanvolia.gbtlib.gp.grammar.NimbleTree;
import eu.lanvolia.gbtlib.gp.grammar.Symbol;
import eu.lanvolia.gbtlib.gp.grammar.SymbolType;
import eu.lanvolia.gbtlib.gp.grammar.TreeNode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TreeUtilsTest {

	private static final String GRAMMAR = "<e> ::= <e> <t_t_plus> <n> | <n>\n<t_t_plus> ::= +\n<n> ::= 1 | 2\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Builds a(b(c), d) from "a b ( c ) d"
	 */
	private static NimbleTree<Symbol> tree(String text) {
		NimbleTree<Symbol> tree = null;
		for (String token : text.split(" ")) {
			// The first token becomes the root and the cursor.
			if (tree == null) {
				tree = new NimbleTree<Symbol>(new Symbol(token, SymbolType.TSymbol));
			} else if (token.equals("(")) {
				// The cursor moves down to the child added last, so "b ( c )" puts c under b.
				tree.setCurrentNode(tree.getCurrentNode().getEnd());
			} else if (token.equals(")")) {
				tree.setCurrentNode(tree.getCurrentNode().getParent());
			} else {
				// addChild leaves the cursor in place, so each further token becomes a sibling of
				// the last one.
				tree.addChild(new Symbol(token, SymbolType.TSymbol));
			}
		}
		return tree;
	}

	/**
	 * The pre-order of the tree, checking on the way that each node's parent holds it
	 */
	private static String preOrder(NimbleTree<Symbol> tree) {
		List<String> symbols = new ArrayList<String>();
		for (TreeNode<Symbol> node : tree.depthFirstTraversal(tree.getRoot())) {
			for (TreeNode<Symbol> child : node) {
				// The parent must be this very node, not just an equal one.
				assertSame(node, child.getParent());
			}
			symbols.add(node.getData().getSymbolString());
		}
		return String.join(" ", symbols);
	}

	@Test
	public void swapExchangesSubtreesOfTwoTreesAndTheirParents() {
		NimbleTree<Symbol> tree1 = tree("a b ( c ) d");
		NimbleTree<Symbol> tree2 = tree("x y ( z w )");
		// b with its child c trades places with y and its children z and w.
		TreeUtils.swap(tree1, tree1.getRoot().get(0), tree2, tree2.getRoot().get(0));
		assertEquals("a y z w d", preOrder(tree1));
		assertEquals("x b c", preOrder(tree2));
		// w now sits under y under a, so its two ancestors show that the moved nodes point into
		// tree1.
		assertEquals(2, tree1.getRoot().get(0).get(1).getDepth());
		NimbleTree<Symbol> tree3 = tree("a b ( c ) d");
		NimbleTree<Symbol> tree4 = tree("x y ( z w )");
		// Swapping a whole root: tree3 becomes the y subtree, and the tree rooted at a goes under
		// x.
		TreeUtils.swap(tree3, tree3.getRoot(), tree4, tree4.getRoot().get(0));
		assertEquals("y z w", preOrder(tree3));
		assertEquals("x a b c d", preOrder(tree4));
	}

	@Test
	public void queueServesInOrderAndRefusesWhenEmpty() {
		Queue<String> queue = new Queue<String>();
		queue.enqueue("a");
		queue.enqueue("b");
		// Items come out in the order they went in.
		assertEquals("a", queue.dequeue());
		assertEquals("b", queue.dequeue());
		assertTrue(queue.isEmpty());
		try {
			// Dequeuing from an empty queue must throw NoSuchElementException.
			queue.dequeue();
			throw new AssertionError("dequeue of an empty queue");
		} catch (NoSuchElementException expected) {
		}
	}

	@Test
	public void cloneCopiesEveryNode() {
		NimbleTree<Symbol> tree = tree("a b ( c ) d");
		NimbleTree<Symbol> copy = TreeUtils.clone(tree);
		assertEquals(preOrder(tree), preOrder(copy));
		List<TreeNode<Symbol>> nodes = tree.depthFirstTraversal(tree.getRoot());
		List<TreeNode<Symbol>> copies = copy.depthFirstTraversal(copy.getRoot());
		// Both walks are pre-orders of trees of the same shape, so index i pairs each node with
		// its copy.
		for (int i = 0; i < nodes.size(); i++) {
			assertNotSame(nodes.get(i), copies.get(i));
		}
	}

	@Test
	public void inlinesGrammarText() {
		// <t_t_plus> has one production of one terminal, so it is replaced by + and its rule is
		// dropped, while <n>, with two productions, stays.
		assertEquals("<e> ::= <e> + <n> | <n>\n<n> ::= 1 | 2\n", TreeUtils.inlineUselessNonterminals(GRAMMAR));
	}

	@Test
	public void writesTheInlinedGrammarToAFileThatReadsBack() throws Exception {
		File in = folder.newFile("in.bnf");
		Files.write(in.toPath(), GRAMMAR.getBytes());
		String out = new File(folder.getRoot(), "out.bnf").getPath();
		CFGrammar inlined = TreeUtils.inlineUselessNonterminals(new CFGrammar(in.getPath()), out);
		// The grammar returned and the file written must hold the same rules.
		assertEquals(inlined.getRules().toString(), new CFGrammar(out).getRules().toString());
		// Rule lists print each rule as lhs::= followed by its productions, each ending in a space
		// and separated by |.
		assertEquals("[<e>::=<e> + <n> |<n> , <n>::=1 |2 ]", inlined.getRules().toString());
	}
}
