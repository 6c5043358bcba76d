/*
 * Keeps the per-stm and per-shp display objects of the debugger frame and swaps them into the
 * frame's panes. getSourceCode runs getSourceCode2 on the event dispatch thread. getSourceCode2
 * builds, on first use, a StmTableItem for the stm and a ShpTableItem for the shp that stm maps
 * to, then shows the chosen source view, combo box and variable table. The static currentStm and
 * currentShp pick which entries addSymbols and the getters read, so these work only after
 * getSourceCode2 has set the ids and built the entries. clear empties both tables and sets both
 * ids to 0.
 */
package com.selnerio.PSMdebug;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

public class StmObjectManager {

  /**
   * One debug symbol record, kept in a StmTableItem's offsetToDbgsym keyed by its offset; of its
   * fields the shown code reads only name, offset and storageLength.
   */
  private static class Dbgsym {
    int stm;
    int cid;
    int comp;
    int dtype;
    int size;
    int scale;
    int offset;
    int storageLength;
    int nameLength;
    String name;
  }

  /**
   * Per-shp state shared by every stm that maps to the same shp: sourceCodeMAE is the view for
   * choice 1, sourceCodePSM the view for other choices and for preview.
   */
  public static class ShpTableItem {
    SourceCode sourceCodePSM;
    SourceCode sourceCodeMAE;
    VariableChoice variableChoice;
  }

  /**
   * Per-stm state: the shp this stm maps to, its own variable table and model, and its symbols
   * keyed by offset; all stay null and shp stays 0 for the stm 0 entry.
   */
  public static class StmTableItem {
    int shp;
    VariableTableModel variableTableModel;
    JTable variableTable;
    Hashtable offsetToDbgsym;
  }

  /**
   * A value of 0 means no stm or shp is selected; preview() is true while currentStm is 0.
   */
  private static int currentShp = 0;
  private static int currentStm = 0;
  /**
   * The choice last put on screen; getSourceCode2 compares it with the new choice to decide
   * whether to redraw.
   */
  private static int currentChoice = 0;
  private static Hashtable shpTable = new Hashtable();
  private static Hashtable stmTable = new Hashtable();
  private static SourceCode emptySourceCode;
  private static VariableTableModel emptyVariableTableModel;
  private static JTable emptyVariableTable;

  static void clear() {
    // Only prints a warning when called off the event dispatch thread, then carries on.
    if (!Thread.currentThread().getName().startsWith("AWT"))
      System.out.println("StmObjectManager.clear: WARNING!!!!! This is not an event dispatch thread");

    currentShp = 0;
    currentStm = 0;
    shpTable = new Hashtable();
    stmTable = new Hashtable();

    emptySourceCode = new SourceCode();
    if (emptySourceCode == null) {
      OutputMessage.Add2("StmObjectManager.clear: Internal error 1");
      return;
    }
    // The hidden empty panel fills the source area so nothing from the dropped entries stays on
    // screen.
    emptySourceCode.sourcePanel.setVisible(false);
    PSMdebug.psmdebug.frame.scrollPane2.setViewportView(emptySourceCode.sourcePanel);

    PSMdebug.psmdebug.frame.valueDisplayChoicePanel.removeAll();

    emptyVariableTableModel = new VariableTableModel();
    if (emptyVariableTableModel == null) {
      OutputMessage.Add2("StmObjectManager.clear: Internal error 2");
      return;
    }
    emptyVariableTable = new JTable(emptyVariableTableModel);
    if (emptyVariableTable == null) {
      OutputMessage.Add2("StmObjectManager.clear: Internal error 3");
      return;
    }
    PSMdebug.psmdebug.frame.variableTableScrollPane.setViewportView(null);
  }

  static int getCurrentShp() {
    return currentShp;
  }

  static int getCurrentStm() {
    return currentStm;
  }

