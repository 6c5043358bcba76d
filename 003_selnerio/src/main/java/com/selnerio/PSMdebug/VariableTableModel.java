/*
 * Backs a two-column Name/Value Swing table of watched variables: names live in the rows string
 * array, and the values live in the valueCellInfo vector of ValueCellInfo entries keyed by stm,
 * offset and length. AddOrRemove toggles a variable by appending to both stores or removing from
 * both at the same index, so row i of each describes the same variable. UpdateTable moves onto the
 * event thread and recolours entries: gray for not refreshed, black for unchanged, red for
 * changed. A custom renderer, installed on the first insert, draws those colours. An empty table
 * keeps one blank placeholder row.
 */
package com.selnerio.PSMdebug;

import java.awt.Color;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public class VariableTableModel extends AbstractTableModel {
	private String[] columns = { "Name", "Value" };
	private int numColumns = columns.length;
	/**
	 * Count of real rows; 0 means rows holds only the blank placeholder.
	 */
	int numInsertedRows = 0;
	/**
	 * Starts as one blank placeholder row, so an empty table still reports one row.
	 */
	String [][] rows = { { "", "" } };
	/**
	 * Entry i is returned as-is for column 1 of row i by getValueAt and drawn by the custom
	 * renderer.
	 */
	Vector valueCellInfo = new Vector();   // related to rows[][1]
	/**
	 * Reported by getRowCount and kept equal to rows.length, so it is 1 both with one real row and
	 * with only the placeholder.
	 */
	private int numRows = rows.length;
		
	public void Add2(String name, String contents) {
		// The event thread is recognised only by a name starting with "AWT", and a mismatch is
		// just printed, not rerouted.
		boolean isEventThread =
			Thread.currentThread().getName().startsWith("AWT");
		if (!isEventThread)
			System.out.println("VariableTableModel.Add2: " +
							   "WARNING!!!!! This is not an event dispatch thread");

	
		String newRow[] = { name, contents };
		// The first real row replaces the placeholder instead of being appended, so [["",""]]
		// becomes [[name,contents]].
		if (numInsertedRows <= 0) {
			rows = new String[][] { newRow };
			numInsertedRows = 1;

			// The renderer is installed only on this first insert. Returning early skips the
			// numRows update, but numRows is already 1 from the placeholder, which matches the
			// single new row.
			JTable table2 = StmObjectManager.getVariableTable();
			if (table2 == null) {
				return;
			}
			table2.getColumn("Value").setCellRenderer(new DefaultTableCellRenderer() {
					public void setValue(Object val) {
						if (!isEventThread)
							System.out.println("VariableTableModel.setValue: " +
											   "WARNING!!!!! This is not an event dispatch thread");

						String stringValue;
						Color stringColor;
						
						if (val instanceof String) {
							stringValue = (String)val;
							stringColor = Color.black;
						} else {
							// Any non-String value is cast here, so column 1 may only ever hold
							// Strings or ValueCellInfo objects.
							ValueCellInfo vci = (ValueCellInfo)val;
							stringValue = vci.value;
							stringColor = vci.color;					
						}	
						
						setForeground(stringColor);
						setText(stringValue);
					}
				});
		} else {
			// Grows by copying into an array one row longer, so each add costs time proportional
			// to the row count.
			String [][] tmpRows = rows;
			rows = new String [numInsertedRows+1][2];
			for (int ii=0; ii<numInsertedRows; ii++)  rows[ii] = tmpRows[ii];
			rows[numInsertedRows++] = newRow;
		}
		numRows = numInsertedRows;
	}

	/**
	 * Toggles a variable. It returns false when the variable is already present and checked is
	 * true (nothing changes), or when no table exists yet; otherwise it returns true.
	 */
	public boolean AddOrRemove(String name, int stm, int offset, int length, boolean checked) {
		boolean isEventThread =
			Thread.currentThread().getName().startsWith("AWT");
		if (!isEventThread)
			System.out.println("VariableTableModel.AddOrRemove: " +
							   "WARNING!!!!! This is not an event dispatch thread");
	
		ValueCellInfo vci = new VariableTableModel.ValueCellInfo();
		vci.stm = stm;
		vci.offset = offset;
		vci.length = length;

		// A miss returns a fresh entry with stm 0, so stm 0 acts as the not-found marker and a
		// real variable with stm 0 would look absent.
		ValueCellInfo vci2 = LookUpVariableInTable(vci);

		VariableChoice vc = StmObjectManager.getVariableChoice();
						
		if (vci2.stm != 0) {
			if (checked) {
				return false;
			}
			
			RemoveVariableFromTable(vci2);
			vc.removeCv(offset, length);
		} else {
			// The not-found entry is reused as the new entry. Its value stays empty and gray until
			// the first UpdateTable for it.
			vci2.stm = stm;
			vci2.offset = offset;
			vci2.length = length;
			vci2.value = "";
			vci2.color = Color.gray;
			AddVariableToTable(vci2);
			// Appended after the ValueCellInfo so that both land at the same index. The ">*<" text
			// is not displayed, because column 1 is read from valueCellInfo.
			Add2(name, ">*<");
			
			vc.addCv(name, offset, length);
		}

		JTable table2 = StmObjectManager.getVariableTable();
		if (table2 == null) {
			return false;
		}
		
		// The display is refreshed by resetting the viewport and calling updateUI, not through
		// table-model events.
		PSMdebug.psmdebug.frame.variableTableScrollPane.setViewportView(table2);
		
		table2.updateUI();

		return true;
	}

	public void AddVariableToTable(ValueCellInfo vci) {
		boolean isEventThread =
			Thread.currentThread().getName().startsWith("AWT");
		if (!isEventThread)
			System.out.println("VariableTableModel.AddVariableToTable: " +
							   "WARNING!!!!! This is not an event dispatch thread");
	
		
		valueCellInfo.add(vci);
	}

	void Clear() {
		boolean isEventThread =
			Thread.currentThread().getName().startsWith("AWT");
		if (!isEventThread)
			System.out.println("VariableTableModel.Clear: " +
							   "WARNING!!!!! This is not an event dispatch thread");
	
		rows = new String [][] { { "", "" } };
		numInsertedRows = 0;
		numRows = rows.length;
		valueCellInfo = new Vector();
	}
	
	public int getColumnCount() {
		return numColumns;
	}
	
	public String getColumnName(int column) {
		return columns[column];
	}
	
	public int getRowCount() {
		return numRows;
	}
	
	/**
	 * Column 0 comes from rows and column 1 from valueCellInfo. Any out-of-range access yields ""
	 * (Vector.elementAt throws ArrayIndexOutOfBoundsException), so the placeholder row shows blank
	 * in both columns.
	 */
	public Object getValueAt(int row, int column) {
		Object ret;
		try {
			switch (column) {
			case 0:
				try {
					ret = rows[row][column];
				} catch (ArrayIndexOutOfBoundsException e) {
					ret = new String("");
				}
				break;
			case 1:
				try {
					ret = valueCellInfo.elementAt(row);
				} catch (ArrayIndexOutOfBoundsException e) {
					ret = new String("");
				}
				break;
			default:
				ret = new String("");
				break;
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			ret = new String("");
		}

		return ret;
	}
	
	public boolean isCellEditable(int row, int column) {
		return false;
	}
	
	/**
	 * Linear search that must match stm, offset and length all three.
	 */
	ValueCellInfo LookUpVariableInTable(ValueCellInfo vci2) {
		
		for (int ii=0; ii<valueCellInfo.size(); ii++) {
			ValueCellInfo vci = (ValueCellInfo)valueCellInfo.elementAt(ii);
						
			if (vci.stm == vci2.stm &&
				vci.offset == vci2.offset &&
				vci.length == vci2.length) {
				return vci;
			}
		}
		ValueCellInfo ret = new ValueCellInfo();
		ret.stm = 0;
		
		return ret;
	}

	/**
	 * Rebuilds rows without the given index and returns false for an out-of-range index. For
	 * example, removing 1 from [a,b,c] gives [a,c] with numRows 2, and removing the last real row
	 * restores the placeholder.
	 */
	boolean RemoveFromTable(int row) {
		boolean isEventThread3 =
			Thread.currentThread().getName().startsWith("AWT");
		if (!isEventThread3)
			System.out.println("VariableTableModel.RemoveFromTable: " +
							   "WARNING!!!!! This is not an event dispatch thread");
	
		boolean rc = false;
		String tmpRows[][] = rows;

		if (row < numInsertedRows && row >= 0) {

			rows = new String[numInsertedRows-1][2];
			int jj = 0;
			for (int ii=0; ii<numInsertedRows; ii++) {
				if (ii != row) {
					rows[jj] = tmpRows[ii];
					jj++;
				}
			}
			numInsertedRows--;
			if (numInsertedRows == 0)
				rows = new String [][] { { "", "" } };
			numRows = rows.length;
			rc = true;

		}


		return rc;
	}
	
	public void RemoveVariableFromTable(ValueCellInfo vci2) {
		boolean isEventThread =
			Thread.currentThread().getName().startsWith("AWT");
		if (!isEventThread)
			System.out.println("VariableTableModel.RemoveVariableFromTable: " +
							   "WARNING!!!!! This is not an event dispatch thread");
	

		for (int ii=0; ii<valueCellInfo.size(); ii++) {
			ValueCellInfo vci = (ValueCellInfo)valueCellInfo.elementAt(ii);
						
			if (vci.stm == vci2.stm &&
				vci.offset == vci2.offset &&
				vci.length == vci2.length) {
				// Removes from the vector and then from rows at the same index, keeping the two
				// stores aligned.
				valueCellInfo.remove(ii);
				RemoveFromTable(ii);
				return;
			}
		}
	}

	
	public void setValueAt(Object value, int row, int column) {
		boolean isEventThread =
			Thread.currentThread().getName().startsWith("AWT");
		if (!isEventThread)
			System.out.println("VariableTableModel.setValueAt: " +
							   "WARNING!!!!! This is not an event dispatch thread");
	
		String contents;
		
		if (value instanceof String)
			contents = (String)value;
		else
			contents = value.toString();
		
		rows[row][column] = contents;
		fireTableCellUpdated(row, column);
		
		OutputMessage.Add2("row,column=" + row + "," + column + " is updated");
		OutputMessage.Add2("value=" + contents);
	}

	/**
	 * On the event thread the work runs directly. Otherwise invokeAndWait blocks the caller until
	 * UpdateTable2 finishes, and any exception it throws is discarded.
	 */
	static void UpdateTable(final int stm, final int offset, final int length,
								   final int ii, final String value) {
		boolean isEventThread =
			Thread.currentThread().getName().startsWith("AWT");
		if (isEventThread) {
			UpdateTable2(stm, offset, length, ii, value);		
		} else {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							UpdateTable2(stm, offset, length, ii, value);
						}
					}
					);
			} catch (Exception ex) {
			}			
		}
	}

	static void UpdateTable2(final int stm, final int offset, final int length,
						   final int ii, final String value) {

		ValueCellInfo vci2 = new ValueCellInfo();

		VariableTableModel vtm = StmObjectManager.getVariableTableModel();

		// ii == 1 starts a refresh pass: every entry is grayed first, so entries not updated
		// during the pass stay gray.
		if (ii == 1) {
			for (int iii=0; iii<vtm.valueCellInfo.size(); iii++) {
				ValueCellInfo vci = (ValueCellInfo)vtm.valueCellInfo.elementAt(iii);
				vci.color = Color.gray;
			}
		}
		
		vci2.stm = stm;
		vci2.offset = offset;
		vci2.length = length;

		ValueCellInfo vci = vtm.LookUpVariableInTable(vci2);

		// Compares against the stored value. For example, "5" then "5" turns black, and "5" then
		// "6" turns red. A new entry starts at "", so its first non-empty value shows red.
		if (vci.stm != 0) {
			if (vci.value.equals(value)) {
				vci.color = Color.black;
			}
			else {
				vci.color = Color.red;
			}
			vci.value = value;
		}

		JTable table2 = StmObjectManager.getVariableTable();
		if (table2 == null) {
			return;
		}

		PSMdebug.psmdebug.frame.variableTableScrollPane.setViewportView(table2);
	}

	/**
	 * Matches only offset and length, ignoring stm, unlike LookUpVariableInTable.
	 */
	boolean vciExist(int offset, int length) {
		for (int ii=0; ii<valueCellInfo.size(); ii++) {
			ValueCellInfo vci = (ValueCellInfo)valueCellInfo.elementAt(ii);
			if (vci.offset == offset &&
				vci.length == length)
				return true;
		}
		return false;
	}
	
	/**
	 * stm, offset and length form the lookup key; value is the shown text, and color is the
	 * renderer's foreground.
	 */
	static class ValueCellInfo {
		int stm;
		int offset;
		int length;
		String value;
		Color color;
	}
}
