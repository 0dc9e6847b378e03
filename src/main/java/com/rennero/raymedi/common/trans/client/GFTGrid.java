package com.rennero.raymedi.common.trans.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HTMLTable;

/** A grid of a transaction screen whose cells are typed in through the screen's one text box. */
public class GFTGrid extends FlexTable {

    /**
     * Null until setTextBox, so clicks do nothing before then.
     */
    private TransTextBox textBox = null;

    public GFTGrid() {
        addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                // getCellForEvent gives null for a click that lands outside any cell.
                HTMLTable.Cell cell = getCellForEvent(event);
                if (cell != null && textBox != null) {
                    textBox.editCell(GFTGrid.this, cell.getRowIndex(), cell.getCellIndex());
                }
            }
        });
    }

    /** Uses textBox for typing in this grid; with edit, it moves to the first empty cell now. */
    public void setTextBox(TransTextBox textBox, boolean edit) {
        this.textBox = textBox;
        // With edit false the loop never runs and the box is only stored. Cells are scanned row by
        // row, left to right; with no empty cell the box stays where it is.
        for (int row = 0; edit && row < getRowCount(); row++) {
            for (int col = 0; col < getCellCount(row); col++) {
                if (getText(row, col).length() == 0) {
                    textBox.editCell(this, row, col);
                    return;
                }
            }
        }
    }
}
