package de.renrator.utils;

/**
 * Operating modes of a reader, kept in EEPROM byte 30 (0x1E).
 * STANDARD (byte 0): no script runs and the reader answers commands; switching to it stops the
 * running script first. DOC (byte 1): the reader's script (SPC) runs at start-up.
 */
public enum ReaderModesEnum
{
	STANDARD,
	DOC
}
