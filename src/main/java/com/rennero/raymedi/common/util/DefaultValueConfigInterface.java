package com.rennero.raymedi.common.util;

/**
 * An operation that DefaultValueUpdate runs before (&lt;pre&gt;) or after (&lt;post&gt;) the files of its configuration.
 */
public interface DefaultValueConfigInterface {

	/**
	 * args is the args attribute of the pre or post element, passed as written.
	 */
	void updateDefaultValueConfig(String args) throws Exception;
}
