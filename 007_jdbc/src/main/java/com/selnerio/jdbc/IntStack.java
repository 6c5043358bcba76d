/*
 * Holds an unordered, synchronized stack of ints. push grows a full array to twice its size plus
 * 10, so a full 10-slot array becomes 30.
 */
package com.selnerio.jdbc;

final class
IntStack
{
    private int[]    v    =   	  null;
    private int size =   	  0;
    
    IntStack(Connection caller) { }
    
    final synchronized void
    push(int value)
    {
	if (v == null || size+1 > v.length) {
	    int[] nv = new int[(size << 1) + 10];
	    if (size > 0)
		System.arraycopy(v, 0, nv, 0, size);
	    v = nv;
	}
	v[size++] = value;	
    }

    final synchronized void
    remove(int value)
    {
	// Removal fills the first match with the last element, so order is lost, and the array is
	// dropped once the stack is empty.
	if (size > 0) {
	    for( int i = 0; i < size - 1; ++i) {
		if( v[i] == value) {
		    v[i] = v[--size];
		    return;
		}
	    }

	    if (v[size - 1] == value) 
		--size;	    
	    if (size == 0) 
		v = null;
	}
    }
    
    final synchronized int
    pop()
    {
	return (size > 0) ?v[--size] :0;
    }

    final synchronized void
    clear()
    {
	size = 0;
    }
}
