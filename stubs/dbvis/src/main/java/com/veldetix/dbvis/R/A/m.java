// Stand-in for the com.veldetix.dbvis database tool, which is not served: only what 009_wrapper calls.
package com.veldetix.dbvis.R.A;

/** Called by the handlers after a timestamp conversion; what the tool does there is unknown. */
public class m {
    public static void ɳ() {
    }
}
