package eu.lanvolia.gbtlib.utils;

import eu.lanvolia.gbtlib.gp.grammar.Symbol;
import eu.lanvolia.gbtlib.gp.grammar.TreeNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Various simple utility methods 
 *
 */
public class Utils {

	/**
	 * Each set is copied. Keys and set elements are shared with the input map, not cloned.
	 */
	public static <T> Map<T, Set<T>> cloneMapOfSets(Map<T, Set<T>> map) {
		
		Map<T, Set<T>> copy = new HashMap<T, Set<T>>();
		
		if (map == null)
			return null;
		
		for (Map.Entry<T, Set<T>> entry : map.entrySet()) {
			
			Set<T> values = new HashSet<T>();
			
			for (T value : entry.getValue())
				values.add(value);
			
			copy.put(entry.getKey(), values);
		}
		
		return copy;
	}

	/**
	 * Retrieves the index of a child node, given its parent.
	 * 
	 * @param node
	 * @param parent
	 * @return the index of node among the children of parent, or -1 if it is not found
	 */
	public static int indexOf(TreeNode<Symbol> node, TreeNode<Symbol> parent) {
		int index = 0;
		int size = parent.size();
		// Compares by reference, not equals(). Only the exact child object matches.
		while (index < size && parent.get(index) != node)
			index++;
		if (index < size)
			return index;
		return -1;
	}
}
