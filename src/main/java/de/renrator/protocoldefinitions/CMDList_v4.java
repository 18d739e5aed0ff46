/*
 * Defines command identifiers as two-byte arrays, each made of a command code followed by the
 * shared DEFAULT byte 0xFF. The constants fall into Reader, UHF, HF, LEGIC and Script sets by name
 * prefix. Several sets start again at 0x10, so the same first byte appears in more than one set.
 * The class has no methods, and which set an array belongs to can be told only from its name, not
 * from its bytes.
 */
package de.renrator.protocoldefinitions;

/**
 * DEFAULT is 0xFF cast to byte, so it holds -1. Comparing it with the int 0xFF without a cast
 * fails.
 */
public class CMDList_v4 {
	// default
	public static final byte DEFAULT = (byte) 0xFF;

	// reader
	public static final byte[] Reader_GetReaderInformation = {0x10, DEFAULT};
	/**
	 * Reader codes advance in steps of two up to 0x4C. The second byte is DEFAULT in every array
	 * of this class, so only the first byte varies.
	 */
	public static final byte[] Reader_Baudrate = {0x12, DEFAULT};
	public static final byte[] Reader_RFState = {0x14, DEFAULT};
	public static final byte[] Reader_Power = {0x16, DEFAULT};
	public static final byte[] Reader_RFFrequency = {0x18, DEFAULT};
	public static final byte[] Reader_Q = {0x1A, DEFAULT};
	public static final byte[] Reader_AutoHop = {0x1C, DEFAULT};
	/**
	 * HoppingStep at 0x1D is the only odd Reader code. It sits between AutoHop at 0x1C and
	 * FilterProfile at 0x1E, so the step-of-two rule does not hold here.
	 */
	public static final byte[] Reader_HoppingStep = {0x1D, DEFAULT};
	public static final byte[] Reader_FilterProfile = {0x1E, DEFAULT};
	public static final byte[] Reader_OptionFlag = {0x20, DEFAULT};
	public static final byte[] Reader_Antenna = {0x22, DEFAULT};
	public static final byte[] Reader_ConfigEEPROM = {0x24, DEFAULT};
	public static final byte[] Reader_SoftReset = {0x26, DEFAULT};
	public static final byte[] Reader_GetHardwareInformation = {0x28, DEFAULT};
	public static final byte[] Reader_DeviceOff = {0x2A, DEFAULT};
	public static final byte[] Reader_DataMemory = {0x2C, DEFAULT};
	public static final byte[] Reader_Output = {0x2E, DEFAULT};
	public static final byte[] Reader_Buzzer = {0x30, DEFAULT};
	public static final byte[] Reader_LED = {0x32, DEFAULT};
	public static final byte[] Reader_Display = {0x34, DEFAULT};
	public static final byte[] Reader_TimeDate = {0x36, DEFAULT};
	public static final byte[] Reader_StopScript = {0x38, DEFAULT};
	public static final byte[] Reader_Bluetooth = {0x3A, DEFAULT};
	public static final byte[] Reader_Battery = {0x3C, DEFAULT};
	public static final byte[] Reader_GetTrigger = {0x3E, DEFAULT};
	public static final byte[] Reader_AutoOffUHF = {0x40, DEFAULT};
	public static final byte[] Reader_GetInternalSensor = {0x42, DEFAULT};
	public static final byte[] Reader_SpcTrigger = {0x44, DEFAULT};
	public static final byte[] Reader_SelectSelectionUHF = {0x46, DEFAULT};
	public static final byte[] Reader_UhfRegion = {0x48, DEFAULT};
	public static final byte[] Reader_Vibrator = {0x4A, DEFAULT};
	public static final byte[] Reader_Freischaltung = {0x4C, DEFAULT};

	// UHF
	public static final byte[] UHF_ReadEPC = {0x10, DEFAULT};
	/**
	 * UHF codes reuse the Reader values: UHF_ReadWords and Reader_Baudrate are both {0x12, 0xFF}.
	 * The arrays are equal byte for byte, so a lookup by content cannot tell the two sets apart.
	 */
	public static final byte[] UHF_ReadWords = {0x12, DEFAULT};
	public static final byte[] UHF_WriteWord = {0x14, DEFAULT};
	public static final byte[] UHF_Kill = {0x16, DEFAULT};
	public static final byte[] UHF_Lock = {0x18, DEFAULT};
	public static final byte[] UHF_Access = {0x1A, DEFAULT};
	public static final byte[] UHF_BlockWrite = {0x1C, DEFAULT};
	public static final byte[] UHF_BlockErase = {0x1E, DEFAULT};
	/**
	 * From here the UHF codes jump to 0xD0 and above, which needs the (byte) cast; 0xD0 is stored
	 * as -48.
	 */
	public static final byte[] UHF_DirectCustom = {(byte) 0xD0, DEFAULT};
	public static final byte[] UHF_ExtDirectCustom = {(byte) 0xD2, DEFAULT};
	public static final byte[] UHF_ISO18000_6C_Direct = {(byte) 0xD4, DEFAULT};
	public static final byte[] UHF_ReadTemperature = {(byte) 0xB0, DEFAULT};
	public static final byte[] UHF_GetSensorUhf = {(byte) 0xC0, DEFAULT};

