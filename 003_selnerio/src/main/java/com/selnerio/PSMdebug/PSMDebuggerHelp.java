/*
 * Shows read-only help in a 640 by 480 window centred on the screen, loading psmdebug.html from
 * the class's own package into an editor pane inside an always-scrolling pane. The window is
 * visible as soon as it is constructed and is disposed on close.
 */
package com.selnerio.PSMdebug;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

public class PSMDebuggerHelp extends JFrame {

    public PSMDebuggerHelp() {
	super("SELNERIO PSM Debugger Help");

	// center the window on the screen
	Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	setSize(new Dimension(640, 480));
	// On a 1920 by 1080 screen, the top-left corner lands at (640, 300).
	setLocation(new Point((screenSize.width - getSize().width) / 2,
		(screenSize.height - getSize().height) / 2));
	JEditorPane edit = createEditorPane();
	JScrollPane sp = new JScrollPane(edit);
	sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
	sp.setPreferredSize(new Dimension(640, 480));

	setContentPane(sp);
	setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	pack();
	setVisible(true);
    }

    private JEditorPane createEditorPane() {
	JEditorPane ep = new JEditorPane();
	ep.setEditable(false);

	String msg = null;
	try {
	    // A load failure is only printed to standard error, and the pane is still returned.
	    URL url = this.getClass().getResource("psmdebug.html");
	    try {
		ep.setPage(url);
	    } catch (IOException e) {
		System.err.println("Attempted to read a bad URL: " + url);
		System.err.println(e.getMessage());
	    }
	} catch (Exception e) {
	    System.err.println("Couldn't create help URL: " + msg);
	}

	return ep;
    }
}
