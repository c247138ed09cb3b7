/*
 * Turns an ESC/POS command written as space-separated tokens into the bytes to send. Each token is
 * classified in turn as a control code name, a decimal number or literal text, and their bytes are
 * appended in order.
 */
package com.epson.EpsonCom;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Helpers for ESC/POS command data
 *
 */
public class EpsonTools
{
	// The ASCII control codes 0x00 to 0x1F, by name
	private static final List<String> CONTROL_CODES = Arrays.asList(
		"NUL", "SOH", "STX", "ETX", "EOT", "ENQ", "ACK", "BEL", "BS", "HT", "LF", "VT", "FF", "CR", "SO", "SI",
		"DLE", "DC1", "DC2", "DC3", "DC4", "NAK", "SYN", "ETB", "CAN", "EM", "SUB", "ESC", "FS", "GS", "RS", "US");


    // ====================================================================================
    /**
	Function
		Convert an ESC/POS command, written as the command manuals write it ("GS a 0"), to its bytes.
		A control code name gives that code, a decimal number that byte, any other token the
		bytes of its characters.

	@param		command		Tokens split by white space

	@retval		Vector<Byte>
		**/
	public static Vector<Byte> convertEscposToBinary(String command)
	{
		Vector<Byte> binaryData = new Vector<Byte>();

		// trim keeps leading white space from giving an empty first token; a blank command gives
		// one empty token that adds no bytes, so the result is empty.
		for (String token : command.trim().split("\\s+"))
		{
			// A name's index in the list is its code: "ESC" sits at 27, giving 0x1B. The match is
			// case-sensitive, so "esc" is sent as text.
			int code = CONTROL_CODES.indexOf(token);
			if (code >= 0)
			{
				binaryData.add((byte) code);
			}
			else if (token.matches("[0-9]+"))
			{
				// The cast keeps the low 8 bits, so "255" gives 0xFF and "300" gives 0x2C; a
				// number too large for int makes parseInt throw NumberFormatException.
				binaryData.add((byte) Integer.parseInt(token));
			}
			else
			{
				// ISO-8859-1 gives one byte per character; characters outside it become '?'.
				for (byte b : token.getBytes(StandardCharsets.ISO_8859_1)) { binaryData.add(b); }
			}
		}
		return binaryData;
	}
}
