/*
 * Maps each grammar production to a probability, held in a HashMap that getMap exposes and setMap
 * replaces, so callers work on the live map.
 */
package eu.lanvolia.gbtlib.gp.grammar;

import java.util.HashMap;
import java.util.Map;

public class Probabilities {
	
	private Map<Production,Double> map;
	
	public Probabilities() {
		map = new HashMap<>(); 
	}

	public void put(Production production, Double probability) {
		map.put(production, probability);
	}
	
	public Double get(Production production) {
		return map.get(production);
	}

	public Map<Production, Double> getMap() {
		return map;
	}

	public void setMap(Map<Production, Double> map) {
		this.map = map;
	}

}
