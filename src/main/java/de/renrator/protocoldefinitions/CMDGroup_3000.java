/*
 * Holds single-byte command codes as public static constants. Blank lines group them into general
 * reader commands and commands for each tag family, such as ISO14443A, MIFARE, ISO15693, iID,
 * PICO, LEGIC and EM4423. The class has no methods and no mutable state, so callers only read the
 * constants.
 */
package de.renrator.protocoldefinitions;

public class CMDGroup_3000 {
	/**
	 * Codes up to 0x7F fit in a signed Java byte and need no cast; for example, 0x21 stays 33.
	 */
	public static final byte SetOption = 0x21;
	public static final byte GetReaderID = 0x17;
	public static final byte LoadKey = 0x18;
	/**
	 * Codes of 0x80 and above need the (byte) cast because Java bytes are signed, so 0xFB is
	 * stored as -5. A received byte must be compared as a byte, or both sides masked with 0xFF,
	 * for the values to match.
	 */
	public static final byte SetRFID = (byte) 0xFB;
	public static final byte Restart = (byte) 0xF8;
	public static final byte ReadReaderID = (byte) 0xF6;
	public static final byte SetAutoOff = (byte) 0xF5;
	public static final byte SleepOn = (byte) 0xF3;
	public static final byte SearchOff = (byte) 0xF2;
	public static final byte SearchOn = (byte) 0xF1;
	public static final byte SendTest = (byte) 0xF0;
	public static final byte Service = (byte) 0xEB;
	public static final byte FlashAccess = (byte) 0xEC;
	public static final byte ReadEEPROM_Ext = (byte) 0xE3;
	public static final byte WriteEEPROM_Ext = (byte) 0xE2;
	public static final byte LedControl = (byte) 0xF4;

	/**
	 * No two constants in this class share a value, so each code here maps back to exactly one
	 * name.
	 */
	public static final byte ISO14443A_Command = (byte) 0xC1;
	public static final byte ISO14443A_ReadAllUIDs = (byte) 0xC0;
	public static final byte MIFARE_ReadUID = (byte) 0xC8;
	public static final byte MIFARE_ReadBlock = (byte) 0xC9;
	public static final byte MIFARE_WriteBlock = (byte) 0xCA;

	public static final byte ISO15693_UID = 0x20;
	public static final byte ISO15693_ReadBlock = 0x41;
	public static final byte ISO15693_ReadBlockAddressed = 0x43;
	public static final byte ISO15693_LockBlock = 0x62;
	public static final byte ISO15693_Transparent = 0x7E;
	public static final byte ISO15693_WriteBlock = 0x61;
	public static final byte ISO15693_RWBlocks = 0x64;
	public static final byte ISO15693_WriteBlockAddressed = 0x65;

	public static final byte iID_G_SetLockBit = (byte) 0x94;
	public static final byte iID_G_ReadBlock16 = (byte) 0x93;
	public static final byte iID_G_WriteBlock16 = (byte) 0x92;
	public static final byte iID_G_ReadROC = (byte) 0x90;
	
	public static final byte iID_K_Activate = (byte) 0xCC;
	public static final byte iID_K_SetActiveZone = (byte) 0xCD;
	public static final byte iID_K_ReadUID = (byte) 0xCB;
	public static final byte iID_K_ReadBlock32 = (byte) 0xD1;
	public static final byte iID_K_WriteBlock32 = (byte) 0xD0;

	/**
	 * The read and write codes of a pair often differ by one, with the read code higher, as with
	 * 0xA3 and 0xA2 here. The 64, 128 and 16 variants and ReadIn2/SetOut2 follow the same pattern.
	 */
	public static final byte iID_L_ReadBlock = (byte) 0xA3;
	public static final byte iID_L_WriteBlock = (byte) 0xA2;
	public static final byte iID_L_ReadBlock64 = (byte) 0xDF;
	public static final byte iID_L_WriteBlock64 = (byte) 0xDE;
	public static final byte iID_L_ReadBlock128 = (byte) 0xDB;
	public static final byte iID_L_WriteBlock128 = (byte) 0xDA;
	public static final byte iID_L_ReadBlock16 = (byte) 0xD3;
	public static final byte iID_L_WriteBlock16 = (byte) 0xD2;
	public static final byte iID_L_WriteConfig = (byte) 0xA8;
	public static final byte iID_L_ReadIn2 = (byte) 0xD7;
	public static final byte iID_L_SetOut2 = (byte) 0xD6;
	public static final byte iID_L_SetProtection = (byte) 0xAA;
	public static final byte iID_L_SendProtectCode = (byte) 0xA7;
	public static final byte iID_L_ProgProtectCode = (byte) 0xA6;
	public static final byte iID_L_GetSensor = (byte) 0xBD;
	public static final byte iID_L_ReadROC = (byte) 0xA1;
	public static final byte iID_N_ReadROC = (byte) 0x8C;

	public static final byte PICO_ReadUID = (byte) 0xB1;
	public static final byte PICO_ReadBlock8 = (byte) 0xB7;
	public static final byte PICO_WriteBlock8 = (byte) 0xB6;

	public static final byte LEGIC_ReadUID = 0x71;
	public static final byte Transparent_RC663 = 0x7D;

	/**
	 * EM4423_ReadEpc is 0x9C and is listed last, although its value falls between the iID_G and
	 * iID_L codes.
	 */
	public static final byte EM4423_ReadEpc = (byte) 0x9C;
}
