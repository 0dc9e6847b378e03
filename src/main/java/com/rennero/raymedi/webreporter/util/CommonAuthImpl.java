package com.rennero.raymedi.webreporter.util;

import com.rennero.raymedi.common.util.CommonAuthInterface;

/**
 * The WebReporter's sign-in, handed to WebUtil at the start.
 */
public class CommonAuthImpl implements CommonAuthInterface {
}
