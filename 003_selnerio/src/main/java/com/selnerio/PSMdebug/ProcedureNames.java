/*
 * Records routine metadata for the routine combo box in two parallel vectors, a result-procedure
 * flag and a specific name, kept in add order. add2 hands each name to the event dispatch thread
 * through a synchronized queue and waits for it to be added to the combo box. Lookups take a combo
 * index offset by three, so item 3 reads element 0. clear empties both vectors and the combo box.
 */
package com.selnerio.PSMdebug;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;

public class ProcedureNames {
	private static boolean isResultProcedure = false;
	private static Vector resultProcedure = new Vector();
	private static Vector specificName = new Vector();
	static List syncList = Collections.synchronizedList(new LinkedList());    
	
	static void clear()
	{
		resultProcedure = new Vector();
		specificName = new Vector();
		try
		{
			SwingUtilities.invokeAndWait(new
					Runnable()
			{
				public void run()
				{
					PSMdebug.psmdebug.frame.jRoutineComboBox.removeAllItems();					
				}
			}
			);
		}
		catch (Exception e)
		{                   
		}
	}

	static boolean getIsResultProcedure() {return isResultProcedure;}

	/**
	 * Out-of-range items, including items below 3, are logged and give null.
	 */
	static String getSpecificName(int item)
	{
		try
		{
			return (String)specificName.elementAt(item-3);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			OutputMessage.Add2("ProcedureNames.getSpecificName: ArrayIndexOutOfBoundsException (item="+item);
			return null;
		}

	}   

	/**
	 * Sets and returns the flag for the chosen item. An out-of-range item is logged, returns false
	 * and leaves the previous flag in place.
	 */
	static boolean setIsResultProcedure(int item)
	{
		Boolean b;
		try
		{
			b = (Boolean)resultProcedure.elementAt(item-3);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			OutputMessage.Add2("ProcedureNames.setIsResultProcedure: ArrayIndexOutOfBoundsException (item="+item);
			return false;
		}

		isResultProcedure = b.booleanValue();
		return isResultProcedure;
	}       

	static void add2(String routineName, String isResultProcedureString, String specificNameString)
	{
		syncList.add(new String(routineName));
		try
		{
			// invokeAndWait blocks until the queued name is added, so each queue entry is removed
			// before the next add.
			SwingUtilities.invokeAndWait(new
					Runnable()
			{
				public void run()
				{
					PSMdebug.psmdebug.frame.jRoutineComboBox.addItem(syncList.remove(0));					
				}
			}
			);
		}
		catch (Exception e)
		{                   
		}                
		Boolean b;
		// Any value not starting with "N" counts as a result procedure: "NO" gives false, while
		// "YES" or "" gives true.
		if (isResultProcedureString.startsWith("N"))
			b = new Boolean(false);
		else
			b = new Boolean(true);
		resultProcedure.addElement(b);
		specificName.addElement(new String(specificNameString));
	}
}
