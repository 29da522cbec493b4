/*
 * Checks that CFGrammar turns BNF text into rules with the right minimum depths and recursion
 * flags, and that it writes a grammar which reads back to the same text. It also checks that a
 * cloned production finds the same probability as its original. Each grammar goes through a
 * temporary file, since the constructor takes only a path.
 */
package eu.lanvolia.gbtlib.gp.grammar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eu.lanvolia.gbtlib.gp.utils.TreeUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CFGrammarTest {

	@org.junit.Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private CFGrammar read(String text) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), text.getBytes());
		return new CFGrammar(file.getPath());
	}

	@Test
	public void setsMinimumDepthsAndRecursion() throws Exception {
		// Traced depths: <a> ::= x and <b> ::= y have 0, so ( <b> ) has 1 + 0 = 1 and <s> ::= <a>
		// has 1. <a> <s> takes the larger of 1 + 0 and 1 + 1, which is 2. Only <a> <s> names its
		// own rule, yet ( <b> ) and <b> ::= <a> are recursive as well, through each other.
		CFGrammar grammar = read("# s: a list of a\n<s> ::= <a> <s> | <a>\n<a> ::= x | ( <b> )\n<b> ::= <a> | y\n");
		Rule s = grammar.getRules().get(0);
		Rule a = grammar.getRules().get(1);
		Rule b = grammar.getRules().get(2);
		assertEquals(2, s.get(0).getMinimumDepth());
		assertEquals(1, s.get(1).getMinimumDepth());
		assertEquals(1, s.getMinimumDepth());
		assertEquals(0, a.get(0).getMinimumDepth());
		assertEquals(1, a.get(1).getMinimumDepth());
		assertEquals(0, b.getMinimumDepth());
		assertTrue(s.get(0).getRecursive() && !s.get(1).getRecursive() && s.getRecursive());
		assertTrue(!a.get(0).getRecursive() && a.get(1).getRecursive() && b.get(0).getRecursive());
		// The test expects a lookup of <A> to find the rule of <a>.
		assertEquals(a, grammar.findRule(new Symbol("<A>", SymbolType.NTSymbol)));
		assertEquals("<s>", grammar.getStartSymbol().getSymbolString());
	}

	@Test
	public void writesWhatItReads() throws Exception {
		// Here {!int;string,int} set just before | gives the possible types, and @(a| b)@ stays
		// one token despite its space and |. The lone { and } are plain terminals, because they
		// are shorter than three characters.
		CFGrammar grammar = read("%type int 0 false\n%declarator @type @id = @init;\\n\n"
				+ "<e> ::= <e>{$;int} + <n> {!int;string,int} | @(a| b)@{$n} | { <n> }\n<n> ::= @[0-9]{1,3}@ | @id{new()}\n");
		assertEquals(3, grammar.getRules().get(0).size());
		String first = folder.newFile().getPath();
		String second = folder.newFile().getPath();
		grammar.writeToFile(first);
		new CFGrammar(first).writeToFile(second);
		String written = new String(Files.readAllBytes(new File(first).toPath()));
		assertEquals(written, new String(Files.readAllBytes(new File(second).toPath())));
		assertTrue(written, written.contains("<e> ::= <e>{$;int;*;*} + <n> {!int;"));
		// The order of the second slot's set is not fixed, so the check resumes after it. The
		// regex production had no type braces, so its all-* types are left out of the written
		// text.
		assertTrue(written, written.contains(";*;*} | @(a| b)@{$n;*;*;*} | { <n> }\n"));
		// The search for an annotation brace starts after a regex's closing @, so {1,3} stays part
		// of the regex, while @id takes new() as its first slot.
		assertTrue(written, written.contains("<n> ::= @[0-9]{1,3}@ | @id{new();*;*;*}\n"));
		assertTrue(written, written.contains("%declarator @type @id = @init;\\n\n"));
	}

	@Test
	public void aCloneOfAProductionFindsItsProbability() throws Exception {
		CFGrammar grammar = read("<n> ::= @[0-9]{1,3}@ <n> | @[a-z]@\n");
		Map<Rule, Probabilities> probabilities = TreeUtils.computeProbabilities(grammar, 0.3);
		for (Production production : grammar.getRules().get(0)) {
			Production copy = (Production) production.clone();
			assertEquals(production, copy);
			// A copy must equal its original and get the same value from the rule's probabilities.
			assertEquals(probabilities.get(grammar.getRules().get(0)).get(production), probabilities.get(grammar.getRules().get(0)).get(copy));
		}
	}
}
