/*
 * Grows sentences from the expression grammar test/jcalc2.bnf with no learned probabilities, with
 * learned ones raw or smoothed, and with a null path, and checks that each sentence reduces to a
 * single expression. It also checks that smoothing lifts each learned zero to 0.01 and takes that
 * mass from the larger probabilities. The grammar paths are relative to the working directory.
 */
package eu.lanvolia.gbtlib.gp.individual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import eu.lanvolia.gbtlib.gp.grammar.CFGrammar;
import eu.lanvolia.gbtlib.gp.grammar.Probabilities;
import eu.lanvolia.gbtlib.gp.grammar.Rule;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GPIndividualFactoryTest {

	public static final String JCALC = "test/jcalc2.bnf";
	static final String LEARNED = "test/jcalc2_stochastic.bnf";

	@org.junit.Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Asserts that a sentence of test/jcalc2.bnf is a well-formed expression
	 */
	public static void assertExpression(String sentence) {
		// After spaces are removed and each digit becomes N, "(1 + 2) * 3" reads "(N+N)*N".
		String e = sentence.replace(" ", "").replaceAll("[0-9]", "N");
		// Each pass folds N op N and (N) into N until nothing changes: "(N+N)*N" becomes "(N)*N",
		// then "N*N", then "N".
		for (String last = ""; !e.equals(last);) {
			last = e;
			e = e.replaceAll("N[-+*/]N", "N").replace("(N)", "N");
		}
		assertEquals(sentence, "N", e);
	}

	@Test
	public void generatesExpressionsWithEachKindOfProbabilities() {
		// These are, in order: no learned file, the learned file raw, the learned file smoothed,
		// and a null path with the four-argument constructor.
		GPIndividualFactory[] factories = { new GPIndividualFactory(JCALC, "", 0.2, 10, false),
				new GPIndividualFactory(JCALC, LEARNED, 0.2, 10, false),
				new GPIndividualFactory(JCALC, LEARNED, 0.2, 10, true),
				new GPIndividualFactory(JCALC, null, 0.2, 10) };
		for (GPIndividualFactory factory : factories) {
			for (int i = 0; i < 20; i++) {
				GPIndividual individual = factory.getNewIndividual();
				assertTrue(individual.isValid());
				assertExpression(individual.toString());
			}
		}
	}

	@Test
	public void smoothingLiftsALearnedZero() {
		CFGrammar grammar = new CFGrammar(JCALC);
		Rule term = grammar.getRules().get(1);
		Probabilities raw = GPIndividualFactory.loadLearnedProbabilities(grammar, LEARNED, false).get(term);
		// Without smoothing, the second production of the second rule keeps its learned 0.
		assertEquals(0.0, raw.get(term.get(1)), 1e-9);
		Map<Rule, Probabilities> smoothed = GPIndividualFactory.loadLearnedProbabilities(grammar, LEARNED, true);
		// Smoothed, the zero becomes 0.01 and the other two end at 0.195 and 0.795, so all three
		// still sum to 1.
		assertEquals(0.01, smoothed.get(term).get(term.get(1)), 1e-9);
		assertEquals(0.195, smoothed.get(term).get(term.get(0)), 1e-9);
		assertEquals(0.795, smoothed.get(term).get(term.get(2)), 1e-9);
	}

	/**
	 * b is too small to give its share of the two zeros' 0.02, and f has no learned probability
	 */
	@Test
	public void smoothingKeepsEveryLearnedProbabilityAboveZero() throws Exception {
		File grammar = folder.newFile();
		Files.write(grammar.toPath(), "<n> ::= a | b | c | d | @[0-9]@ | f\n".getBytes());
		File learned = folder.newFile();
		// Probabilities are matched to productions by their text, so the regex production @[0-9]@
		// is found by name, and f has no line at all.
		Files.write(learned.toPath(), "0.896 <n> ::= a\n0.004 <n> ::= b\n0.0 <n> ::= c\n0.0 <n> ::= d\n0.1 <n> ::= @[0-9]@\n".getBytes());
		CFGrammar read = new CFGrammar(grammar.getPath());
		Rule n = read.getRules().get(0);
		Probabilities smoothed = GPIndividualFactory.loadLearnedProbabilities(read, learned.getPath(), true).get(n);
		// The two zeros become 0.01 each, b stays at 0.004, and a and the regex production each
		// lose 0.005.
		double[] expected = { 0.891, 0.004, 0.01, 0.01, 0.095 };
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], smoothed.get(n.get(i)), 1e-9);
		}
		assertNull(smoothed.get(n.get(5)));
	}
}
