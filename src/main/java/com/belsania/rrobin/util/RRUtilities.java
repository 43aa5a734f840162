package com.belsania.rrobin.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RRUtilities {

	private RRUtilities() {
	}

	/**
	 * The current date and time, for log lines.
	 */
	public static String getCurrentDateTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
