/*
 * Checks that convertEscposToBinary maps control code names, decimal numbers and text tokens to
 * the expected bytes, alone and mixed in one command.
 */
package com.epson.EpsonCom;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class EpsonToolsTest
{
	@Test
	public void convertsControlNamesNumbersAndText()
	{
		assertEquals(Arrays.asList((byte) 0x1D, (byte) 0x61, (byte) 0x00), EpsonTools.convertEscposToBinary("GS a 0"));
		assertEquals(Arrays.asList((byte) 0x1B, (byte) 0x40), EpsonTools.convertEscposToBinary("ESC @"));
		// "V" is text and gives 0x56, while "66" is a number and gives 0x42.
		assertEquals(Arrays.asList((byte) 0x1D, (byte) 0x56, (byte) 0x42, (byte) 0x00), EpsonTools.convertEscposToBinary("GS V 66 0"));
		// "Hello" gives its five character bytes, which sit between the codes for ESC @ and LF.
		assertEquals(Arrays.asList((byte) 0x1B, (byte) 0x40, (byte) 0x48, (byte) 0x65, (byte) 0x6C, (byte) 0x6C, (byte) 0x6F, (byte) 0x0A),
			EpsonTools.convertEscposToBinary("ESC @ Hello LF"));
	}
}
