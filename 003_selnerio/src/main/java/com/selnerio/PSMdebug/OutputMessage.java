/*
 * Appends one line to the debugger's output text area and scrolls the output pane to its end, from
 * any thread. Work off the AWT thread, judged by the thread name prefix, runs through
 * SwingUtilities.invokeAndWait, so the caller blocks until it is done, and exceptions from that
 * call are dropped.
 */
package com.selnerio.PSMdebug;

import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

public class OutputMessage
{
	/**
	 * Counts appended lines so the unit increment becomes maximum / sourceLine; it is incremented
	 * first, so the divisor is at least 1. For example, a maximum of 1200 on the fourth line gives
	 * an increment of 300.
	 */
	static int sourceLine = 0;
	static JScrollBar sb = null;
	static String newLine = "\n";
	
	static void Add2(final String str)
	{
		boolean isAwtThread = Thread.currentThread().getName().startsWith("AWT");
		boolean boolAddLine = true; 
		try {
			// A missing scroll pane disables only the scrolling step below.
			sb = PSMdebug.psmdebug.frame.jOutputScrollPane.getVerticalScrollBar();
		} catch (NullPointerException e) {
			boolAddLine = false;
		}
		if (isAwtThread) 
			PSMdebug.psmdebug.frame.jOutputTextArea.append(str +newLine);
		else
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						PSMdebug.psmdebug.frame.jOutputTextArea.append(str
								+newLine);
					}
				});
			} catch (Exception e) {
			}
		if (boolAddLine)
			if (isAwtThread)
				{
					int visibleAmount;
					int maximum;
					int value;
					visibleAmount = sb.getVisibleAmount();
					maximum = sb.getMaximum();
					// Setting the value to maximum minus the visible amount shows the last line.
					value = maximum - visibleAmount;
					sourceLine++;
					sb.setUnitIncrement(maximum / sourceLine);
					sb.setValue(value);
				}
			else
				try {
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							int visibleAmount = sb.getVisibleAmount();
							int maximum = sb.getMaximum();
							int value = maximum - visibleAmount;
							sourceLine++;

							sb.setUnitIncrement(maximum / sourceLine);
							sb.setValue(value);
						}
					});
				} catch (Exception e) {
				}
	} 
}
