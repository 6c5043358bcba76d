/*
 * Collects the OUT parameters of a result procedure as column descriptions in parallel vectors.
 */
package com.selnerio.PSMdebug;

import java.util.Vector;

public class ResultSet 
{
	/**
	 * The vectors stay null until the first AddParameters call made while numberOfParameters is
	 * zero.
	 */
	static Vector nameVector;
	static Vector typeVector;
	static Vector lengthVector;
	static Vector scaleVector;
	static Vector valueVector;
	
	static int numberOfParameters;
	static int inParameterNumber;

	static int[] parameterArray = new int[4];
	static String[] parameterOutValues;       
	
	static void AddParameters(String name, String type, int length, int scale)
	{
		if (numberOfParameters == 0) //clear resultset
		{
			lengthVector = new Vector();
			nameVector = new Vector();
			scaleVector = new Vector();
			typeVector = new Vector();
			valueVector = new Vector();                        
		}
		// Length and scale are stored as decimal strings, and the type is stored in upper case.
		lengthVector.addElement(new Integer(length).toString());
		nameVector.addElement(name);
		scaleVector.addElement(new Integer(scale).toString());
		typeVector.addElement(type.toUpperCase());     
		numberOfParameters = numberOfParameters +1;		
	}


}
