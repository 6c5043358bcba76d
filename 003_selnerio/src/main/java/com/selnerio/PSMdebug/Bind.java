/*
 * Binds each routine parameter to the native layer through JFunc.bindParameters, using
 * parameterArray as a shared descriptor whose slots 1, 2, 4 and 5 are rewritten before each call.
 * IN-mode values come from the frame's inParameters and nullIndicatorArray, while OUT-only
 * parameters pass "*".
 */
package com.selnerio.PSMdebug;

public class Bind {

    static boolean parset = false, parerror;

    static int parameters() {

        parerror = false;
        // Slot 0 sizes the output array; when it is zero, the earlier array is left in place.
        if (ProcedureParameters.parameterArray[0] > 0) {
            ProcedureParameters.parameterOutValues = new String[ProcedureParameters.parameterArray[0]];
        }
        // j advances only for modes starting with "IN", so for the modes IN, OUT, INOUT the frame
        // arrays are read at indexes 0 and 1.
        for (int i = 0, j = 0; i < ProcedureParameters.numberOfParameters; i++) {
            String par = "";
            boolean removeAtNull = false;

            ProcedureParameters.parameterArray[1] = i + 1;
            // Slot 2 starts at 3 and ends at 2 for IN, 1 for OUT, and 0 for INOUT or "IN OUT".
            ProcedureParameters.parameterArray[2] = 3;
            if (((String) ProcedureParameters.modeVector.elementAt(i)).startsWith("IN")) {
                
                // IN
                par = PSMdebug.psmdebug.frame.inParameters[j];
                ProcedureParameters.parameterArray[2]--;
                if (PSMdebug.psmdebug.frame.nullIndicatorArray[j]) removeAtNull = true;
                j++;
            } else {
                
                // OUT
                par = "*";
            }

            if (((String) ProcedureParameters.modeVector.elementAt(i)).trim().endsWith("OUT")) {
                ProcedureParameters.parameterArray[2]--;  // Out
                ProcedureParameters.parameterArray[2]--;
            }
            ProcedureParameters.parameterArray[4] = Integer.valueOf(((String) ProcedureParameters.lengthVector.elementAt(i)).trim()).intValue();
            ProcedureParameters.parameterArray[5] = Integer.valueOf(((String) ProcedureParameters.scaleVector.elementAt(i)).trim()).intValue();
            // A nonzero result only sets parerror; the loop goes on, and the method still returns
            // 0.
            if (JFunc.bindParameters(ProcedureParameters.parameterArray, par, ((String) ProcedureParameters.nameVector.elementAt(i)).trim(),
                    removeAtNull ? 1 : 0) != 0) {
                parerror = true;
            }

            // These are set inside the loop, so with zero parameters neither parset nor the
            // buttons change.
            parset = true;
            PSMdebug.psmdebug.frame.setButtons(true);
        }
        return 0;
    }
}
