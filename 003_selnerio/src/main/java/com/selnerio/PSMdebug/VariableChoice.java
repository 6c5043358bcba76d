package com.selnerio.PSMdebug;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JDialog;

/**
 * One instance per shp. Combo item 0 is a heading, item 1 means show all, and items 2 and up are
 * variable names in sorted order. dsyms runs parallel to these, shifted by one.
 */
public class VariableChoice {
  static final Dimension vpad10 = new Dimension(1,10);
  static final String FIRST_STRING = "Variable details";
  static JDialog variableInfoBox;

  /*
   * Dsym - debug symbol.
   */
  static class Dsym {
    String name;
    int offset;
    int length;
  }

  /**
   * Variables currently displayed, unique by the offset and length pair.
   */
  Vector choosenVariables = new Vector();
  Vector dsyms = new Vector();

  JComboBox jComboBox = new JComboBox();

  int numberOfVariables = 0;

  public VariableChoice() {
    if (!Thread.currentThread().getName().startsWith("AWT"))
      System.out.println("VariableChoice.VariableChoice: WARNING!!!!! This is not an event dispatch thread");

    jComboBox.setToolTipText("Choose a variable to watch");
    jComboBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jComboBox_actionPerformed(e);
      }
    });
    jComboBox.addItem(FIRST_STRING);
    jComboBox.addItem("Show all variables");

    //
    // Dummy entry so that combo box item i maps to dsyms element i-1.
    //
    Dsym tmpVariableCombo = new Dsym();
    tmpVariableCombo.offset = -1;
    tmpVariableCombo.length = -1;
    dsyms.addElement(tmpVariableCombo);
  }

  /**
   * Add a variable to the combo selection box.
   */
  static void add2(String name, int offset, int length) {

    // Adds to the choice of the current shp, not to an instance. It does nothing when no such
    // choice exists, so currentShp must already be set.
    if (!Thread.currentThread().getName().startsWith("AWT"))
      System.out.println("VariableChoice.Add2: WARNING!!!!! This is not an event dispatch thread");

    VariableChoice variableChoice = StmObjectManager.getVariableChoice();
    if (variableChoice == null)
      return;

    //
    //Place the variable in the correct position in the combo box.
    //
    int i;
    // Starts at 2 to skip the fixed items. Uses case-sensitive String order, and an equal name
    // goes after existing ones. For items "A","C" at 2 and 3, "B" goes to index 3.
    for (i=2; i<variableChoice.jComboBox.getItemCount(); i++) {
      int place = ((String)variableChoice.jComboBox.getItemAt(i)).compareTo(name);
      if (place > 0)
        break;
    }
    variableChoice.jComboBox.insertItemAt(name, i);

    Dsym tmpVariableCombo = new Dsym();
    tmpVariableCombo.offset = offset;
    tmpVariableCombo.length = length;
    // Keeps item i paired with dsyms element i-1. In the example above, "B" lands at dsyms index
    // 2.
    variableChoice.dsyms.insertElementAt(tmpVariableCombo, i-1);

    // The show-all loop relies on this count matching the number of inserted names.
    variableChoice.numberOfVariables++;
  }

  /**
   * Add a variable to the current variable display list.
   */
  void addCv(String name, int offset, int length) {

    //Check if it already exist.
    boolean existAlready = false;
    // Keeps the first name for a given offset and length pair, so a duplicate is ignored.
    for (int i = 0; i < choosenVariables.size(); i++) {
      Dsym dsym = (Dsym)choosenVariables.elementAt(i);
      if (dsym.offset == offset && dsym.length == length) {
        existAlready = true;
        break;
      }
    }

    if (!existAlready) {
      Dsym varb = new Dsym();
      varb.name = name;
      varb.offset = offset;
      varb.length = length;
      choosenVariables.add(varb);
    }
  }

  /**
   * Get the length of variable number index.
   */
  int getLength(int index) {
    int length;
    try {
      // -1 signals failure to callers. The dummy element at index 0 also yields -1.
      length = ((Dsym)dsyms.elementAt(index)).length;
    }
    catch (java.lang.NullPointerException e) {
      OutputMessage.Add2("VariableChoice.GetLength: item "+index+" do not exist");
      return -1;
    }

    return length;
  }

  /**
   * Get the offset of variable number index.
   */
  int getOffset(int index) {
    int offset;
    try {
      offset = ((Dsym)dsyms.elementAt(index)).offset;
    }
    catch (java.lang.NullPointerException e) {
      OutputMessage.Add2("VariableChoice.GetOffset: item "+index+" do not exist");
      return -1;
    }
    return offset;
  }

  /**
   * Handle variable choice eventually change the variable view.
   */
  void jComboBox_actionPerformed(ActionEvent e) {

    // Index 0 does nothing. Index 1 adds every variable, sending 109 only when AddOrRemove returns
    // true. A higher index adds one variable and always sends 109. In show-all, the first failing
    // entry stops the loop and leaves earlier ones added.
    JComboBox cb = (JComboBox)e.getSource();
    if (cb.getSelectedItem() == null)
      return;

    int item = cb.getSelectedIndex();

    if (item > 1) {
      int stm = StmObjectManager.getCurrentStm();

      int offset = getOffset(item-1);
      int length = getLength(item-1);
      if (offset < 0 || length < 0) {
        OutputMessage.Add2("VariableChoice.jComboBox_actionPerformed failed");
        return;
      }

      VariableTableModel tmpTableModel = StmObjectManager.getVariableTableModel();
      if (tmpTableModel == null)
        return;

      //Add the variable to the VariableTable.
      boolean showSubItems = false;
      String varName = (String)cb.getItemAt(item);
      tmpTableModel.AddOrRemove(varName, stm, offset, length, showSubItems);
      //Add the variable to the list that will be monitored.
      Descriptor.send(109, stm, offset, length);
    }
    else if (item == 1) {
      //Add all variables.

      for (int i = 2; i < numberOfVariables+2; i++) {

        int stm = StmObjectManager.getCurrentStm();

        int offset = getOffset(i-1);
        int length = getLength(i-1);
        if (offset < 0 || length < 0) {
          OutputMessage.Add2("VariableChoice.jComboBox_actionPerformed failed");
          return;
        }

        VariableTableModel tmpTableModel = StmObjectManager.getVariableTableModel();
        if (tmpTableModel == null)
          return;

        //Add the variable to the VariableTable.
        boolean showSubItems = true;
        String varName = (String)cb.getItemAt(i);
        if (tmpTableModel.AddOrRemove(varName, stm, offset, length, showSubItems)) {
          //Add the variable to the list that will be monitored.
          Descriptor.send(109, stm, offset, length);
        }
      }
    }
  }

  /**
   * Remove a variable from the current variable display list.
   */
  void removeCv(int offset, int length) {

    // Removes only the first match. addCv keeps at most one per pair.
    for (int i = 0; i < choosenVariables.size(); i++) {
      Dsym dsym = (Dsym)choosenVariables.elementAt(i);
      if (dsym.offset == offset && dsym.length == length) {
        choosenVariables.remove(i);
        return;
      }
    }
  }
}
