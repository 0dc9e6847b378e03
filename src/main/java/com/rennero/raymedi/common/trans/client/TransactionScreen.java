/*
 * Builds a journal entry screen at module load by filling a control map with captions, codes and
 * grids, then handing it, with itself as data handler and validator, to TracTransaction. The "NEW"
 * function keys are loaded and the screen is added to the "transaction" element, then a print
 * applet goes into the "applet" element. Function key presses come back through
 * transactionKeyHandler, which shows a tooltip.
 */
package com.rennero.raymedi.common.trans.client;

import com.rennero.raymedi.common.gwt.client.Applet;
import com.rennero.raymedi.common.gwt.client.FunctionKeyHandler;
import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.user.client.ui.RootPanel;

import java.util.HashMap;

/** The entry point of TracTransaction.html: a journal entry screen, and a print applet beside it. */
public class TransactionScreen implements EntryPoint, TransactionDataInterface, GridValidatorInterface {

    /**
     * Set by onModuleLoad; transactionKeyHandler reads it.
     */
    private TracTransaction screen;

    public void onModuleLoad() {
        HashMap controlMap = new HashMap();
        GFTGrid party = grid("Voucher No", "Date");
        controlMap.put("TRANS_CAPTION", "acc.trans.journal");
        controlMap.put("SCREEN_CODE", "101");
        controlMap.put("TRANS_SCREEN", "1");
        controlMap.put("SAVEPROCVALUE", 2);
        controlMap.put("GRID_FILTER", new GFTGrid());
        controlMap.put("GRID_PARTY", party);
        // The same party grid object is both a map entry and the initial focus.
        controlMap.put("INITIAL_FOCUS", party);
        controlMap.put("GRID_TRANS", grid("Reference"));
        GFTGrid ledger = new GFTGrid();
        String[] heads = {"Ledger", "Debit", "Credit"};
        // Row 0 gets the column names and rows 1 and 2 are left blank, giving a three-by-three
        // ledger to type into.
        for (int col = 0; col < heads.length; col++) {
            ledger.setText(0, col, heads[col]);
            ledger.setText(1, col, "");
            ledger.setText(2, col, "");
        }
        controlMap.put("GRID_LEDGER", ledger);
        controlMap.put("GRID_DISC", grid("Discount"));
        // This object is passed twice, as the TransactionDataInterface and as the
        // GridValidatorInterface.
        screen = new TracTransaction(controlMap, this, this);
        screen.loadFunctionKeys("NEW");
        RootPanel.get("transaction").add(screen);

        HashMap params = new HashMap();
        params.put("screenCode", "101");
        RootPanel.get("applet").add(new Applet("printApplet", "TrueBookPrint", "TrueBookPrint.jar", 0, 0, params));
    }

    /** A grid of one row a label, the label in the first cell and an empty cell to type in. */
    private static GFTGrid grid(String... labels) {
        // For example grid("Voucher No", "Date") yields two rows: "Voucher No" with an empty cell,
        // and "Date" with an empty cell.
        GFTGrid grid = new GFTGrid();
        for (int row = 0; row < labels.length; row++) {
            grid.setText(row, 0, labels[row]);
            grid.setText(row, 1, "");
        }
        return grid;
    }

    public void transactionKeyHandler(int screenCode, int prgValue, FunctionKeyHandler handler) {
        // For example program 2 of screen 101 with narration "Rent" shows "Program 2 of screen
        // 101: Rent".
        screen.showToolTip("Program " + prgValue + " of screen " + screenCode + ": "
                + screen.getNarrationTextBox().getText(), 0);
    }
}
