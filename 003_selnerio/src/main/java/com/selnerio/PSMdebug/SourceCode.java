/*
 * Shows a debugged routine's source text in a read-only text pane with one icon button per row,
 * and tracks which rows carry breakpoint and current-position markers. The static entry points
 * storeCode, addMap, changeStyle and removeCurrentRow look up the SourceCode instance through
 * StmObjectManager and call the instance methods. storeCode feeds rows to add2, which embeds each
 * row's button, inserts its text and records where the row ends. addMap fills the pc and line
 * tables that add2 and changeStyle2 consult, so a row only gets a clickable button if the map was
 * loaded before that row was added. changeStyle2 keeps styleList, scrolls to the current row and
 * sets button icons; the static fields choice, precedingRow and firstLB are shared by all
 * instances and calls.
 */
package com.selnerio.PSMdebug;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

public class SourceCode {

    private static class ChangeString {
        String string;
        int offset;
        int length;
        boolean bold;
        int lineNo;
    }

    /**
     * Marker flags of one source row; after each icon update only entries showing a break or
     * current icon remain in styleList.
     */
    private static class LineStyle {
        int line;
        int style;
    }

    /**
     * Debug-map entry stored per pc by addMap: the source line and the cid value passed with it.
     */
    private static class Dbgmap {
        int lineNo;
        int cid;
    }

// Constants
    static Style static_s;
    /**
     * Separator between MAE code rows in storeCode.
     */
    static final char HIGH = (char)128;
    /**
     * Row terminator used when splitting PSM text and appended after each row in add2.
     */
    static final char NEWLINE = (char)10;
// Code kind
    static final int PSM_CODE = 0;
    /**
     * Values of choice, read by the constructor and storeCode; initialize resets choice to
     * PSM_CODE.
     */
    static final int MAE_CODE = 1;
// Style
    static final int NORMAL_ROW = 1;
    /**
     * Row marker flags are bit values combined by addition, so 6 is a current row with a
     * breakpoint. REMOVE_BREAKPOINT_ROW and REMOVE_CURRENT_ROW are requests handled by
     * changeStyle2, which tests newStyle against each flag from highest to lowest.
     */
    static final int BREAKPOINT_ROW = 2;
    static final int CURRENT_ROW = 4;
    static final int REMOVE_BREAKPOINT_ROW = 8;
    static final int REMOVE_CURRENT_ROW = 16;
// Icons
    static ImageIcon normalIconImage;
    /**
     * Icons set on the row buttons by changeStyle2; emptyIconImage marks rows with no mapped pc.
     */
    static ImageIcon breakIconImage;
    static ImageIcon currentIconImage;
    static ImageIcon currentBreakIconImage;
    static ImageIcon emptyIconImage;

// Variables
    Style def = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
    /**
     * pc to Dbgmap, filled by addMap and read by getLineNo.
     */
    Hashtable pcToDbgmap;
    /**
     * Line number to the first pc recorded for it; while this is null, lineNoToPc returns -1.
     */
    Hashtable lineNoToPc;
// For Source code
    static int choice = 0;
    /**
     * Tail of the last PSM chunk that storeCode holds back until the next chunk or a flush;
     * static, so it is shared by all instances.
     */
    static String precedingRow;
    /**
     * True at the start and after row text, so the next newline only ends that row; false after
     * such a newline, so a second newline in a row adds an empty row.
     */
    static boolean firstLB;
    JPanel sourcePanel;
    /**
     * Pane showing the rows; the row buttons are embedded in its document as components.
     */
    JTextPane jTextPane1;
    JTextPane jTextPane_button;
    /**
     * End offset in doc of each row at index row-1: the length of doc right after that row's
     * newline was inserted.
     */
    Vector sourcelineToOffset;
    DefaultStyledDocument doc;
    DefaultStyledDocument doc_button;
    Style regular;
//
    int maxPcValue = 999999999;
    /**
     * One button per added row at index row-1, added even in preview mode, so changeStyle2 can
     * find a row's button by line number.
     */
    Vector buttons;
    Hashtable tmp_lineNoToPc;
    /**
     * MAE code only: pc to row number, filled by storeCode.
     */
    Hashtable pcToRow;
    /**
     * Count of rows added by add2, which is also the 1-based number of the row being added.
     */
    int rowNumber = 0;
    /**
     * LineStyle entries for rows with markers; changeStyle2 updates it and drops entries that end
     * up with a normal icon.
     */
    LinkedList styleList;
    /**
     * Scroll bar visible amount and scrollable top, recomputed in changeStyle2 before each scroll.
     */
    static int sbBlock;
    static int sbMax;
    /**
     * Instance fields rather than locals, so the Runnable passed to invokeAndWait can read them.
     */
    int sbTopMax = 1000;
    int position = 0;
// For SourceCode/PCcode
    JScrollBar sb;

