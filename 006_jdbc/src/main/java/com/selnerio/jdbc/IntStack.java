package com.selnerio.jdbc;

final class IntStack {

	private int[] items;
	private int   size = 0;

	IntStack(Connection connection) {
		
	}

	/**
	 * Grows to twice the current size plus ten, for example 10 slots to 30, and copies only the
	 * occupied slots.
	 */
	final synchronized void push(int item) {
		if (items == null || size + 1 > items.length) {
			int[] tmp = new int[(size << 1) + 10];
			if (size > 0) {
				System.arraycopy(items, 0, tmp, 0, size);
			}
			items = tmp;
		}
		items[size++] = item;
	}

	/**
	 * Removes the item from the stack. If it is not at the top of the stack,
	 * the top item is moved into its place.
	 */
	final synchronized void remove(int item) {
		// Stops before the top slot, so a match there only shrinks the stack below. Only the first
		// match is removed.
		for (int i=0; i<size-1; i++) {
			if (items[i] == item) {
				items[i] = items[--size];
				return;
			}
		}
		if (items[size-1] == item) {
			size--;
		}
	}

	/**
	 * An empty stack yields 0, not an exception.
	 */
	final synchronized int pop() {
		if (size == 0) {
			return 0;
		} else {
			return items[--size];
		}
	}

}
