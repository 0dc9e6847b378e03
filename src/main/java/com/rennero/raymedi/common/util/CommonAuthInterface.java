package com.rennero.raymedi.common.util;

/**
 * The program's sign-in, handed to WebUtil at the start.
 */
public interface CommonAuthInterface {
}