  /**
   * Carries the result out of the Runnable, since the anonymous class cannot assign a local;
   * invokeAndWait blocks until run returns, so the read below sees the value.
   */
  private static SourceCode getSourceCodeSourceCode;
  static SourceCode getSourceCode(final int stm, final int choice) {
    // Calls getSourceCode2 directly on the event dispatch thread, because invokeAndWait throws an
    // Error when called from that thread.
    if (Thread.currentThread().getName().startsWith("AWT"))
      getSourceCodeSourceCode = getSourceCode2(stm, choice);
    else {
      try {
        SwingUtilities.invokeAndWait(new Runnable() {
          public void run() {
            getSourceCodeSourceCode = getSourceCode2(stm, choice);
          }
        });
      } catch (Exception except) {
        OutputMessage.Add2("StmObjectManager.getSourceCode: Failed to run getSourceCode2 in the event dispatch thread");
        return null;
      }
    }
    return getSourceCodeSourceCode;
  }
  /**
   * stm 0 keeps the current stm, and choice 1 asks for the MAE view. currentStm and currentShp are
   * switched before any failure check, so after a null return they already name the requested stm
   * and shp.
   */
  static SourceCode getSourceCode2(int stm, int choice) {

    SourceCode source = null;

    // The previous stm is saved so the end of the method can tell a switch to another stm from a
    // redisplay of the same one.
    int tmpCurrentStm = currentStm;
    if (stm != 0)
      currentStm = stm;

    StmTableItem stmTableItem = (StmTableItem)stmTable.get(new Integer(currentStm));
    if (stmTableItem == null) {
      try {
        // The entry is registered before it is filled in, so a failed return below removes it
        // again and a later call for this stm builds it anew.
        stmTableItem = new StmTableItem();
        stmTable.put(new Integer(currentStm), stmTableItem);
      } catch (java.lang.NullPointerException e) {
        OutputMessage.Add2("StmObjectManager.getSourceCode: Internal error 1");
        e.printStackTrace();
        return null;
      }
      // The stm 0 entry is left empty, so its shp of 0 leaves currentShp as it was at the step
      // below.
      if (currentStm != 0) {
        // A result of 0 from this request counts as failure; the entry is removed so a later call
        // tries again.
        stmTableItem.shp = Descriptor.send(1161, currentStm);
        if (stmTableItem.shp == 0) {
          stmTable.remove(new Integer(currentStm));
          OutputMessage.Add2("StmObjectManager.getSourceCode: Internal error 9");
          return null;
        }

        stmTableItem.variableTableModel = new VariableTableModel();
        if (stmTableItem.variableTableModel == null) {
          OutputMessage.Add2("StmObjectManager.getSourceCode: Internal error 5");
          return null;
        }
        stmTableItem.variableTable = new JTable(stmTableItem.variableTableModel);
        if (stmTableItem.variableTable == null) {
          OutputMessage.Add2("StmObjectManager.getSourceCode: Internal error 6");
          return null;
        }

        stmTableItem.offsetToDbgsym = new Hashtable();

        // A nonzero return is failure, and the half-built entry is dropped as above.
        if (JFunc.getVariables(currentStm) != 0) {
          stmTable.remove(new Integer(currentStm));
          OutputMessage.Add2("StmObjectManager.getSourceCode: Internal error 10");
          OutputMessage.Add2("Failed to get information of the variables");
          return null;
        }
      }
    }

    // The previous shp is saved so the combo box is swapped only when the shp really changes.
    int tmpCurrentShp = currentShp;
    if (stmTableItem.shp != 0)
      currentShp = stmTableItem.shp;
    ShpTableItem shpTableItem = (ShpTableItem)shpTable.get(new Integer(currentShp));
    if (shpTableItem == null) {
      try {
        shpTableItem = new ShpTableItem();
        shpTable.put(new Integer(currentShp), shpTableItem);
      } catch (java.lang.NullPointerException e) {
        OutputMessage.Add2("StmObjectManager.getSourceCode: Internal error 7");
        e.printStackTrace();
        return null;
      }
      if (currentShp != 0) {
        shpTableItem.variableChoice = new VariableChoice();
        if (shpTableItem.variableChoice == null) {
          OutputMessage.Add2("StmObjectManager.getSourceCode: Internal error 4");
          return null;
        }

        // The combo box is filled from this stm's symbols only when the shp entry is first made.
        // VariableChoice.add2 finds the new item through getVariableChoice, because currentShp and
        // the put are already done above.
        for (Enumeration e = stmTableItem.offsetToDbgsym.elements() ; e.hasMoreElements() ;) {
          Dbgsym dbgsym = (Dbgsym)e.nextElement();
          VariableChoice.add2(dbgsym.name, dbgsym.offset, dbgsym.storageLength);
        }
      }
    }

    // Choice 1 selects the MAE view only when a real stm is selected; preview, and any other
    // choice, falls through to the PSM view.
    if (choice == 1 && !preview()) {
      if (shpTableItem.sourceCodeMAE == null) {
        shpTableItem.sourceCodeMAE = new SourceCode();
        if (shpTableItem.sourceCodeMAE == null) {
          OutputMessage.Add2("StmObjectManager.getSourceCode: Internal error 2");
          return null;
        }
        if (JFunc.getSourceCode(currentStm, 1022) != 0) {
          OutputMessage.Add2("StmObjectManager.getSourceCode: Internal error 11");
          return null;
        }
        PSMdebug.psmdebug.frame.panelRight.updateUI();
      }
      source = shpTableItem.sourceCodeMAE;
    }
    else {
      if (shpTableItem.sourceCodePSM == null) {
        shpTableItem.sourceCodePSM = new SourceCode();
        if (shpTableItem.sourceCodePSM == null) {
          OutputMessage.Add2("StmObjectManager.getSourceCode: Internal error 3");
          return null;
        }

        // Check that the correct SHP is set.
        if (currentShp != 0) {
          // getMap must report the same shp that request 1161 gave for this stm, otherwise no
          // source is loaded.
          int returnGetMap = JFunc.getMap(currentStm);
          if (returnGetMap != currentShp) {
            OutputMessage.Add2("StmObjectManager.getSourceCode: Internal error 8");
            OutputMessage.Add2("return = " + returnGetMap);
            return null;
          }
        }

        String schema;
        String name;
        String type;

        // A breakpoint name is split as schema, then name and type: "S1.PROC1 PROCEDURE" gives
        // "S1", "PROC1" and "PROCEDURE". With no breakpoint name, the routine held by the frame is
        // used.
        String breakpointName = Breakpoint.getName(currentStm);
        if (breakpointName == null) {
          schema = PSMdebug.psmdebug.frame.routineSchema;
          name = PSMdebug.psmdebug.frame.routineName;
          type = PSMdebug.psmdebug.frame.routineType;
        } else {
          StringTokenizer st = new StringTokenizer(breakpointName, ".");
          schema = st.nextToken();
          st = new StringTokenizer(st.nextToken(), " ");
          name = st.nextToken();
          type = st.nextToken();
        }

        int tmpPSM;
        if ((tmpPSM = JFunc.getPSMSourceCode(schema, name, type)) != 0) {
          OutputMessage.Add2("StmObjectManager.getSourceCode: No sourcecode fetched. Errorcode=" + tmpPSM);
          return null;
        }
        PSMdebug.psmdebug.frame.panelRight.updateUI();
        // Scrolls the new view to its stored position.
        shpTableItem.sourceCodePSM.sb.setValue(shpTableItem.sourceCodePSM.position);
      }
      source = shpTableItem.sourceCodePSM;
    }

    // For the same nonzero stm and the same choice the frame already shows this view, so it is
    // returned without redrawing.
    if (currentStm == tmpCurrentStm && currentStm != 0 && choice == currentChoice)
      return source;
    else if (preview() || stm != 0 || choice != currentChoice) {
      PSMdebug.psmdebug.frame.scrollPane2.setViewportView(source.sourcePanel);
      PSMdebug.psmdebug.frame.panelRight.updateUI();
      source.sb.setValue(source.position);
      currentChoice = choice;

      if (tmpCurrentShp != currentShp) {
        PSMdebug.psmdebug.frame.valueDisplayChoicePanel.removeAll();
        PSMdebug.psmdebug.frame.valueDisplayChoicePanel.add(shpTableItem.variableChoice.jComboBox);
        PSMdebug.psmdebug.frame.panelLeft.updateUI();
      }
      // On a stm switch, this stm's table is brought in line with the shp's chosen variables,
      // matched on offset and length. Rows that are not chosen are passed to AddOrRemove and
      // dropped from valueCellInfo, and chosen variables that have no row are added; each is also
      // sent with request 109.
      if (tmpCurrentStm != currentStm) {
        for (int i = 0; i < stmTableItem.variableTableModel.valueCellInfo.size() ; i++) {
          boolean exist = false;
          VariableTableModel.ValueCellInfo valueCellInfo = (VariableTableModel.ValueCellInfo)stmTableItem.variableTableModel.valueCellInfo.elementAt(i);
          for (int j = 0; j < shpTableItem.variableChoice.choosenVariables.size() ; j++) {
            VariableChoice.Dsym dsym = (VariableChoice.Dsym)shpTableItem.variableChoice.choosenVariables.elementAt(j);
            if ( (dsym.offset == valueCellInfo.offset) && (dsym.length == valueCellInfo.length) ) {
              exist = true;
              break;
            }
          }
          if (!exist) {
            int length  = valueCellInfo.length;
            int offset  = valueCellInfo.offset;
            String name = " ";
            boolean showSubItems = false;
            stmTableItem.variableTableModel.AddOrRemove(name, currentStm, offset, length, showSubItems);
            Descriptor.send(109, currentStm, offset, length);
            stmTableItem.variableTableModel.valueCellInfo.remove(valueCellInfo);
            // The remove moves later rows down by one, so the index steps back. With rows a, b, c
            // and b removed at i = 1, c is now at 1, and i-- makes the loop check index 1 again.
            i--;
          }
        }
        for (int i = 0; i < shpTableItem.variableChoice.choosenVariables.size() ; i++) {
          boolean exist = false;
          VariableChoice.Dsym dsym = (VariableChoice.Dsym)shpTableItem.variableChoice.choosenVariables.elementAt(i);
          for (int j = 0; j < stmTableItem.variableTableModel.valueCellInfo.size() ; j++) {
            VariableTableModel.ValueCellInfo valueCellInfo = (VariableTableModel.ValueCellInfo)stmTableItem.variableTableModel.valueCellInfo.elementAt(j);
            if ( (valueCellInfo.offset == dsym.offset) && (valueCellInfo.length == dsym.length) ) {
              exist = true;
              break;
            }
          }
          if (!exist) {
            int length  = dsym.length;
            String name = dsym.name;
            int offset = dsym.offset;
            boolean showSubItems = false;
            stmTableItem.variableTableModel.AddOrRemove(name, currentStm, offset, length, showSubItems);
            Descriptor.send(109, currentStm, offset, length);
          }
        }

        // Only now is this stm's own table put in the variable pane.
        PSMdebug.psmdebug.frame.variableTableScrollPane.setViewportView(stmTableItem.variableTable);
      }
    }

    return source;
  }

