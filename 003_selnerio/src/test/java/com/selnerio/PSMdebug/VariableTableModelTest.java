package com.selnerio.PSMdebug;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A variable taken off the table takes its row with it; the last one leaves the empty placeholder row. */
public class VariableTableModelTest {

    @Test
    public void removingAVariableRemovesItsRow() {
        VariableTableModel model = new VariableTableModel();
        model.Add2("A", ">*<");
        model.Add2("B", ">*<");
        assertEquals(2, model.getRowCount());
        model.RemoveFromTable(0);
        assertEquals(1, model.getRowCount());
        assertEquals("B", model.getValueAt(0, 0));
        model.RemoveFromTable(0);
        assertEquals(1, model.getRowCount());
        assertEquals("", model.getValueAt(0, 0));
    }
}
