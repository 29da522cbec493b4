/*
 * Checks that subtree mutation and crossover, both plain and annotated, leave each individual
 * whole. Whole means valid, rooted at the start symbol, and printing exactly its tree's terminals
 * plus one declaration for each undeclared identifier. The annotated operators must also keep
 * every name declared once. The plain tests use the expression grammar, and the annotated ones use
 * MDSL and an inline grammar with array types.
 */
package eu.lanvolia.gbtlib.gp.operators;

import static eu.lanvolia.gbtlib.gp.individual.GPAnnotatedIndividualFactoryTest.MDSL;
import static eu.lanvolia.gbtlib.gp.individual.GPAnnotatedIndividualFactoryTest.assertDeclaredOnce;
import static eu.lanvolia.gbtlib.gp.individual.GPAnnotatedIndividualFactoryTest.validIndividual;
import static eu.lanvolia.gbtlib.gp.individual.GPIndividualFactoryTest.JCALC;
import static eu.lanvolia.gbtlib.gp.individual.GPIndividualFactoryTest.assertExpression;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eu.lanvolia.gbtlib.gp.grammar.Symbol;
import eu.lanvolia.gbtlib.gp.grammar.SymbolType;
import eu.lanvolia.gbtlib.gp.grammar.TreeNode;
import eu.lanvolia.gbtlib.gp.individual.GPAnnotatedIndividualFactory;
import eu.lanvolia.gbtlib.gp.individual.GPIndividual;
import eu.lanvolia.gbtlib.gp.individual.GPIndividualFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OperatorsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Asserts that the individual is valid, derives from the root symbol, and prints the terminals
	 * of its tree, with a declaration after "program name ;", or else first, for each undeclared
	 * identifier
	 */
	private static void assertWhole(GPIndividual individual, String root) {
		assertTrue(individual.isValid());
		assertEquals(root, individual.getDerivationTree().getRoot().getData().getSymbolString());
		List<Symbol> terminals = new ArrayList<Symbol>();
		// A pre-order walk meets the terminals left to right, the order in which the phenotype
		// must print them.
		for (TreeNode<Symbol> node : individual.getDerivationTree().depthFirstTraversal(individual.getDerivationTree().getRoot())) {
			if (node.getData().getType() == SymbolType.TSymbol) {
				terminals.add(node.getData());
			}
		}
		Set<String> undeclared = new HashSet<String>();
		// The undeclared identifiers of every key are merged into one set.
		for (Set<String> ids : individual.getUndeclaredIdentifiers().values()) {
			undeclared.addAll(ids);
		}
		List<Symbol> printed = new ArrayList<Symbol>(individual.getPhenotype());
		// A program prints its declarations after "program name ;", three symbols in; anything
		// else prints them first.
		int declarations = printed.get(0).getSymbolString().equals("program") ? 3 : 0;
		while (!undeclared.isEmpty()) {
			// Each declaration's second word is the identifier it declares, and it must be one
			// that is still undeclared; removing it from printed leaves only the tree's terminals
			// to compare.
			assertTrue(undeclared.remove(printed.remove(declarations).getSymbolString().split(" ")[1]));
		}
		assertEquals(terminals, printed);
	}

	/**
	 * Crosses 50 pairs of valid individuals of the factory over and asserts that each stays whole
	 */
	private static void assertCrossoversLeaveWhole(GPAnnotatedIndividualFactory factory, String root) {
		for (int i = 0; i < 50; i++) {
			GPIndividual first = validIndividual(factory);
			GPIndividual second = validIndividual(factory);
			// The crossover's result is not checked here, and both individuals must be whole
			// whether or not a swap took place.
			new AnnotatedSubtreeCrossover().crossOver(first, second);
			assertWhole(first, root);
			assertWhole(second, root);
		}
	}

	@Test
	public void subtreeMutationRegrowsASubtree() {
		GPIndividualFactory factory = new GPIndividualFactory(JCALC, "", 0.2, 10, false);
		// The mutation regrows subtrees through the same factory that built the individuals.
		SubtreeMutation mutation = new SubtreeMutation(factory);
		for (int i = 0; i < 30; i++) {
			GPIndividual individual = factory.getNewIndividual();
			mutation.mutate(individual);
			assertWhole(individual, "<expr>");
			assertExpression(individual.toString());
		}
	}

	@Test
	public void mutationLeavesTheLastBuiltIndividualAlone() {
		GPIndividualFactory factory = new GPIndividualFactory(JCALC, "", 0.2, 10, false);
		GPIndividual mutated = factory.getNewIndividual();
		// Last is built after mutated, so the mutation uses the factory after last came out of it,
		// and last's text must not change.
		GPIndividual last = factory.getNewIndividual();
		String program = last.toString();
		new SubtreeMutation(factory).mutate(mutated);
		assertEquals(program, last.toString());
	}

	@Test
	public void subtreeCrossoverSwapsSubtrees() {
		GPIndividualFactory factory = new GPIndividualFactory(JCALC, "", 0.2, 10, false);
		for (int i = 0; i < 10; i++) {
			GPIndividual first = factory.getNewIndividual();
			GPIndividual second = factory.getNewIndividual();
			// On the expression grammar, every crossover must report success.
			assertTrue(new SubtreeCrossover().crossOver(first, second));
			for (GPIndividual individual : new GPIndividual[] { first, second }) {
				assertWhole(individual, "<expr>");
				assertExpression(individual.toString());
			}
		}
	}

	@Test
	public void annotatedMutationChangesTheCallerItself() {
		GPAnnotatedIndividualFactory factory = new GPAnnotatedIndividualFactory(MDSL, "", 0.2, 20, false);
		AnnotatedSubtreeMutation mutation = new AnnotatedSubtreeMutation(factory);
		for (int i = 0; i < 200; i++) {
			GPIndividual individual = validIndividual(factory);
			mutation.mutate(individual);
			// The individual passed in must itself hold the mutated result and still be whole.
			assertWhole(individual, "<program>");
		}
	}

	@Test
	public void aMutatedCopyDeclaresEachNameOnce() {
		GPAnnotatedIndividualFactory factory = new GPAnnotatedIndividualFactory(MDSL, "", 0.2, 20, false);
		AnnotatedSubtreeMutation mutation = new AnnotatedSubtreeMutation(factory);
		for (int i = 0; i < 200; i++) {
			// The mutation works on a clone, and the clone must still declare each name once.
			GPIndividual copy = (GPIndividual) validIndividual(factory).clone();
			mutation.mutate(copy);
			assertDeclaredOnce(copy.toString());
		}
	}

	@Test
	public void annotatedCrossoverSwapsCompatibleSubtrees() {
		GPAnnotatedIndividualFactory factory = new GPAnnotatedIndividualFactory(MDSL, "", 0.2, 20, false);
		assertCrossoversLeaveWhole(factory, "<program>");
	}

	@Test
	public void annotatedCrossoverReadsTheTypesOfArrayIdentifiers() throws Exception {
		File grammar = folder.newFile();
		// In this grammar, [ <e>{$e} ] builds a num[] from elements of type num, and <e>{$a} [ 0 ]
		// indexes an array back to num. The ! marks make those types exact, and identifiers from
		// <pool> may be of either type.
		Files.write(grammar.toPath(), String.join("\n",
				"%type num 0 false",
				"%type num[] [] false",
				"%declarator let @id = @init ;\\n",
				"<prog> ::= <stmts>",
				"<stmts> ::= <stmt> <stmts> | <stmt>",
				"<stmt> ::= let <new>{$n} = <e>{$} ; {num,num[]} | show <e>{$} ; {num,num[]}",
				"<e> ::= <pool>{$} {num,num[]} | @[0-9]{1,2}@ {!num} | [ <e>{$e} ] {!num[]} | <e>{$a} [ 0 ] {!num}",
				"<pool> ::= @id",
				"<new> ::= @id{new()}").getBytes());
		GPAnnotatedIndividualFactory factory = new GPAnnotatedIndividualFactory(grammar.getPath(), "", 0.2, 12, false);
		assertCrossoversLeaveWhole(factory, "<prog>");
	}
}
