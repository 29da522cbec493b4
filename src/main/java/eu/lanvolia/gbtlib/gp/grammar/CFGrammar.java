package eu.lanvolia.gbtlib.gp.grammar;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A context-free grammar read from a BNF file, one rule a line:
 * 
 * <pre>
 * # a comment
 * %type int 0 false
 * %declarator var @id : @type = @init ;\n
 * &lt;expr&gt; ::= &lt;expr&gt;{$} + &lt;term&gt;{$} {int,string} | &lt;term&gt;
 * &lt;num&gt; ::= @[0-9]{1,3}@
 * </pre>
 * 
 * Symbols are separated by white space; &lt;name&gt; is a nonterminal and anything else a
 * terminal; a stand-alone | separates productions; @...@ is a regular expression, one token even
 * where it holds spaces or |; @id is the identifier terminal. {a;b;c;d} right after a symbol
 * gives its four annotation slots, and a stand-alone {...} that ends a production gives the types
 * it can produce in each slot, ! marking a slot that must match exactly. %type gives a base type
 * with its default value and whether it is fixed; %declarator gives the declaration template.
 */
public class CFGrammar implements Serializable {

	private static final long serialVersionUID = -7781093440466301172L;
	/**
	 * A regex terminal @...@ with what follows it up to white space, or any other run of
	 * non-blank characters
	 */
	private static final Pattern TOKEN = Pattern.compile("@(?!id(?:[\\s{]|$))[^@]*@\\S*|\\S+");
	private static final int UNKNOWN_DEPTH = 0x3FFFFFFF;
	/**
	 * Base types of the grammar read last: type -> [default value, fixed flag]
	 */
	private static Map<String, List<String>> baseTypes = new HashMap<String, List<String>>();
	private Map<String, List<String>> types = new HashMap<String, List<String>>();
	private String declarator;
	private List<Rule> rules = new ArrayList<Rule>();

	public CFGrammar() {
	}

