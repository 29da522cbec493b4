package eu.lanvolia.gbtlib.utils;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * The one source of random numbers and choices for the whole library.
 */
public class Randomness {

	private static final Random random = new Random();

	public static double nextDouble() {
		return random.nextDouble();
	}

	/**
	 * @return an int from 0 to n - 1
	 */
	public static int nextInt(int n) {
		return random.nextInt(n);
	}

	/**
	 * @return an int from min to max, both included
	 */
	public static int nextInt(int min, int max) {
		return min + random.nextInt(max - min + 1);
	}

	/**
	 * Returns one element of the collection, each as likely as the others, or null for an empty
	 * collection.
	 */
	public static <T> T choice(Collection<T> collection) {
		if (collection.isEmpty()) {
			return null;
		}
		int index = random.nextInt(collection.size());
		if (collection instanceof List) {
			return ((List<T>) collection).get(index);
		}
		Iterator<T> iterator = collection.iterator();
		for (int i = 0; i < index; i++) {
			iterator.next();
		}
		return iterator.next();
	}

	public static <T> T choice(T[] array) {
		return array[random.nextInt(array.length)];
	}
}
