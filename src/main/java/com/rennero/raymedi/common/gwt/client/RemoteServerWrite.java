package com.rennero.raymedi.common.gwt.client;

/**
 * The writer of a screen's data to the server, handed to its function keys.
 * The screens here call no member of it.
 */
public class RemoteServerWrite {
}