    /**
     * Swing parts are built only on a thread whose name starts with AWT, as the event dispatch
     * thread's name does; on any other thread they stay null and the thread name is printed.
     * Containers are sized by the static choice, so choice must be set before construction.
     */
    public SourceCode() {
        if (Thread.currentThread().getName().startsWith("AWT")) {
            jTextPane1 = new JTextPane();
            jTextPane1.setEditable(false);
            doc_button = new DefaultStyledDocument();
            jTextPane_button = new JTextPane(doc_button);
            jTextPane_button.setOpaque(false);
            Dimension dim = new Dimension(1, 1);
            jTextPane_button.setMinimumSize(dim);
            jTextPane_button.setMaximumSize(dim);
            jTextPane_button.setPreferredSize(dim);
            jTextPane_button.setEditable(false);
            jTextPane1.setDoubleBuffered(true);
            // Courier at 12 points for every row's text; the button style derives from it.
            regular = jTextPane1.addStyle("regular", def);
            StyleConstants.setFontFamily(regular, "Courier");
            StyleConstants.setFontSize(regular, 12);
            doc = new DefaultStyledDocument();
            precedingRow = new String();
            firstLB = true;
            sourcePanel = new JPanel();
            sourcePanel.add(jTextPane_button, BorderLayout.WEST);
            sourcePanel.add(jTextPane1, BorderLayout.CENTER);
            // Scroll bar of the frame's second scroll pane, moved by add2 and changeStyle2.
            sb = PSMdebug.psmdebug.frame.scrollPane2.getVerticalScrollBar();
        }
        else {
            System.out.println("SourceCode: getName()=" + Thread.currentThread().getName());
        }
        buttons = new Vector(100);
        rowNumber = 0;
        styleList = new LinkedList();
        // MAE code also needs pcToRow and larger initial capacities.
        if (choice == PSM_CODE) {
            sourcelineToOffset = new Vector(100);
        }
        else {
            pcToRow = new Hashtable(500);
            sourcelineToOffset = new Vector(500);
        }
        lineNoToPc = tmp_lineNoToPc;
    }

