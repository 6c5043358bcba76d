/*
 * Holds a growable int array behind synchronized push, pop and remove. remove fills the gap with
 * the last element, so after a removal pop order no longer matches push order.
 */
package com.selnerio.jdbc;

/**
 * Stack of ints that supports int remove.
 *
 * Not fast.
 */

final class IntStack
{
    private int size = 0;
    private int values[];

    IntStack(Connection parent)
    {
    }

    synchronized final void push(int value)
    {
        if (values == null || size + 1 > values.length)
        {
            // Grows to twice the size plus 10: the first push allocates 10 slots, and the 11th
            // push grows the array to 30.
            int newValues[] = new int[(size << 1) + 10];
            if (size > 0)
                System.arraycopy(values, 0, newValues, 0, size);
            values = newValues;
        }
        values[size++] = value;
    }

    synchronized final void remove(int value)
    {
        if (size > 0)
        {
            for (int i = 0; i < size - 1; ++i)
            {
                if (values[i] == value)
                {
                    values[i] = values[--size];
                    return;
                }
            }
            if (values[size - 1] == value)
                --size;

            if (size == 0) values = null; // Don't keep empty stack in mem
        }
    }

    synchronized final int pop()
    {
        // An empty stack returns 0, which looks the same as a pushed 0.
        if (size == 0)
            return 0;
        else
            return values[--size];
    }
}
