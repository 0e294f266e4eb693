package com.evrivio.cam.talks;

import static org.junit.Assert.*;

import org.junit.Test;

public class StringDecoderTest {

	@Test
	public void keyRepeatsAndDifferencesWrapAround() {
		// Key 03 01 02 (its length first): "Hiya" is 48+03, 69+01, 79+02, 61+03.
		assertEquals("Hiya", StringDecoder.decode("0301024B6A7B64"));
		// FF under key byte 01 was stored as 00: 00 - 01 wraps to FF.
		assertEquals("\u00FF", StringDecoder.decode("0100"));
		assertEquals("", StringDecoder.decode("0201"));
	}

	@Test
	public void sixCodesAreTheLettersWithCarons() {
		assertEquals("\u010C\u010D\u0161\u0160\u017E\u017D", StringDecoder.decode("01C9E99B8B9F8F"));
	}
}
