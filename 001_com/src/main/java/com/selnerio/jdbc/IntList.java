package com.selnerio.jdbc;

/**
 * A very simple implementation of a stack of int values.
 */
final class IntList {
    private int[] items;
    private int count = 0;

    /**
     * The connection is not used; storage is allocated on the first push.
     */
    IntList(Connection con) {
    }

    /**
     * Push an offset value to the list.
     */
    final synchronized void push(int offset) {
        // Grows to 2 * count + 10: the first push allocates 10 slots, and the eleventh push grows
        // them to 30.
        if (items == null || count + 1 > items.length) {
            int[] tmp = new int[(count << 1) + 10];
            if (count > 0) System.arraycopy(items, 0, tmp, 0, count);
            items = tmp;
        }
        items[count++] = offset;
    }

    /**
     * Remove an item from the list.
     */
    final synchronized void remove(int offset) {
        if (count > 0) {
            // Only the first match is removed, and the last item moves into its slot, so order is
            // not kept. An absent value changes nothing. When removal empties the list, the array
            // is released and push allocates again.
            for (int i = 0; i < count - 1; i++) {
                if (items[i] == offset) {
                    items[i] = items[--count];
                    return;
                }
            }
            if (items[count - 1] == offset) {
                count--;
            }
            if(count == 0) items = null;
        }
    }

    /** Pop an item from the top.
    */
    final synchronized int pop() {
        // An empty list returns 0, which cannot be told apart from a pushed 0.
        if (count == 0) return 0; else return items[--count];
    }
}
