package com.rennero.raymedi.common.trans.client;

import com.rennero.raymedi.common.gwt.client.FunctionKeyHandler;

/** Fills a transaction screen and runs the program of the function key pressed on it. */
public interface TransactionDataInterface {

    /**
     * Called with the screen's code and the program value of the function key pressed.
     */
    void transactionKeyHandler(int screenCode, int prgValue, FunctionKeyHandler handler);
}
