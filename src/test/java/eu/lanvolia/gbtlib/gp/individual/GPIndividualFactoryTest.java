package eu.lanvolia.gbtlib.gp.individual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eu.lanvolia.gbtlib.gp.grammar.CFGrammar;
import eu.lanvolia.gbtlib.gp.grammar.Probabilities;
import eu.lanvolia.gbtlib.gp.grammar.Rule;

import java.util.Map;

import org.junit.Test;

public class GPIndividualFactoryTest {

	public static final String JCALC = "test/jcalc2.bnf";
	static final String LEARNED = "test/jcalc2_stochastic.bnf";

	/**
	 * Asserts that a sentence of test/jcalc2.bnf is a well-formed expression
	 */
	public static void assertExpression(String sentence) {
		String e = sentence.replace(" ", "").replaceAll("[0-9]", "N");
		for (String last = ""; !e.equals(last);) {
			last = e;
			e = e.replaceAll("N[-+*/]N", "N").replace("(N)", "N");
		}
		assertEquals(sentence, "N", e);
	}

	@Test
	public void generatesExpressionsWithEachKindOfProbabilities() {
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
		assertEquals(0.0, raw.get(term.get(1)), 1e-9);
		Map<Rule, Probabilities> smoothed = GPIndividualFactory.loadLearnedProbabilities(grammar, LEARNED, true);
		assertEquals(0.01, smoothed.get(term).get(term.get(1)), 1e-9);
		assertEquals(0.195, smoothed.get(term).get(term.get(0)), 1e-9);
		assertEquals(0.795, smoothed.get(term).get(term.get(2)), 1e-9);
	}
}
