package eu.lanvolia.gbtlib.gp.utils;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * In the real world, a queue is a line of people or things waiting to be served
 * in sequential order starting at the beginning of the line or sequence. A
 * queue data structure follows the FIFO principle. This implementation is
 * backed by a LinkedList.
 */
public class Queue<T> implements Serializable {

	private static final long serialVersionUID = -1059991848122417480L;

	private LinkedList<T> items;


	/**
	 * Constructs a Queue object.
	 */
	public Queue() {
		// Elements are kept in insertion order. The list head is the next element dequeued.
		items = new LinkedList<T>();
	}


	/**
	 * Inserts an item at the end of the queue.
	 *
	 * @param element the new item
	 * @return the inserted item
	 */
	public T enqueue(T element) {
		items.add(element);
		// Hands back the same reference that was passed in, so a call can be used inline.
		return element;
	}


	/**
	 * Removes and returns the first item in the queue.
	 *
	 * @return the first item
	 * @throws NoSuchElementException if dequeue is called when the queue is
	 *                                empty
	 */
	public T dequeue() {
		// On an empty list, removeFirst would throw the same exception. The check makes the
		// documented contract visible here.
		if (items.size() == 0) {
			throw new NoSuchElementException();
		}

		return items.removeFirst();
	}


	/**
	 * Returns true if the queue is empty, false otherwise.
	 *
	 * @return true if queue empty, false otherwise
	 */
	public boolean isEmpty() {
		return items.isEmpty();
	}


}