    /**
     * Appends one row: an embedded button, then the row text with tabs expanded, then the row's
     * end offset. Like the constructor it only prints on a non-AWT thread. Example: with an empty
     * doc, row "x" inserts one button space plus "  x" and a newline, so sourcelineToOffset[0] is
     * 5.
     */
    void add2(String row) {
        if (Thread.currentThread().getName().startsWith("AWT")) {
            rowNumber++;
            if (rowNumber == 1) {
                // The button style is made once, on the first row, and kept in a static field;
                // each later row reuses it with a new component.
                static_s = jTextPane1.addStyle("button", regular);
            }
            // Rows that map to a pc get a clickable button; lineNoToPc gives -1 for unmapped rows
            // and while the table is null.
            if (lineNoToPc(rowNumber) > 0) {
                JButton b = new JButton(normalIconImage);
                b.setBorderPainted(false);
                buttons.add(b);
                b.setMargin(new Insets(0, 0, 0, 0));
                b.setPreferredSize(new Dimension(30, 17));
                // The action command stores the row number and the pc is looked up again at click
                // time, so a map loaded by addMap after the row was added is used.
                b.setActionCommand(new Integer(rowNumber).toString());
                b.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent ae) {
                        int pc = lineNoToPc(Integer.valueOf(ae.getActionCommand()).intValue());
                        // A row whose pc is no longer mapped sends nothing.
                        if (pc > 0) {
                            Descriptor.send(1151, StmObjectManager.getCurrentStm(), pc);
                        }
                    }
                });
                // In preview mode the button goes into buttons but not into the document, so row
                // indices stay aligned while doc holds only text.
                if (!StmObjectManager.preview()) {
                    StyleConstants.setComponent(static_s, b);
                    try {
                        // The button is rendered in place of this one-space run.
                        doc.insertString(doc.getLength(), " ", static_s);
                    } catch (BadLocationException ble) {
                        OutputMessage.Add2("SourceCode.Add2: Failed to insert textrow");
                    }
                }
            }
            else {
                // Rows without a pc get an empty-icon button with no listener, so the column stays
                // aligned but the button does nothing.
                JButton b = new JButton(emptyIconImage);
                b.setBorderPainted(false);
                buttons.add(b);
                b.setMargin(new Insets(0, 0, 0, 0));
                b.setPreferredSize(new Dimension(30, 17));
                if (!StmObjectManager.preview()) {
                    StyleConstants.setComponent(static_s, b);
                    try {
                        doc.insertString(doc.getLength(), " ", static_s);
                    } catch (BadLocationException ble) {
                        OutputMessage.Add2("SourceCode.Add2: Failed to insert textrow");
                    }
                }
            }
            // Tabs expand to stops every 4 columns of the row text, always adding at least one
            // space: "ab\tc" becomes "ab  c", and "abcd\tx" pads to column 8.
            StringBuffer src = new StringBuffer(row);
            StringBuffer tmp = new StringBuffer(src.length());
            for (int i = 0; i < src.length(); i++) {
                if (src.charAt(i) == '\t') {
                    tmp.append(' ');
                    while ((tmp.length() % 4) > 0) {
                        tmp.append(' ');
                    }
                }
                else {
                    tmp.append(src.charAt(i));
                }
            }
            try {
                // Two leading spaces separate the text from the button.
                doc.insertString(doc.getLength(), new StringBuffer("  ").append(tmp).append(NEWLINE).toString(), regular);
            } catch (BadLocationException ble) {
                OutputMessage.Add2("SourceCode.Add2: Failed to insert textrow");
            }
            // Keeps the view at the top while rows stream in.
            sb.setValue(0);
            // Offset after the newline, so row n spans from entry n-2 (or 0 for row 1) to entry
            // n-1.
            sourcelineToOffset.addElement(new Integer(doc.getLength()));
            jTextPane1.setDocument(doc);
        }
        else {
            System.out.println("SourceCode.add2: getName()=" + Thread.currentThread().getName());
        }
    }
    /**
     * Change line format
     */
    void changeStyle2(int ln, int st, int type) {
        boolean select = false;
        boolean awt = Thread.currentThread().getName().startsWith("AWT");
        int start = 0;
        int length = 0;
        int sourceLine;
        int newStyle;
        // ln is a pc when type is 1 (from changeStyle) and a line number when type is 0 (recursive
        // calls); ln 0 only clears the current-row marker.
        if (ln == 0) {
            newStyle = REMOVE_CURRENT_ROW;
            sourceLine = 0;
        }
        else {
            if (type == 1) {
                sourceLine = getLineNo(ln);
            }
            else {
                sourceLine = ln;
            }
            if (sourceLine < 1) {
                sourceLine = 1;
            }
            // Both lookups also check that the line was added: a line past the last row logs and
            // returns before any marker changes.
            if (sourceLine == 1) {
                start = 0;
            }
            else {
                try {
                    start = ((Integer) sourcelineToOffset.elementAt(sourceLine - 2)).intValue();
                } catch (ArrayIndexOutOfBoundsException e) {
                    OutputMessage.Add2("SourceCode.ChangeStyle2: sourceLine=" + sourceLine + " (>" + sourcelineToOffset.size() + ")");
                    return;
                }
            }
            try {
                length = ((Integer) sourcelineToOffset.elementAt(sourceLine - 1)).intValue() - start;
            } catch (ArrayIndexOutOfBoundsException e) {
                OutputMessage.Add2("SourceCode.ChangeStyle2: sourceLine=" + sourceLine + " (>" + sourcelineToOffset.size() + ")");
                return;
            }
            // Map the server's row styles to local style flags
            if (st == 1031) {
                st = NORMAL_ROW;
            }
            else if (st == 1032) {
                st = BREAKPOINT_ROW;
            }
            else if (st == 1033) {
                st = CURRENT_ROW;
            }
            else if (st == 1034) {
                st = CURRENT_ROW + BREAKPOINT_ROW;
            }
            else if (st == 1035) {
                st = REMOVE_BREAKPOINT_ROW;
            }
            // Values other than 1031 to 1035 pass through unchanged; recursive calls use this to
            // pass local flags.
            newStyle = st;
        }
        //
        //Search styleList for CURRENT_ROW set
        // -remove CURRENT_ROW flag
        // -set style to NORMAL_ROW if needed
        // -return
        //
        if (newStyle >= REMOVE_CURRENT_ROW) {
            boolean fin = false;
            LineStyle ls = new LineStyle();
            // Only the first entry with CURRENT_ROW is cleared, and the recursive call redraws
            // icons. Example: style 6 becomes 2 and keeps its break icon; style 4 becomes max(0,
            // 1) = 1, so that entry is dropped.
            for (int i = 0; i < styleList.size(); i++) {
                ls = (LineStyle) styleList.get(i);
                if ((ls.style & CURRENT_ROW) == CURRENT_ROW) {
                    int st2 = Math.max(ls.style - CURRENT_ROW, NORMAL_ROW);
                    ls.style = st2;
                    styleList.set(i, ls);
                    changeStyle2(ls.line, st2, 0);
                    return;
                }
            }
            // A removal request returns here, skipping the status update at the end.
            return;
        }
        //
        //Remove BREAKPOINT_ROW flag
        //
        if (newStyle >= REMOVE_BREAKPOINT_ROW) {
            boolean fin = false;
            LineStyle ls = new LineStyle();
            for (int i = 0; i < styleList.size() && !fin; i++) {
                ls = (LineStyle) styleList.get(i);
                if (ls.line == sourceLine) {
                    // The entry must carry BREAKPOINT_ROW for this subtraction to clear only that
                    // flag: 6 becomes 4, 2 becomes 0, and 0 later gets the normal icon and is
                    // dropped.
                    ls.style = ls.style - BREAKPOINT_ROW;
                    styleList.set(i, ls);
                    fin = true;
                }
            }
            // The remaining bits go on to the checks below; request 8 alone leaves 0 and changes
            // nothing more.
            newStyle = newStyle - REMOVE_BREAKPOINT_ROW;
        }
        //
        //Set CURRENT_ROW flag
        //
        if (newStyle >= CURRENT_ROW) {
            boolean fin = false;
            LineStyle ls = new LineStyle();
            // Only setting a current row scrolls the view.
            select = true;
            //
            //Search styleList for CURRENT_ROW set
            // -remove CURRENT_ROW flag
            // -set style to NORMAL_ROW if needed
            //
            for (int i = 0; i < styleList.size(); i++) {
                ls = (LineStyle) styleList.get(i);
                if (ls.line == sourceLine) {
                    ls.style = ls.style | CURRENT_ROW;
                    styleList.set(i, ls);
                    // newStyle now holds the entry's flags, so an entry of 2 makes it 6, and the
                    // BREAKPOINT_ROW step below sets a flag that is already present.
                    newStyle = ls.style;
                    fin = true;
                }
                else if ((ls.style & CURRENT_ROW) == CURRENT_ROW) {
                    // Any other row still marked current loses that flag and is redrawn through a
                    // recursive call.
                    int st2 = Math.max(ls.style - CURRENT_ROW, NORMAL_ROW);
                    ls.style = st2;
                    styleList.set(i, ls);
                    changeStyle2(ls.line, st2, 0);
                    // When that row becomes normal, the recursive icon update removes its entry
                    // and shifts later entries down one, so the index steps back to visit the
                    // entry now at i.
                    if (st2 == NORMAL_ROW) {
                        i--;
                    }
                }
            }
            // No entry for this line yet, so one is added marked current only.
            if (!fin) {
                ls = new LineStyle();
                ls.line = sourceLine;
                ls.style = CURRENT_ROW;
                styleList.add(ls);
            }
            newStyle = newStyle - CURRENT_ROW;
        }
        //
        //Set BREAKPOINT_ROW flag
        //
        if (newStyle >= BREAKPOINT_ROW) {
            boolean fin = false;
            LineStyle ls = new LineStyle();
            // Sets the flag on an existing entry or appends a new one; a repeated request leaves
            // the style unchanged.
            for (int i = 0; i < styleList.size() && !fin; i++) {
                ls = (LineStyle) styleList.get(i);
                if (ls.line == sourceLine) {
                    ls.style = ls.style | BREAKPOINT_ROW;
                    styleList.set(i, ls);
                    fin = true;
                }
            }
            if (!fin) {
                ls = new LineStyle();
                ls.line = sourceLine;
                ls.style = BREAKPOINT_ROW;
                styleList.add(ls);
            }
            newStyle = newStyle - BREAKPOINT_ROW;
        }
        //
        //Set NORMAL_ROW
        //
        if (newStyle == NORMAL_ROW) {
            boolean fin = false;
            LineStyle ls = new LineStyle();
            // An entry set back to normal is removed by the icon update below; a line with no
            // entry needs nothing.
            for (int i = 0; i < styleList.size() && !fin; i++) {
                ls = (LineStyle) styleList.get(i);
                if (ls.line == sourceLine) {
                    ls.style = NORMAL_ROW;
                    styleList.set(i, ls);
                    fin = true;
                }
            }
        }
        //
        // Scroll so the current line is centered
        //
        if (select) {
            sbBlock = sb.getVisibleAmount();
            sbTopMax = sb.getMaximum();
            sbMax = sbTopMax - sbBlock;
            position = Math.min(Math.max((sourceLine * sbTopMax / sourcelineToOffset.size()) - sbBlock / 2, 0), sbMax);
            if (awt) {
                // One unit increment is one row's share of the range, 4000 / 200 = 20 in the
                // example above.
                sb.setUnitIncrement(sbTopMax / sourcelineToOffset.size());
                sb.setValue(position);
            }
            else {
                try {
                    // Off the AWT thread, the scroll bar is changed on the event dispatch thread
                    // while this thread waits; exceptions from the wait are dropped.
                    SwingUtilities.invokeAndWait(new Runnable() {

                        public void run() {
                            sb.setUnitIncrement(sbTopMax / sourcelineToOffset.size());
                            sb.setValue(position);
                        }
                    });
                } catch (Exception e) {
                }
            }
        }
        //
        //Update the row icons
        //
        if (awt) {
            // Sets each marked row's icon, finding its button at line - 1. Entries whose style is
            // no marker get the normal icon and are removed; maxj is taken first and j counts
            // removals, so i - j stays on the next unvisited entry.
            LineStyle ls = new LineStyle();
            int j = 0;
            final int maxj = styleList.size();
            for (int i = 0; i < maxj; i++) {
                ls = (LineStyle) styleList.get(i - j);
                JButton b = (JButton) buttons.get(ls.line - 1);
                switch (ls.style) {
                    case BREAKPOINT_ROW:
                    case REMOVE_BREAKPOINT_ROW:
                        b.setIcon(breakIconImage);
                        break;
                    case BREAKPOINT_ROW + CURRENT_ROW:
                        b.setIcon(currentBreakIconImage);
                        break;
                    case CURRENT_ROW:
                        b.setIcon(currentIconImage);
                        break;
                    default:
                        b.setIcon(normalIconImage);
                        styleList.remove(i - j);
                        j++;
                        break;
                }
            }
        }
        else {
            try {
                // Same icon pass as above, run on the event dispatch thread.
                SwingUtilities.invokeAndWait(new Runnable() {

                    public void run() {
                        LineStyle ls = new LineStyle();
                        final int maxj = styleList.size();
                        int j = 0;
                        for (int i = 0; i < maxj; i++) {
                            ls = (LineStyle) styleList.get(i - j);
                            JButton b = (JButton) buttons.get(ls.line - 1);
                            switch (ls.style) {
                                case BREAKPOINT_ROW:
                                case REMOVE_BREAKPOINT_ROW:
                                    b.setIcon(breakIconImage);
                                    break;
                                case BREAKPOINT_ROW + CURRENT_ROW:
                                    b.setIcon(currentBreakIconImage);
                                    break;
                                case CURRENT_ROW:
                                    b.setIcon(currentIconImage);
                                    break;
                                default:
                                    b.setIcon(normalIconImage);
                                    styleList.remove(i - j);
                                    j++;
                                    break;
                            }
                        }
                    }
                });
            } catch (Exception e) {
            }
        }
        // Sets frame status 2 unless the status is 0 or 3.
        if (PSMdebug.psmdebug.frame.getStatus() != 3 && PSMdebug.psmdebug.frame.getStatus() != 0) {
            PSMdebug.psmdebug.frame.setStatus(2);
        }
    }

    /**
     * Prepares the call for the selected routine, then clears breakpoints, sends request 11 and
     * initializes that routine's source view. A type starting with F is a function whose first
     * parameter is the ?= return slot: 3 parameters give {?=call S.N(?,?)}, a procedure with 2
     * gives {call S.N(?,?)}, and none gives {call S.N}.
     */
    static void getCode() {
        StringBuffer s = new StringBuffer(20);
        int startParm = 0;
        ProcedureParameters.parameterArray[0] = 0;
        s.append("{");
        if (PSMdebug.psmdebug.frame.routineType.startsWith("F")) {
            s.append("?=");
            startParm = 1;
        }
        s.append("call ");
        s.append(PSMdebug.psmdebug.frame.routineSchema.trim() + "." + PSMdebug.psmdebug.frame.routineName.trim());
        for (int i = startParm; i < ProcedureParameters.numberOfParameters; i++) {
            if (i == startParm) {
                s.append("(");
            }
            else {
                s.append(",");
            }
            s.append("?");
        }
        // parameterArray[0] holds the parameter count, return slot included.
        ProcedureParameters.parameterArray[0] = ProcedureParameters.numberOfParameters;
        if ((ProcedureParameters.numberOfParameters - startParm) > 0) {
            s.append(")");
        }
        s.append("}");
        // The previous statement is freed before a new one is prepared; a non-zero result from
        // prepareCall stops here, before breakpoints are touched.
        JFunc.freeStatement();
        if (JFunc.prepareCall(s.toString()) != 0) {
            return;
        }
        Breakpoint.clear();
        Descriptor.send(11);
        SourceCode sc;
        // The statement key is schema.name, a space, then the type, built from the untrimmed frame
        // values unlike the call text; if no SourceCode exists for it, the method ends.
        if ((sc = StmObjectManager.getSourceCode(Breakpoint.getStm(new StringBuffer(PSMdebug.psmdebug.frame.routineSchema).append(".").append(PSMdebug.psmdebug.frame.routineName).append(" ").append(PSMdebug.psmdebug.frame.routineType).toString()), choice)) == null) {
            return;
        }
        sc.initialize();
    }

    /**
     * Returns the source line for a pc, or logs and returns -1 when the pc is unmapped or no map
     * was loaded, since both raise the caught NullPointerException.
     */
    int getLineNo(int pc) {
        try {
            return ((Dbgmap) pcToDbgmap.get(new Integer(pc))).lineNo;
        } catch (NullPointerException e) {
            OutputMessage.Add2("SourceCode.GetLineNo: PC " + pc + " do not exist in the MAE code");
        }
        return -1;
    }

    /**
     * Resets the static choice to PSM_CODE and sets the scroll step to one row's share of the
     * range; the view must already hold at least one row for this division.
     */
    void initialize() {
        choice = PSM_CODE;
        sb.setUnitIncrement(sbTopMax / sourcelineToOffset.size());
    }

    /**
     * Returns the pc recorded for line l, or -1 when the line has none or the table is null.
     */
    int lineNoToPc(int l) {
        try {
            return ((Integer) lineNoToPc.get(new Integer(l))).intValue();
        } catch (NullPointerException e) {
        }
        return -1;
    }

    /**
     * Clears the current-row marker of view 0 without setting a new one: the first entry with
     * CURRENT_ROW loses it and is redrawn through changeStyle2, as for a REMOVE_CURRENT_ROW
     * request.
     */
    static void removeCurrentRow() {
        boolean fin = false;
        LineStyle ls = new LineStyle();
        final SourceCode sc = StmObjectManager.getSourceCode(0, choice);
        //
        //Search styleList for CURRENT_ROW set
        // -remove CURRENT_ROW flag
        // -set style to NORMAL_ROW if needed
        //
        for (int i = 0; i < sc.styleList.size() && !fin; i++) {
            ls = (LineStyle) sc.styleList.get(i);
            if ((ls.style & CURRENT_ROW) == CURRENT_ROW) {
                int st2 = Math.max(ls.style - CURRENT_ROW, NORMAL_ROW);
                ls.style = st2;
                sc.styleList.set(i, ls);
                sc.changeStyle2(ls.line, st2, 0);
                fin = true;
            }
        }
    }

    /**
     * Adds one pc-to-line entry to view 0. The pcs of one map must arrive in increasing order: a
     * pc not above the last one starts over with empty tables, and the initial maxPcValue makes
     * the first call do so.
     */
    static void addMap(int pc, int lineNo, int cid) {
        Dbgmap dbgmap;
        dbgmap = new Dbgmap();
        final SourceCode sc = StmObjectManager.getSourceCode(0, choice);
        if (pc <= sc.maxPcValue) {
            sc.lineNoToPc = new Hashtable(1000);
            sc.pcToDbgmap = new Hashtable(1000);
        }
        sc.maxPcValue = pc;
        final int pc2 = sc.lineNoToPc(lineNo);
        dbgmap.lineNo = lineNo;
        dbgmap.cid = cid;
        sc.pcToDbgmap.put(new Integer(pc), dbgmap);
        if (pc2 < 0 || pc2 > pc) {
            sc.lineNoToPc.put(new Integer(lineNo), new Integer(pc));
        }
    }
    /**
     * Change line format
     */
    static void changeStyle(int structure, int startPosition, int newStyle) {
        // type 1 tells changeStyle2 that startPosition is a pc to translate through getLineNo.
        final SourceCode sc = StmObjectManager.getSourceCode(structure, choice);
        sc.changeStyle2(startPosition, newStyle, 1);
    }

    /**
     * Adds incoming text to view 0 as rows, split according to choice. PSM text may arrive in
     * chunks that split a row, so a short trailing piece is carried in precedingRow and prefixed
     * to the next chunk; an empty codeString flushes it.
     */
    static void storeCode(String codeString) {
        String row;

        final SourceCode sc = StmObjectManager.getSourceCode(0, choice);
        switch (choice) {
            case PSM_CODE:
                PSMdebug.psmdebug.frame.setCursorToWait();
                // Empty input flushes the held piece as the last row.
                if (codeString.length() == 0) {
                    if (precedingRow.length() > 0) {
                        sc.add2(precedingRow);
                    }
                }
                else {
                    // Delimiters come back as tokens so newlines can be counted: "a\n\nb" yields
                    // rows "a", "" and "b", while a leading newline is skipped.
                    StringTokenizer t = new StringTokenizer(new StringBuffer(precedingRow).append(codeString).toString(),
                            new Character(NEWLINE).toString(), true);
                    while (t.hasMoreTokens()) {
                        row = t.nextToken();
                        if (row.equals(new Character(NEWLINE).toString())) {
                            if (firstLB) {
                                firstLB = false;
                                // A chunk ending in a newline leaves no partial row to carry.
                                if (!t.hasMoreTokens()) {
                                    precedingRow = new String();
                                }
                                continue;
                            }
                            else {
                                firstLB = true;
                                row = new String("");
                            }
                        }
                        else {
                            firstLB = true;
                        }
                        // A row followed by more tokens is complete. A last token of 1 to 78
                        // characters is held because the next chunk may continue it, while an
                        // empty or longer one is added now: chunks "x\nab" then "cd\n" give rows
                        // "x" and "abcd".
                        if (t.hasMoreTokens()) {
                            sc.add2(row);
                        }
                        else if (row.length() > 0 && row.length() < 79) {
                            precedingRow = new String(row);
                        }
                        else {
                            sc.add2(row);
                            precedingRow = new String();
                        }
                    }
                }
                PSMdebug.psmdebug.frame.setCursorToDefault();
                break;
            case MAE_CODE:
                String tmpString;
                // MAE rows are separated by HIGH, and each token is one row.
                StringTokenizer st = new StringTokenizer(codeString, new Character(HIGH).toString());
                while (st.hasMoreTokens()) {
                    tmpString = st.nextToken();
                    sc.add2(tmpString);
                    // pc 1 is tied to the first row whose text starts with "1: BEG"; earlier rows
                    // get no pc.
                    if (sc.pcToRow.isEmpty()) {
                        if (tmpString.trim().startsWith("1: BEG")) {
                            sc.pcToRow.put(new Integer(1), new Integer(sc.rowNumber));
                        }
                    }
                    else {
                        // After that, the text before the first colon is the pc, so "12: ..." maps
                        // pc 12 to this row; a row without a number there ends processing of the
                        // rest of this chunk.
                        StringTokenizer pcTokens = new StringTokenizer(tmpString.trim(), ":");
                        if (pcTokens.hasMoreTokens()) {
                            try {
                                sc.pcToRow.put(Integer.valueOf(pcTokens.nextToken()), new Integer(sc.rowNumber));
                            } catch (NumberFormatException n) {
                                return;
                            }
                        }
                    }
                }
                break;
        }
    }
}
