/*
 * Gathers one routine's parameter descriptions into parallel vectors, one entry per parameter in
 * call order. For a result procedure, OUT parameters go to ResultSet instead of here.
 */
package com.selnerio.PSMdebug;

import java.util.Vector;

public class ProcedureParameters 
{
	static Vector nameVector = new Vector();
	static Vector typeVector = new Vector();
	static Vector lengthVector = new Vector();
	static Vector scaleVector = new Vector();
	static Vector valueVector = new Vector();
	static Vector modeVector = new Vector();
	
	static int numberOfInParameters;
	static int numberOfParameters;
	
	static int[] parameterArray = new int[6];
	static String[] parameterOutValues;       
	
	static void addParameters(String name, String inout, String type, int length, int scale)
	{
		// "INOUT" also ends with "OUT", so INOUT parameters of a result procedure are routed away
		// as well.
		if (ProcedureNames.getIsResultProcedure() && inout.trim().endsWith("OUT"))
		{
			ResultSet.AddParameters (name, type, length, scale);
			return;
		}
		// The vectors are reset only when the caller has zeroed numberOfParameters.
		// numberOfInParameters is not reset here.
		if (numberOfParameters == 0) //clear procedureParameters
		{
			lengthVector = new Vector();
			modeVector = new Vector();
			nameVector = new Vector();
			scaleVector = new Vector();
			typeVector = new Vector();
			valueVector = new Vector();                        
		}
		lengthVector.addElement(new Integer(length).toString());
		modeVector.addElement(inout);
		nameVector.addElement(name);
		scaleVector.addElement(new Integer(scale).toString());
		typeVector.addElement(type.toUpperCase());                
		numberOfParameters = numberOfParameters +1;
		// "IN" and "INOUT" both count as input parameters.
		if (inout.startsWith("IN"))
			numberOfInParameters = numberOfInParameters + 1;                                
	}	

}
