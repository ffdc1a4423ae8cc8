package com.prinedex.regina;

import static org.junit.Assert.assertEquals;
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

	@Test
	public void versionCodesReadAsMajorMinorMicro() {
		assertEquals("1.2.3", XMLRecord.convertCodeToName(10203));
		assertEquals("1.2.30", XMLRecord.convertCodeToName(10230));
		assertEquals("12.0.5", XMLRecord.convertCodeToName(120005));
		assertEquals("--.--.--", XMLRecord.convertCodeToName(0));
	}
}