  /**
   * Returns null with a message when currentStm has no entry; the stm 0 entry gives null with no
   * message, since its map is never made.
   */
  static Hashtable getOffsetToDbgsym() {

    StmTableItem stmTableItem = (StmTableItem)stmTable.get(new Integer(currentStm));
    if (stmTableItem == null) {
      OutputMessage.Add2("StmObjectManager.getOffsetToDbgsym: Internal error 1");
      return null;
    }
    return stmTableItem.offsetToDbgsym;
  }

  static VariableChoice getVariableChoice() {
    ShpTableItem shpTableItem = (ShpTableItem)shpTable.get(new Integer(currentShp));
    if (shpTableItem == null) {
      OutputMessage.Add2("StmObjectManager.getVariableChoice: Internal error 1");
      return null;
    }
    if (shpTableItem.variableChoice == null) {
      OutputMessage.Add2("StmObjectManager.getVariableChoice: Internal error 2");
      return null;
    }
    return shpTableItem.variableChoice;
  }

  static JTable getVariableTable() {
    StmTableItem stmTableItem = (StmTableItem)stmTable.get(new Integer(currentStm));
    if (stmTableItem == null) {
      OutputMessage.Add2("StmObjectManager.getVariableTable: Internal error 1");
      return null;
    }
    if (stmTableItem.variableTable == null) {
      OutputMessage.Add2("StmObjectManager.getVariableTable: Internal error 2");
      return null;
    }
    return stmTableItem.variableTable;
  }