	// HF
	public static final byte[] HF_ISO15693_UID = {0x20, DEFAULT};
	/**
	 * HF codes start at 0x20 instead of 0x10 and leave gaps between families; for example, nothing
	 * lies between 0x26 and 0x30.
	 */
	public static final byte[] HF_iID_G_UID = {0x22, DEFAULT};
	public static final byte[] HF_ISO14443A_UID = {0x24, DEFAULT};
	public static final byte[] HF_ISO14443B_UID = {0x26, DEFAULT};
	public static final byte[] HF_iID_L_ROC = {0x30, DEFAULT};
	public static final byte[] HF_iID_G_ROC = {0x32, DEFAULT};
	/**
	 * ISO15693 block operations run from 0x40 to 0x46, iID_G block operations from 0x50 to 0x58
	 * and iID_L operations from 0x60 to 0x6C, each in steps of two.
	 */
	public static final byte[] HF_ISO15693_WriteBlock = {0x40, DEFAULT};
	public static final byte[] HF_ISO15693_ReadBlock = {0x42, DEFAULT};
	public static final byte[] HF_ISO15693_LockBlock = {0x44, DEFAULT};
	public static final byte[] HF_ISO15693_Transparent = {0x46, DEFAULT};
	public static final byte[] HF_iID_G_ReadBlock = {0x50, DEFAULT};
	public static final byte[] HF_iID_G_WriteBlock = {0x52, DEFAULT};
	public static final byte[] HF_iID_G_ReadBlock16 = {0x54, DEFAULT};
	public static final byte[] HF_iID_G_WriteBlock16 = {0x56, DEFAULT};
	public static final byte[] HF_iID_G_SetLockBit = {0x58, DEFAULT};
	public static final byte[] HF_iID_L_ReadBlock = {0x60, DEFAULT};
	public static final byte[] HF_iID_L_WriteBlock = {0x62, DEFAULT};
	public static final byte[] HF_iID_L_WriteConfig = {0x64, DEFAULT};
	public static final byte[] HF_iID_L_ReadBlockI2C = {0x66, DEFAULT};
	public static final byte[] HF_iID_L_WriteBlockI2C = {0x68, DEFAULT};
	public static final byte[] HF_iID_L_ReadI2C = {0x6A, DEFAULT};
	public static final byte[] HF_iID_L_WriteI2C = {0x6C, DEFAULT};

	// LEGIC
	public static final byte[] LEGIC_UID = {0x10, DEFAULT};
	/**
	 * LEGIC_Transparent uses 0xD0, the same value as UHF_DirectCustom, so the two can again be
	 * told apart only by set.
	 */
	public static final byte[] LEGIC_Transparent = {(byte) 0xD0, DEFAULT};

	// Script
	public static final byte[] Script_GetTrigger = {0x10, DEFAULT};
	/**
	 * Script_Wait and Reader_Baudrate share the value {0x12, 0xFF}. Script_GetTrigger (0x10) and
	 * Reader_GetTrigger (0x3E) share a name suffix but not a value.
	 */
	public static final byte[] Script_Wait = {0x12, DEFAULT};
	public static final byte[] Script_Sleep = {0x14, DEFAULT};
	public static final byte[] Script_Branch = {0x16, DEFAULT};
	public static final byte[] Script_IfBranch = {0x18, DEFAULT};
	public static final byte[] Script_SetWorkingRegister = {0x1A, DEFAULT};
	public static final byte[] Script_ModifyWorkingRegister = {0x1C, DEFAULT};
	public static final byte[] Script_HostOutput = {0x1E, DEFAULT};
	public static final byte[] Script_HostIntput = {0x20, DEFAULT};
	public static final byte[] Script_ExecuteHostInput = {0x22, DEFAULT};
	public static final byte[] Script_DisplayMenu = {0x24, DEFAULT};
	public static final byte[] Script_SetSelectedMenuIndex = {0x26, DEFAULT};
	public static final byte[] Script_WriteMPC = {0x28, DEFAULT};
	public static final byte[] Script_Stack = {0x2A, DEFAULT};
	public static final byte[] Script_Convert = {0x2C, DEFAULT};
	public static final byte[] Script_Replace = {0x2E, DEFAULT};
	/**
	 * Script_Separator at 0x2F breaks the step of two, directly following Script_Replace at 0x2E.
	 */
	public static final byte[] Script_Separator = {0x2F, DEFAULT};
	public static final byte[] Script_BtEject = {0x30, DEFAULT};
	/**
	 * Script_FindAndReplace skips 0x31 and closes the Script set at 0x32.
	 */
	public static final byte[] Script_FindAndReplace = {0x32, DEFAULT};
}