	public CFGrammar(String path) {
		try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				if (line.startsWith("%type ")) {
					String[] parts = line.split("\\s+");
					types.put(parts[1], Arrays.asList(parts[2], parts[3]));
				} else if (line.startsWith("%declarator ")) {
					declarator = line.substring("%declarator ".length()).trim();
				} else if (line.contains("::=")) {
					rules.add(readRule(line));
				} else {
					throw new RuntimeException("Not a grammar rule in " + path + ": " + line);
				}
			}
		} catch (IOException e) {
			throw new RuntimeException("Unable to read the grammar file: " + path, e);
		}
		baseTypes = types;
		computeMinimumDepths();
		computeRecursion();
	}

	private static Rule readRule(String line) {
		int sep = line.indexOf("::=");
		Rule rule = new Rule(1);
		rule.setLHS(new Symbol(line.substring(0, sep).trim(), SymbolType.NTSymbol));
		List<String> tokens = new ArrayList<String>();
		Matcher matcher = TOKEN.matcher(line.substring(sep + 3));
		while (matcher.find()) {
			tokens.add(matcher.group());
		}
		tokens.add("|");
		Production production = new Production(1);
		for (int i = 0; i < tokens.size(); i++) {
			String token = tokens.get(i);
			if (token.equals("|")) {
				if (production.getPossibleTypes().isEmpty()) {
					readPossibleTypes(production, "");
				}
				rule.add(production);
				production = new Production(1);
			} else if (token.length() > 2 && token.startsWith("{") && token.endsWith("}")
					&& tokens.get(i + 1).equals("|")) {
				readPossibleTypes(production, token.substring(1, token.length() - 1));
			} else {
				production.add(readSymbol(token));
			}
		}
		return rule;
	}

	private static Symbol readSymbol(String token) {
		// the annotation of a regex terminal starts after its closing @
		int brace = token.indexOf('{', token.startsWith("@") ? Math.max(token.indexOf('@', 1), 1) : 1);
		String annotation = "";
		if (brace > 0 && token.endsWith("}")) {
			annotation = token.substring(brace + 1, token.length() - 1);
			token = token.substring(0, brace);
		}
		boolean nonTerminal = token.length() > 2 && token.startsWith("<") && token.endsWith(">");
		Symbol symbol = new Symbol(token, nonTerminal ? SymbolType.NTSymbol : SymbolType.TSymbol);
		symbol.setAnnotatedType(readSlots(annotation));
		return symbol;
	}

	/**
	 * @return the four slots of a;b;c;d, * where a slot is missing or empty
	 */
	private static List<String> readSlots(String annotation) {
		String[] slots = annotation.split(";", -1);
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < 4; i++) {
			list.add(i < slots.length && !slots[i].trim().isEmpty() ? slots[i].trim() : "*");
		}
		return list;
	}

	private static void readPossibleTypes(Production production, String annotation) {
		List<String> slots = readSlots(annotation);
		for (int i = 0; i < 4; i++) {
			String slot = slots.get(i);
			production.getExclusiveMatch()[i] = slot.startsWith("!");
			production.getPossibleTypes().add(new HashSet<String>(Arrays.asList(slot.replace("!", "").split(","))));
		}
	}

	/**
	 * A production of terminals only has minimum depth 0, any other 1 + the largest minimum depth
	 * of the rules of its nonterminals; a rule has the least of its productions'.
	 */
	private void computeMinimumDepths() {
		boolean changed = true;
		while (changed) {
			changed = false;
			for (Rule rule : rules) {
				for (Production production : rule) {
					int depth = 0;
					for (Symbol symbol : production) {
						if (symbol.getType() == SymbolType.NTSymbol) {
							Rule symbolRule = findRule(symbol);
							int below = symbolRule == null ? UNKNOWN_DEPTH : symbolRule.getMinimumDepth() + 1;
							depth = Math.max(depth, Math.min(below, UNKNOWN_DEPTH));
						}
					}
					if (depth < production.getMinimumDepth()) {
						production.setMinimumDepth(depth);
						changed = true;
					}
					if (depth < rule.getMinimumDepth()) {
						rule.setMinimumDepth(depth);
						changed = true;
					}
				}
			}
		}
	}

	/**
	 * A production is recursive when one of its nonterminals can derive the left-hand side of its
	 * rule, and a rule when one of its productions is.
	 */
	private void computeRecursion() {
		for (Rule rule : rules) {
			for (Production production : rule) {
				for (Symbol symbol : production) {
					if (symbol.getType() == SymbolType.NTSymbol
							&& derives(symbol, rule.getLHS(), new HashSet<String>())) {
						production.setRecursive(true);
						rule.setRecursive(true);
					}
				}
			}
		}
	}

	private boolean derives(Symbol from, Symbol target, Set<String> visited) {
		if (from.equals(target)) {
			return true;
		}
		Rule rule = findRule(from);
		if (rule == null || !visited.add(from.getSymbolString())) {
			return false;
		}
		for (Production production : rule) {
			for (Symbol symbol : production) {
				if (symbol.getType() == SymbolType.NTSymbol && derives(symbol, target, visited)) {
					return true;
				}
			}
		}
		return false;
	}

	public List<Rule> getRules() {
		return rules;
	}

	public Symbol getStartSymbol() {
		return rules.get(0).getLHS();
	}

	/**
	 * @return the rule whose left-hand side is the given nonterminal, or null
	 */
	public Rule findRule(Symbol symbol) {
		for (Rule rule : rules) {
			if (rule.getLHS().equals(symbol)) {
				return rule;
			}
		}
		return null;
	}

	public static Map<String, List<String>> getBaseTypes() {
		return baseTypes;
	}

	public String getDeclarator() {
		return declarator;
	}

	/**
	 * Writes the grammar in the format that the constructor reads.
	 */
	public void writeToFile(String fileName) {
		try (PrintWriter writer = new PrintWriter(fileName)) {
			for (Map.Entry<String, List<String>> type : types.entrySet()) {
				writer.println("%type " + type.getKey() + " " + String.join(" ", type.getValue()));
			}
			if (declarator != null) {
				writer.println("%declarator " + declarator);
			}
			for (Rule rule : rules) {
				StringBuilder line = new StringBuilder(rule.getLHS().getSymbolString() + " ::=");
				for (int i = 0; i < rule.size(); i++) {
					Production production = rule.get(i);
					line.append(i > 0 ? " |" : "");
					for (Symbol symbol : production) {
						line.append(" " + symbol.getRawSymbolString() + writeSlots(symbol.getAnnotatedType()));
					}
					List<String> possibleTypes = new ArrayList<String>();
					for (int slot = 0; slot < production.getPossibleTypes().size(); slot++) {
						possibleTypes.add((production.getExclusiveMatch()[slot] ? "!" : "")
								+ String.join(",", production.getPossibleTypes().get(slot)));
					}
					String written = writeSlots(possibleTypes);
					line.append(written.isEmpty() ? "" : " " + written);
				}
				writer.println(line);
			}
		} catch (IOException e) {
			throw new RuntimeException("Unable to write the grammar file: " + fileName, e);
		}
	}

	/**
	 * @return {a;b;c;d}, or "" where every slot is *
	 */
	private static String writeSlots(List<String> slots) {
		for (String slot : slots) {
			if (!"*".equals(slot)) {
				return "{" + String.join(";", slots) + "}";
			}
		}
		return "";
	}
}