  static VariableTableModel getVariableTableModel() {
    StmTableItem stmTableItem = (StmTableItem)stmTable.get(new Integer(currentStm));
    if (stmTableItem == null) {
      OutputMessage.Add2("StmObjectManager.getVariableTableModel: Internal error 1");
      return null;
    }
    if (stmTableItem.variableTableModel == null) {
      OutputMessage.Add2("StmObjectManager.getVariableTableModel: Internal error 2");
      return null;
    }
    return stmTableItem.variableTableModel;
  }

  /**
   * True only while no stm is selected, which is the state clear leaves behind.
   */
  static boolean preview() {

    if (currentStm == 0)
      return true;
    else
      return false;
  }

  /**
   * Must be called while currentStm names an entry with a symbol map; otherwise getOffsetToDbgsym
   * gives null and the put throws NullPointerException.
   */
  static void addSymbols(int stm, int cid, int comp, int dtype, int size, int scale, int offset, int storageLength, int nameLength, String name) {
    Dbgsym dbgsym = new Dbgsym();
    dbgsym.stm = stm;
    dbgsym.cid = cid;
    dbgsym.comp = comp;
    dbgsym.dtype = dtype;
    dbgsym.size = size;
    dbgsym.scale = scale;
    dbgsym.offset = offset;
    dbgsym.storageLength = storageLength;
    dbgsym.nameLength = nameLength;
    dbgsym.name = name;
    // Keyed by offset, so a later symbol with the same offset replaces the earlier one.
    getOffsetToDbgsym().put(new Integer(offset), dbgsym);
  }

}
