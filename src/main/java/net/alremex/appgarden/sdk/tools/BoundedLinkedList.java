package net.alremex.appgarden.sdk.tools;

import java.util.LinkedList;

/**
 * A LinkedList holding at most a given number of elements: adding to a full list drops the oldest one.
 */
public class BoundedLinkedList<E> extends LinkedList<E> {

	private static final long serialVersionUID = 1L;

	private final int maxSize;

	/**
	 * @param maxSize
	 *            the most elements the list keeps
	 */
	public BoundedLinkedList(int maxSize) {
		this.maxSize = maxSize;
	}

	@Override
	public boolean add(E element) {
		boolean added = super.add(element);
		while (size() > maxSize) {
			removeFirst();
		}
		return added;
	}
}
