package com.rennero.raymedi.common.trans.client;

import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.TextBox;

/** The text box that moves from cell to cell of a transaction screen's grids. */
public class TransTextBox extends TextBox {

    private GridValidatorInterface gridValidator;
    private FlexTable toolTip;
    private boolean useTransLOV = false;
    private GFTGrid grid = null;
    private int row;
    private int col;

    public TransTextBox(GFTGrid grid, GridValidatorInterface gridValidator, FlexTable toolTip) {
        this.gridValidator = gridValidator;
        this.toolTip = toolTip;
        grid.setTextBox(this, true);
    }

    public void setUseTransLOV(boolean useTransLOV) {
        this.useTransLOV = useTransLOV;
    }

    /** Leaves its text in the cell it was on and takes up the text of the given cell. */
    void editCell(GFTGrid grid, int row, int col) {
        // Picking the cell already being edited changes nothing, so the text typed so far stays in
        // the box.
        if (grid == this.grid && row == this.row && col == this.col) {
            return;
        }
        // this.grid stays null until the first call, so the first call has no cell to write back
        // to.
        if (this.grid != null) {
            // The text must be written back before the fields move on, or it would land in the new
            // cell.
            this.grid.setText(this.row, this.col, getText());
        }
        this.grid = grid;
        this.row = row;
        this.col = col;
        setText(grid.getText(row, col));
        grid.setWidget(row, col, this);
        setFocus(true);
    }
}
