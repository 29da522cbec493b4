/*
 * Grows programs from annotated grammars and checks that every identifier is declared once, with a
 * type that its name starts with. It also checks that bound types flow from a production's
 * possible types into its symbols, and that a failed regrowth leaves an individual's tables as
 * they were. A plain grammar must still give well-formed expressions. The helpers
 * assertDeclaredOnce and validIndividual are shared with OperatorsTest.
 */
package eu.lanvolia.gbtlib.gp.individual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.lanvolia.gbtlib.gp.grammar.NimbleTree;
import eu.lanvolia.gbtlib.gp.grammar.Production;
import eu.lanvolia.gbtlib.gp.grammar.Symbol;
import eu.lanvolia.gbtlib.gp.grammar.SymbolType;
import eu.lanvolia.gbtlib.utils.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GPAnnotatedIndividualFactoryTest {

	public static final String MDSL = "src/test/resources/mdsl_annotated.bnf";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Asserts that each identifier of the program is declared once, with the type that its name
	 * starts with
	 */
	public static void assertDeclaredOnce(String program) {
		Set<String> declared = new HashSet<String>();
		// Matches "var name : type", or "import name" with no type, in which case group 2 is null
		// and the name must start with lib; for example "var intn_0 : int" passes because intn_0
		// starts with int.
		Matcher declaration = Pattern.compile("(?:var|import) (\\w+)(?: : (\\w+))?").matcher(program);
		while (declaration.find()) {
			// A name seen a second time makes add return false and fails the test.
			assertTrue(program, declared.add(declaration.group(1)));
			assertTrue(program, declaration.group(1).startsWith(declaration.group(2) == null ? "lib" : declaration.group(2)));
		}
		// Any word of letters ending in n or p, then an underscore and digits, such as intn_0,
		// counts as an identifier and must have been declared.
		Matcher id = Pattern.compile("\\b[a-z]+[np]_\\d+\\b").matcher(program);
		while (id.find()) {
			assertTrue(program, declared.contains(id.group()));
		}
	}

	public static GPIndividual validIndividual(GPAnnotatedIndividualFactory factory) {
		// The factory may return an invalid individual, so up to 1000 attempts are made before the
		// test gives up.
		for (int i = 0; i < 1000; i++) {
			GPIndividual individual = factory.getNewIndividual();
			if (individual.isValid()) {
				return individual;
			}
		}
		throw new AssertionError("no valid individual in 1000");
	}

	@Test
	public void generatesProgramsWhoseIdentifiersAreDeclared() {
		GPAnnotatedIndividualFactory factory = new GPAnnotatedIndividualFactory(MDSL, "", 0.2, 20, false);
		for (int i = 0; i < 50; i++) {
			String program = validIndividual(factory).toString();
			assertTrue(program, program.startsWith("program "));
			assertDeclaredOnce(program);
		}
	}

	@Test
	public void generatesFromAPlainGrammar() {
		GPAnnotatedIndividualFactory factory = new GPAnnotatedIndividualFactory(GPIndividualFactoryTest.JCALC, "", 0.2, 10, false);
		GPIndividualFactoryTest.assertExpression(validIndividual(factory).toString());
	}

	@Test
	public void propagatesBoundTypesToTheSymbols() throws Exception {
		File grammar = folder.newFile();
		// The production binds slot 0 to int[] and then refers to it with $n, $e, $a and plain $;
		// the fourth symbol also offers int or string in slot 1.
		Files.write(grammar.toPath(), "<x> ::= <a>{$n} <b>{$e} <c>{$a} <d>{$;int,string} {int[]}\n".getBytes());
		GPAnnotatedIndividualFactory factory = new GPAnnotatedIndividualFactory(grammar.getPath(), "", 0.2, 10, false);
		Production production = (Production) factory.getGrammar().getRules().get(0).get(0).clone();
		// Every slot is *, so nothing is bound before the production's own possible types apply.
		List<String> lhsTypes = new ArrayList<String>(Arrays.asList("*", "*", "*", "*"));
		factory.propagateTypes(lhsTypes, production);
		// The expectations trace the binding: the left side takes int[], $n appends n to give
		// int[]n, $e gives the element type int, $a gives the array type int[][], and plain $
		// gives int[] itself.
		assertEquals("int[]", lhsTypes.get(0));
		assertEquals("int[]n", production.get(0).getAnnotatedType().get(0));
		assertEquals("int", production.get(1).getAnnotatedType().get(0));
		assertEquals("int[][]", production.get(2).getAnnotatedType().get(0));
		assertEquals("int[]", production.get(3).getAnnotatedType().get(0));
		// The second slot may hold either choice, so both are accepted.
		assertTrue(Arrays.asList("int", "string").contains(production.get(3).getAnnotatedType().get(1)));
	}

	@Test
	public void aFixedTypeWithAnEmptyPoolGivesNoIndividual() {
		GPAnnotatedIndividualFactory factory = new GPAnnotatedIndividualFactory(MDSL, "", 0.2, 20, false);
		// Growing from <call> must give an invalid individual rather than throw.
		assertFalse(factory.getNewIndividual(new Symbol("<call>", SymbolType.NTSymbol)).isValid());
	}

	@Test
	public void growsFromAGivenSymbolOnAFreshFactory() {
		GPAnnotatedIndividualFactory factory = new GPAnnotatedIndividualFactory(MDSL, "", 0.2, 20, false);
		GPIndividual individual = factory.getNewIndividual(new Symbol("<decl>", SymbolType.NTSymbol));
		assertTrue(individual.isValid());
		// On a fresh factory, the first declared name is its type followed by n_0.
		assertTrue(individual.toString(), individual.toString().matches("var (int|string)n_0 : .*"));
	}

	@Test
	public void growsFromASymbolWhoseTypeIsNotBound() {
		for (int i = 0; i < 100; i++) {
			// A new factory on each pass, so that each of the 100 random derivations starts from
			// the same state.
			GPAnnotatedIndividualFactory factory = new GPAnnotatedIndividualFactory(MDSL, "", 0.2, 20, false);
			GPIndividual individual = factory.getNewIndividual(new Symbol("<expr>", SymbolType.NTSymbol));
			assertEquals("<expr>", individual.getDerivationTree().getRoot().getData().getSymbolString());
		}
	}

	@Test
	public void aRegrowthThatFailsLeavesTheIndividualsTablesAlone() {
		GPAnnotatedIndividualFactory factory = new GPAnnotatedIndividualFactory(MDSL, "", 0.2, 20, false);
		for (int i = 0; i < 500; i++) {
			GPIndividual individual = validIndividual(factory);
			// Snapshots of both tables are taken before the regrowth; they are compared only when
			// buildMutantTree reports failure.
			Map<String, Set<String>> symbols = Utils.cloneMapOfSets(individual.getSymbolTable());
			Map<String, Set<String>> undeclared = Utils.cloneMapOfSets(individual.getUndeclaredIdentifiers());
			if (!factory.buildMutantTree(new NimbleTree<Symbol>(new Symbol("<stmts>", SymbolType.NTSymbol)), individual)) {
				assertEquals(symbols, individual.getSymbolTable());
				assertEquals(undeclared, individual.getUndeclaredIdentifiers());
			}
		}
	}

	@Test
	public void generatesWithRandomWeights() {
		// A null probability path with the four-argument constructor.
		assertDeclaredOnce(validIndividual(new GPAnnotatedIndividualFactory(MDSL, null, 0.2, 20)).toString());
	}
}
