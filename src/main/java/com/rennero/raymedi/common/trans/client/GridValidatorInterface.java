package com.rennero.raymedi.common.trans.client;

/** Validates what is typed into the cells of a transaction screen's grids; handed to its text box. */
public interface GridValidatorInterface {
}
