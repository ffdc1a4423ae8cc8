/*
 * Checks XMLRecord.canUpdated: it must be true only when the server version, given as text that
 * may carry spaces, is numerically above the installed version, and false when the installed
 * version is equal or higher.
 */
package com.prinedex.regina;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class XMLRecordTest {
	private static XMLRecord record(String server, int installed) {
		XMLRecord record = new XMLRecord();
		record.setServerVersion(server);
		record.setCurrentVersion(installed);
		return record;
	}

	@Test
	public void onlyANewerServerVersionCanBeUpdated() {
		assertTrue(record("10200", 10199).canUpdated());
		assertTrue(record(" 10003 ", 0).canUpdated());
		assertFalse(record("10200", 10200).canUpdated());
		assertFalse(record("10200", 20000).canUpdated());
	}
}
