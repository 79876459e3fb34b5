/*
 * Offers a static log entry point whose body does no work.
 */
package com.lorrolin;

import java.io.Writer;

public class Log {
	private static Writer _writer = null;
	
	public static void log(String tag, String e) {
	}	
}
