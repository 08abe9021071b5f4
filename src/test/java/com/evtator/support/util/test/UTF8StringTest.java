/*
 * Round-trips single code points through UTF8StringSetter and UTF8StringGetter, using the JDK's
 * UTF-8 codec as the reference. For each code point it builds a one- or two-char string, encodes
 * it with the JDK, then compares the setter's bytes and byte counts and the getter's decoded text
 * and consumed-byte counts, including the zero-terminated and XML-escape readers.
 */
package com.evtator.support.util.test;

import com.evtator.support.util.UTF8StringGetter;
import com.evtator.support.util.UTF8StringSetter;

import java.io.StringWriter;
import java.nio.charset.Charset;

import org.junit.Assert;
import org.junit.Test;

public class UTF8StringTest {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	
	@Test
	public void testEncodingDecoding() throws Exception {
		// Zero, each power of two, and values on either side of points where the UTF-8 length
		// grows, such as 0x7f and 0x80 or 0xffff and 0x10000, up to the highest code point
		// 0x10ffff.
		int[] testChars = {
			0, 1, 2, 4, 8, 0x10, 0x20, 0x40,
			0x7f, 0x80, 0xff, 0x100, 0x101, 0x102, 0x104, 0x108, 0x110, 0x120, 0x140, 0x180,
			0x200, 0x400, 0x800, 0x1000, 0x1001, 0x1002, 0x1004, 0x1008, 0x1010, 0x1020, 0x1040, 0x1080,
			0x1100, 0x1200, 0x1400, 0x1800, 0x2000, 0x4000, 0x8000, 0xffff, 0x10000, 0x10001, 0x10002, 0x10004, 0x10008, 0x10010, 0x10020, 0x10040, 0x10080, 0x10100,
			0x10200, 0x10400, 0x10800, 0x11000, 0x12000, 0x14000, 0x18000, 0x1ffff, 0x20000, 0x2ffff, 0x30000, 0x3ffff, 0x40000, 0x4ffff, 0x50000, 0x5ffff, 0x60000, 0x6ffff,
			0x70000, 0x7ffff, 0x80000, 0x8ffff, 0x90000, 0x9ffff, 0xa0000, 0xaffff, 0xb0000, 0xbffff, 0xc0000, 0xcffff, 0xd0000, 0xdffff, 0xe0000, 0xeffff, 0xf0000, 0xfffff, 0x100000, 0x100001, 0x100002, 0x100004, 0x100008, 0x100010, 0x100020, 0x100040, 0x100080, 0x100100,
			0x100200, 0x100400, 0x100800, 0x101000, 0x102000, 0x104000, 0x108000, 0x10ffff // 21 bit
		};
		for (int testChar: testChars) {
			// Code points above 0xffff need a surrogate pair, e.g. 0x10000 becomes the chars
			// 0xd800 and 0xdc00.
			String input = new String(Character.isSupplementaryCodePoint(testChar) ? new char[]{Character.highSurrogate(testChar), Character.lowSurrogate(testChar)} : new char[]{(char)testChar});
			byte[] expected = input.getBytes(UTF8);
			UTF8StringSetter s = new UTF8StringSetter();
			byte[] actual = s.set(input);
			// The position after set gives the bytes written, and only that many leading bytes of
			// the returned array are compared.
			Assert.assertEquals(expected.length, s.getPos());
			for (int i = 0; i < expected.length; i++) {
				Assert.assertEquals(expected[i], actual[i]);
			}
			Assert.assertEquals(expected.length, UTF8StringSetter.getLen(input));
			
			actual = new byte[expected.length];
			UTF8StringSetter.set(input, actual, 0);
			for (int i = 0; i < expected.length; i++) {
				Assert.assertEquals(expected[i], actual[i]);
			}

			// Skipped for code point 0, so setStrip0 is only checked to match the standard bytes
			// for non-zero input.
			if (testChar > 0) {
				actual = new byte[expected.length];
				UTF8StringSetter.setStrip0(input, actual, 0);
				for (int i = 0; i < expected.length; i++) {
					Assert.assertEquals(expected[i], actual[i]);
				}
			}
			
			String output = new String(expected, UTF8);
			Assert.assertEquals(input.length(), output.length());
			int outputChar = output.length() > 1 ? Character.toCodePoint(output.charAt(0), output.charAt(1)) : output.charAt(0);
			Assert.assertEquals(testChar, outputChar);

			UTF8StringGetter g = new UTF8StringGetter();
			int bytes = g.readString(expected, 0, expected.length);
			Assert.assertEquals(expected.length, bytes);
			output = g.toString();
			Assert.assertEquals(input, output);

			StringWriter sw = new StringWriter();
			bytes = UTF8StringGetter.readString(expected, 0, expected.length, sw);
			Assert.assertEquals(expected.length, bytes);
			Assert.assertEquals(input, sw.toString());
			
			if (testChar > 0) {
				sw = new StringWriter();
				// The extra byte stays 0 and acts as the terminator, which the returned count
				// includes, hence bytes - 1; NUL input is skipped because it would end the string
				// at once.
				byte[] terminated = new byte[expected.length + 1];
				System.arraycopy(expected, 0, terminated, 0, expected.length);
				bytes = UTF8StringGetter.readString0Terminated(terminated, 0, sw);
				Assert.assertEquals(expected.length, bytes - 1);
				Assert.assertEquals(input, sw.toString());
			}

			// For every tested code point from 0x20 up, both XML-escape readers must return the
			// input unchanged and consume all its bytes.
			if (testChar >= 0x20) {
				g = new UTF8StringGetter();
				bytes = g.readStringXmlEscape(expected, 0, expected.length);
				Assert.assertEquals(expected.length, bytes);
				output = g.toString();
				Assert.assertEquals(input, output);

				sw = new StringWriter();
				bytes = UTF8StringGetter.readStringXmlEscape(expected, 0, expected.length, sw);
				Assert.assertEquals(expected.length, bytes);
				Assert.assertEquals(input, sw.toString());
			}
			
		}
	}
}
