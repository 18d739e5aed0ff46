package de.renrator.functions.subfunctions;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.exceptions.ReaderErrorException;
import de.renrator.functions.RFIDFunctions_LEGIC;
import de.renrator.functions.RFIDFunctions_v4;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.protocoldefinitions.CMDList_v4;
import de.renrator.protocoldefinitions.StdParams_v4;
import de.renrator.utils.CommandAnswerInfo;

/**
 * Static helpers for the LEGIC OS40 command set. Each call builds one LEGIC frame with
 * mProtocol_LEGIC. When bReaderHasOwnField is true, that frame is nested inside a v4
 * LEGIC_Transparent GET frame; otherwise it is sent as is. The overloads without the flag pass
 * false, so they always send directly. Multi-byte numbers are packed most significant byte first.
 * Only as many low-order bytes as the frame field holds are kept, and higher bits are dropped
 * without an error.
 */
public class LEGIC_DIRECT_OS40 {

	/**
	 *  Apply new state (ISM1 standard use cases).
	 *  Always sent directly, never as transparent command.
	 *  @param reader interface for reader communication
	 *  @param newState      value of new state. Possible values are:
	 *                       - Stdlib_OS40.OS_State_Ready
	 *                       - Stdlib_OS40.OS_State_Use
	 *                       - Stdlib_OS40.OS_State_RoamParam
	 *                       - Stdlib_OS40.OS_State_NoChange = Fnc_Auth_Success
	 *                       - Stdlib_OS40.OS_State_Tag
	 *                       - Stdlib_OS40.OS_State_Poll
	 *                       - Stdlib_OS40.OS_State_Txp
	 *                       - Stdlib_OS40.OS_State_Txp_Quiet
	 *                       - Stdlib_OS40.OS_State_FuncAuth
	 *                       - Stdlib_OS40.OS_State_Idle_Crypt
	 *                       - Stdlib_OS40.OS_State_Use_Crypt
	 *  @return status, if the change has been applied (see table in the User Guide).
	 *          Details of the external authentication (see table in the User Guide)
	 *          if parameter newState is FuncAuthenticated
	 *  @return LEGIC status byte (see also mProtocol_LEGIC.getStatusByte(answer))
	 *  @return LEGIC data
	 */
	public static CommandAnswerInfo applState(CommunicationInterface reader, byte newState) throws MssException{
		// Unlike the other two-argument overloads, this one does not delegate with
		// bReaderHasOwnField false; it builds and sends the direct frame itself. It uses opcode 0
		// with the new state as the only parameter byte. The three-argument overload is needed for
		// the transparent path.
		byte[] command;
		// create command
		command= RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0, null, new byte[] {newState}, null);
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(reader, command);
	}


	/**
	 *  Apply the new state (ISM1 standard use cases).
	 *  @param reader interface for reader communication
	 *  @param bReaderHasOwnField flag if send as transparent cmd
	 *  @param newState      value of new state. Possible values are:
	 *                       - Stdlib_OS40.OS_State_Ready
	 *                       - Stdlib_OS40.OS_State_Use
	 *                       - Stdlib_OS40.OS_State_RoamParam
	 *                       - Stdlib_OS40.OS_State_NoChange = Fnc_Auth_Success,
	 *                       - Stdlib_OS40.OS_State_Tag
	 *                       - Stdlib_OS40.OS_State_Poll
	 *                       - Stdlib_OS40.OS_State_Txp
	 *                       - Stdlib_OS40.OS_State_Txp_Quiet
	 *                       - Stdlib_OS40.OS_State_FuncAuth
	 *                       - Stdlib_OS40.OS_State_Idle_Crypt
	 *                       - Stdlib_OS40.OS_State_Use_Crypt
	 *  @return status, if the change has been applied (see table in the User Guide).
	 *          Details of the external authentication (see table in the User Guide)
	 *          if parameter newState is FuncAuthenticated
	 *  @return LEGIC status byte (see also mProtocol_LEGIC.getStatusByte(answer))
	 *  @return LEGIC data
	 */
	public static CommandAnswerInfo applState(CommunicationInterface reader, boolean bReaderHasOwnField, byte newState) throws MssException{
		// Builds the same opcode-0 frame as the two-argument overload; only the transport can
		// differ.
		byte[] command;
		byte[] cmd;
		// create command
		command= RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0, null, new byte[] {newState}, null);
		// When true, the LEGIC frame is nested in a v4 transparent frame. When false, it is handed
		// unwrapped to the LEGIC protocol's own send and receive.
		if(bReaderHasOwnField)
		{
			// create transparent command
			cmd= RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x70, CMDList_v4.LEGIC_Transparent, StdParams_v4.GET, command);
			// send transparent command
			byte[] cmdRet = reader.sendAndReceive(cmd, reader.isBtInterface(), false);
			// In the transparent path a null reply becomes CommunicationException, and a nonzero
			// v4 result byte becomes ReaderErrorException carrying that byte. A nonzero LEGIC
			// status inside a successful v4 reply is not thrown. It is returned as the result of
			// the CommandAnswerInfo, so callers must check it themselves. Every transparent branch
			// in this class follows this same rule.
			if(cmdRet != null)
			{
				// check transparent command return byte
				if(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet) == 0)
				{
					// The v4 data section is itself a LEGIC answer, so it is split again into
					// LEGIC status and LEGIC data before being returned.
					byte[] data=RFIDFunctions_v4.mProtocol_v4.getDataBytes(cmdRet);
					return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(data), RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(data));
				}
				else
					throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet));
			}
			else
				throw new CommunicationException();
		}
		else
			return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(reader, command);
	}


	/**
	 *  Find one of the given transponders in the field and set the TXP state.
	 *  The transponder is then addressable via LEGIC commands.
	 *  Same as searchTxp(reader, false, txpIdentList)
	 *  @param reader interface for reader communication
	 *  @param txpIdentList bitcoded list of onboard identification systems
	 *                      - OS_TXP_ID_MIF_A
	 *                      - OS_TXP_ID_MIF_B
	 *                      - OS_TXP_ID_ICL_CLASS_1
	 *                      - OS_TXP_ID_ICL_CLASS_2
	 *                      - OS_TXP_ID_ICL_CLASS_3
	 *                      - OS_TXP_ID_HID1
	 *                      - Legic_123
	 *                      - Legic_44
	 *                      - Legic_53
	 *                      - OS_TXP_ID_HID2
	 *                      - OS_TXP_ID_INSIDE_MICROSYSTEMS_1
	 *                      - OS_TXP_ID_INSIDE_MICROSYSTEMS_2
	 *  @return Status, if one of the given transponders is found
	 *  @return Onboard ID system
	 *  @return Port byte
	 *  @return Last state
	 *  @return Length of transponder identifier
	 *  @return Transponder identifier
	 *  @return if HID Transponder ID not known so far, this is the last ID read from cache
     */
	public static CommandAnswerInfo searchTxp(CommunicationInterface reader, byte txpIdentList) throws MssException{
		// Delegates with bReaderHasOwnField false, so the frame is always sent directly.
		return searchTxp(reader, false, txpIdentList);
	}


	/**
	 *  Find one of the given transponders in the field and set the TXP state.
	 *  The transponder is then addressable via LEGIC commands.
	 *  @param reader interface for reader communication
	 *  @param bReaderHasOwnField flag if send as transparent cmd
	 *  @param txpIdentList bitcoded list of onboard identification systems
	 *                      - OS_TXP_ID_MIF_A
	 *                      - OS_TXP_ID_MIF_B
	 *                      - OS_TXP_ID_ICL_CLASS_1
	 *                      - OS_TXP_ID_ICL_CLASS_2
	 *                      - OS_TXP_ID_ICL_CLASS_3
	 *                      - OS_TXP_ID_HID1
	 *                      - Legic_123
	 *                      - Legic_44
	 *                      - Legic_53
	 *                      - OS_TXP_ID_HID2
	 *                      - OS_TXP_ID_INSIDE_MICROSYSTEMS_1
	 *                      - OS_TXP_ID_INSIDE_MICROSYSTEMS_2
     *  @return Status, if one of the given transponders is found
	 *  @return Onboard ID system
	 *  @return Port byte
	 *  @return Last state
	 *  @return Length of transponder identifier
	 *  @return Transponder identifier
	 *  @return if HID Transponder ID not known so far, this is the last ID read from cache
	 */
	public static CommandAnswerInfo searchTxp(CommunicationInterface reader, boolean bReaderHasOwnField, byte txpIdentList) throws MssException{
		// Opcode 1, with the bit-coded identification list as the single parameter byte.
		byte[] command;
		byte[] cmd;
		// create command
		command= RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 1, null, new byte[] {txpIdentList}, null);
		if(bReaderHasOwnField)
		{
			// create transparent command
			cmd= RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x70, CMDList_v4.LEGIC_Transparent, StdParams_v4.GET, command);
			// send transparent command
			byte[] cmdRet = reader.sendAndReceive(cmd, reader.isBtInterface(), false);
			if(cmdRet != null)
			{
				// check transparent command return byte
				if(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet) == 0)
				{
					byte[] data=RFIDFunctions_v4.mProtocol_v4.getDataBytes(cmdRet);
					return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(data), RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(data));
				}
				else
					throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet));
			}
			else
				throw new CommunicationException();
		}
		else
			return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(reader, command);
	}


	/**
	 *  Find one of the given transponders in the field and set the TXP state.
	 *  The transponder is then addressable via LEGIC commands.
	 *  Same as searchTxp2(reader, false, txpIdentList)
	 *  @param reader interface for reader communication
	 *  @param txpIdentList bitcoded list of onboard identification systems
	 *                      - OS_TXP_ID_MIF_A
	 *                      - OS_TXP_ID_MIF_B
	 *                      - OS_TXP_ID_ICL_CLASS_1
	 *                      - OS_TXP_ID_ICL_CLASS_2
	 *                      - OS_TXP_ID_ICL_CLASS_3
	 *                      - OS_TXP_ID_HID1
	 *                      - Legic_123
	 *                      - Legic_44
	 *                      - Legic_53
	 *                      - OS_TXP_ID_HID2
	 *                      - OS_TXP_ID_INSIDE_MICROSYSTEMS_1
	 *                      - OS_TXP_ID_INSIDE_MICROSYSTEMS_2
	 *  @return Status, if one of the given transponders is found
	 *  @return Onboard ID system
	 *  @return Transponder ID length
	 *  @return Transponder ID
	 */
	public static CommandAnswerInfo searchTxp2(CommunicationInterface reader, byte txpIdentList) throws MssException{
		// Delegates with bReaderHasOwnField false, so the frame is always sent directly.
		return searchTxp2(reader, false, txpIdentList);
	}


	/**
	 *  Find one of the given transponders in the field and set the TXP state.
	 *  The transponder is then addressable via LEGIC commands.
	 *  @param reader interface for reader communication
	 *  @param bReaderHasOwnField flag if send as transparent cmd
	 *  @param txpIdentList bitcoded list of onboard identification systems
	 *                      - OS_TXP_ID_MIF_A
	 *                      - OS_TXP_ID_MIF_B
	 *                      - OS_TXP_ID_ICL_CLASS_1
	 *                      - OS_TXP_ID_ICL_CLASS_2
	 *                      - OS_TXP_ID_ICL_CLASS_3
	 *                      - OS_TXP_ID_HID1
	 *                      - Legic_123
	 *                      - Legic_44
	 *                      - Legic_53
	 *                      - OS_TXP_ID_HID2
	 *                      - OS_TXP_ID_INSIDE_MICROSYSTEMS_1
	 *                      - OS_TXP_ID_INSIDE_MICROSYSTEMS_2
	 *  @return Status, if one of the given transponders is found
	 *  @return Onboard ID system
	 *  @return Transponder ID length
	 *  @return Transponder ID
	 */
	public static CommandAnswerInfo searchTxp2(CommunicationInterface reader, boolean bReaderHasOwnField, byte txpIdentList) throws MssException{
		// Same one-byte payload as searchTxp; only the opcode differs (0x17 instead of 1). It
		// pairs with selectTxp2.
		byte[] command;
		byte[] cmd;
		// create command
		command= RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x17, null, new byte[] {txpIdentList}, null);
		if(bReaderHasOwnField)
		{
			// create transparent command
			cmd= RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x70, CMDList_v4.LEGIC_Transparent, StdParams_v4.GET, command);
			// send transparent command
			byte[] cmdRet = reader.sendAndReceive(cmd, reader.isBtInterface(), false);
			if(cmdRet != null)
			{
				// check transparent command return byte
				if(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet) == 0)
				{
					byte[] data=RFIDFunctions_v4.mProtocol_v4.getDataBytes(cmdRet);
					return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(data), RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(data));
				}
				else
					throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet));
			}
			else
				throw new CommunicationException();
		}
		else
			return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(reader, command);
	}


	/**
	 *  Select the transponder by its identifier to enter the TXP state.
	 *  @param reader interface for reader communication
	 *  @param txpId1 transponder ID must be the same as the last call of searchTxp
	 *  @param txpId2 transponder ID must be the same as the last call of searchTxp
	 *  @param txpId3 transponder ID must be the same as the last call of searchTxp
	 *  @param txpId4 transponder ID must be the same as the last call of searchTxp
	 *  @return none
	 */
	public static CommandAnswerInfo selectTxp(CommunicationInterface reader, byte txpId1, byte txpId2, byte txpId3, byte txpId4 ) throws MssException{
		// Delegates with bReaderHasOwnField false, so the frame is always sent directly.
		return selectTxp(reader, false, txpId1, txpId2, txpId3, txpId4);
	}


	/**
	 *  Select the transponder by its identifier to enter the TXP state.
	 *  @param reader interface for reader communication
	 *  @param bReaderHasOwnField flag if send as transparent cmd
	 *  @param txpId1 transponder ID must be the same as the last call of searchTxp
	 *  @param txpId2 transponder ID must be the same as the last call of searchTxp
	 *  @param txpId3 transponder ID must be the same as the last call of searchTxp
	 *  @param txpId4 transponder ID must be the same as the last call of searchTxp
	 *  @return none
	 */
	public static CommandAnswerInfo selectTxp(CommunicationInterface reader, boolean bReaderHasOwnField, byte txpId1, byte txpId2, byte txpId3, byte txpId4 ) throws MssException{
		byte[] command;
		byte[] cmd;
		// The four ID bytes go out in parameter order, txpId1 first. This code does not compare
		// them with any earlier search result.
		byte[] txpId = new byte[] {txpId1, txpId2, txpId3, txpId4};
		// create command
		command= RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 2, null, txpId, null);
		if(bReaderHasOwnField)
		{
			// create transparent command
			cmd= RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x70, CMDList_v4.LEGIC_Transparent, StdParams_v4.GET, command);
			// send transparent command
			byte[] cmdRet = reader.sendAndReceive(cmd, reader.isBtInterface(), false);
			if(cmdRet != null)
			{
				// check transparent command return byte
				if(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet) == 0)
				{
					byte[] data=RFIDFunctions_v4.mProtocol_v4.getDataBytes(cmdRet);
					return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(data), RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(data));
				}
				else
					throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet));
			}
			else
				throw new CommunicationException();
		}
		else
			return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(reader, command);
	}


	/**
	 *  Select the transponder by its identifier to enter the TXP state.
	 *  Same as selectTxp2(reader, false, txpId1,txpId2,txpId3,txpId4)
	 *  @param reader interface for reader communication
	 *  @param txpId1 transponder ID must be the same as the last call of searchTxp2 with TxpIdentList with Legic_* Transponders
	 *  @param txpId2 transponder ID must be the same as the last call of searchTxp2 with TxpIdentList with Legic_* Transponders
	 *  @param txpId3 transponder ID must be the same as the last call of searchTxp2 with TxpIdentList with Legic_* Transponders
	 *  @param txpId4 transponder ID must be the same as the last call of searchTxp2 with TxpIdentList with Legic_* Transponders
	 *  @return None
	 */
	public static CommandAnswerInfo selectTxp2(CommunicationInterface reader, byte txpId1, byte txpId2, byte txpId3, byte txpId4) throws MssException{
		// Delegates with bReaderHasOwnField false, so the frame is always sent directly.
		return selectTxp2(reader, false, txpId1, txpId2, txpId3, txpId4);
	}


	/**
	 *  Select the transponder by its identifier to enter the TXP state.
	 *  @param reader interface for reader communication
	 *  @param bReaderHasOwnField flag if send as transparent cmd
	 *  @param txpId1 transponder ID must be the same as the last call of searchTxp2 with TxpIdentList with Legic_* Transponders
	 *  @param txpId2 transponder ID must be the same as the last call of searchTxp2 with TxpIdentList with Legic_* Transponders
	 *  @param txpId3 transponder ID must be the same as the last call of searchTxp2 with TxpIdentList with Legic_* Transponders
	 *  @param txpId4 transponder ID must be the same as the last call of searchTxp2 with TxpIdentList with Legic_* Transponders
	 *  @return None
	 */
	public static CommandAnswerInfo selectTxp2(CommunicationInterface reader, boolean bReaderHasOwnField, byte txpId1, byte txpId2, byte txpId3, byte txpId4) throws MssException{
		byte[] command;
		byte[] cmd;
		// Same four-byte ID layout as selectTxp, sent under opcode 0x18 to pair with searchTxp2.
		byte[] txpId = new byte[] {txpId1, txpId2, txpId3, txpId4};
		// create command
		command= RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x18, null, txpId, null);
		if(bReaderHasOwnField)
		{
			// create transparent command
			cmd= RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x70, CMDList_v4.LEGIC_Transparent, StdParams_v4.GET, command);
			// send transparent command
			byte[] cmdRet = reader.sendAndReceive(cmd, reader.isBtInterface(), false);
			if(cmdRet != null)
			{
				// check transparent command return byte
				if(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet) == 0)
				{
					byte[] data=RFIDFunctions_v4.mProtocol_v4.getDataBytes(cmdRet);
					return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(data), RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(data));
				}
				else
					throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet));
			}
			else
				throw new CommunicationException();
		}
		else
			return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(reader, command);
	}


	/**
	 *  Find the transponder with a long option.
	 *  The transponder is then addressable via LEGIC commands.
	 *  @param reader interface for reader communication
	 *  @param coding absolute time code-up. Values are:
	 *                - OS_ATTD_Size 96-bit (use setAttdMode*K)
	 *                - OS_ATTD_Size 64-bit (use setAttdMode*K)
	 *                - OS_ATTD_Size 48-bit (use setAttdMode*K)
	 *                - OS_ATTD_Size 32-bit (use setAttdMode*K)
	 *                - OS_ATTD_Size 16-bit (use setAttdMode*K)
	 *  @param choice transponder selection
	 *                - OS_ATTD_Choice 0 mute
	 *                - OS_ATTD_Choice 1 all transponder
	 *                - OS_ATTD_Choice 2 all transponder
	 *  @param mask transponder ID mask
	 *  @return Status, at least one transponder found (other than for searchTxp)
	 *          If using coding = OS_ATTD_Size 16-bit, and choice 2  with multiple transponders
	 *          the return values are the actual index values of those transponders
     *  @return Onboard ID system for each transponder
	 *  @return Last state for each transponder
	 *  @return All transponder IDs are concatenated according to the marked bases, then follows out according to the encoding
	 */
	public static CommandAnswerInfo searchSegment(CommunicationInterface reader, byte coding, byte choice, byte[] mask) throws MssException{
		// Delegates with bReaderHasOwnField false. A null mask is allowed and sends a zero length.
		return searchSegment(reader, false, coding, choice, mask);
	}


	/**
	 *  Find the transponder with a long option.
	 *  The transponder is then addressable via LEGIC commands.
	 *  @param reader interface for reader communication
	 *  @param bReaderHasOwnField flag if send as transparent cmd
	 *  @param coding absolute time code-up. Values are:
	 *                - OS_ATTD_Size 96-bit (use setAttdMode*K)
	 *                - OS_ATTD_Size 64-bit (use setAttdMode*K)
	 *                - OS_ATTD_Size 48-bit (use setAttdMode*K)
	 *                - OS_ATTD_Size 32-bit (use setAttdMode*K)
	 *                - OS_ATTD_Size 16-bit (use setAttdMode*K)
	 *  @param choice transponder selection
	 *                - OS_ATTD_Choice 0 mute
	 *                - OS_ATTD_Choice 1 all transponder
	 *                - OS_ATTD_Choice 2 all transponder
	 *  @param mask transponder ID mask
	 *  @return Status, at least one transponder found (other than for searchTxp)
	 *          If using coding = OS_ATTD_Size 16-bit, and choice 2  with multiple transponders
	 *          the return values are the actual index values of those transponders
	 *  @return Onboard ID system for each transponder
	 *  @return Last state for each transponder
	 *  @return All transponder IDs are concatenated according to the marked bases, then follows out according to the encoding
	 */
	public static CommandAnswerInfo searchSegment(CommunicationInterface reader, boolean bReaderHasOwnField, byte coding, byte choice, byte[] mask) throws MssException{
		// Opcode 3. The parameters are coding, choice and mask length, and the mask itself is
		// appended as trailing data.
		byte[] command;
		byte[] cmd;
		// mask length stays 0 if no mask is given
		byte[] bSearchSegment = new byte[] {coding, choice, 0};
		// The length field is a single byte, so a 300-byte mask would be announced as 44 (300 &
		// 0xFF). Masks must therefore be at most 255 bytes for the count to match the trailing
		// data.
		if(mask!=null)
			bSearchSegment[2]=(byte) mask.length;
		// create command
		command= RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 3, null, bSearchSegment, mask);
		if(bReaderHasOwnField)
		{
			// create transparent command
			cmd= RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x70, CMDList_v4.LEGIC_Transparent, StdParams_v4.GET, command);
			// send transparent command
			byte[] cmdRet = reader.sendAndReceive(cmd, reader.isBtInterface(), false);
			if(cmdRet != null)
			{
				// check transparent command return byte
				if(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet) == 0)
				{
					byte[] data=RFIDFunctions_v4.mProtocol_v4.getDataBytes(cmdRet);
					return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(data), RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(data));
				}
				else
					throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet));
			}
			else
				throw new CommunicationException();
		}
		else
			return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(reader, command);
	}


	/**
	 *  Find the transponder with a long option.
	 *  The transponder is then addressable via LEGIC commands.
	 *  Same as searchSegment2(reader, false, TimeCode, choice, mask)
	 *  @param reader interface for reader communication
	 *  @param TimeCode absolute time code-up. Values are:
	 *                  - OS_ATTD_Size 96-bit (use setAttdMode*K)
	 *                  - OS_ATTD_Size 64-bit (use setAttdMode*K)
	 *                  - OS_ATTD_Size 48-bit (use setAttdMode*K)
	 *                  - OS_ATTD_Size 32-bit (use setAttdMode*K)
	 *                  - OS_ATTD_Size 16-bit (use setAttdMode*K)
	 *  @param choice   transponder selection
	 *                  - OS_ATTD_Choice 0 mute
	 *                  - OS_ATTD_Choice 1 all transponder
	 *                  - OS_ATTD_Choice 2 all transponder
	 *  @param mask   transponder ID mask
	 *  @return  Status, at least one transponder found (other than for searchTxp)
	 *           If using coding = OS_ATTD_Size 16-bit, and choice 2  with multiple transponders
	 *           the return values are the actual index values of those transponders
	 *  @return Onboard ID system for each transponder
	 *  @return ID length for the respective transponders
	 *  @return ID for the respective transponders
	 */
	public static CommandAnswerInfo searchSegment2(CommunicationInterface reader, byte TimeCode, byte choice, byte[] mask) throws MssException{
		// Delegates with bReaderHasOwnField false. A null mask is allowed and sends a zero length.
		return searchSegment2(reader, false, TimeCode, choice, mask);
	}


	/**
	 *  Find the transponder with a long option.
	 *  The transponder is then addressable via LEGIC commands.
	 *  @param reader interface for reader communication
	 *  @param bReaderHasOwnField flag if send as transparent cmd
	 *  @param TimeCode absolute time code-up. Values are:
	 *                  - OS_ATTD_Size 96-bit (use setAttdMode*K)
	 *                  - OS_ATTD_Size 64-bit (use setAttdMode*K)
	 *                  - OS_ATTD_Size 48-bit (use setAttdMode*K)
	 *                  - OS_ATTD_Size 32-bit (use setAttdMode*K)
	 *                  - OS_ATTD_Size 16-bit (use setAttdMode*K)
	 *  @param choice transponder selection
	 *                - OS_ATTD_Choice 0 mute
	 *                - OS_ATTD_Choice 1 all transponder
	 *                - OS_ATTD_Choice 2 all transponder
	 *  @param mask transponder ID mask
	 *  @return Status, at least one transponder found (other than for searchTxp)
	 *          If using coding = OS_ATTD_Size 16-bit, and choice 2  with multiple transponders
	 *          the return values are the actual index values of those transponders
	 *  @return Onboard ID system for each transponder
	 *  @return ID length for the respective transponders
	 *  @return ID for the respective transponders
	 */
	public static CommandAnswerInfo searchSegment2(CommunicationInterface reader, boolean bReaderHasOwnField, byte TimeCode, byte choice, byte[] mask) throws MssException{
		// Same layout as searchSegment, sent under opcode 0x19 instead of 3.
		byte[] command;
		byte[] cmd;
		// mask length stays 0 if no mask is given
		byte[] bSearchSegment2 = new byte[] {TimeCode, choice, 0};
		// The same one-byte length limit applies: masks longer than 255 bytes wrap in the count.
		if(mask!=null)
			bSearchSegment2[2]=(byte) mask.length;

		// create command
		command= RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x19, null, bSearchSegment2, mask);
		if(bReaderHasOwnField)
		{
			// create transparent command
			cmd= RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x70, CMDList_v4.LEGIC_Transparent, StdParams_v4.GET, command);
			//  send transparent command
			byte[] cmdRet = reader.sendAndReceive(cmd, reader.isBtInterface(), false);
			if(cmdRet != null)
			{
				// check transparent command return byte
				if(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet) == 0)
				{
					byte[] data=RFIDFunctions_v4.mProtocol_v4.getDataBytes(cmdRet);
					return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(data), RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(data));
				}
				else
					throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet));
			}
			else
				throw new CommunicationException();
		}
		else
			return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(reader, command);
	}


	/**
	 * Select a key to use with user functions.
	 * @param reader interface for reader communication
	 * @param keyIndex key index (in the default config: 0-11)
	 * @return none
	 */
	public static CommandAnswerInfo selectUserKey(CommunicationInterface reader, byte keyIndex) throws MssException{
		// Delegates with bReaderHasOwnField false.
		return selectUserKey(reader, false, keyIndex);
	}


	/**
	 * Select a key to use with user functions.
	 * @param reader interface for reader communication
	 * @param bReaderHasOwnField flag if send as transparent cmd
	 * @param keyIndex key index (in the default config: 0-11)
	 * @return none
	 */
	public static CommandAnswerInfo selectUserKey(CommunicationInterface reader, boolean bReaderHasOwnField, byte keyIndex) throws MssException{
		// Opcode 0x1C, with the key index as the only parameter. The index is not range-checked
		// here.
		byte[] command;
		byte[] cmd;
		// create command
		command= RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x1C, null, new byte[] {keyIndex}, null);
		if(bReaderHasOwnField)
		{
			// create transparent command
			cmd= RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x70, CMDList_v4.LEGIC_Transparent, StdParams_v4.GET, command);
			// send transparent command
			byte[] cmdRet = reader.sendAndReceive(cmd, reader.isBtInterface(), false);
			if(cmdRet != null)
			{
				// check transparent command return byte
				if(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet) == 0)
				{
					byte[] data=RFIDFunctions_v4.mProtocol_v4.getDataBytes(cmdRet);
					return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(data), RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(data));
				}
				else
					throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet));
			}
			else
				throw new CommunicationException();
		}
		else
			return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(reader, command);
	}


	/**
	 * Switch the transponder application file system.
	 * See "LEGIC Transponder Operating System User Manual" in chapter "Basic Functions"
	 * for a description of available file systems and access rights.
	 * @param reader interface for reader communication
	 * @param newFS absolute number of file system (in the default config: 1-2)
	 * @return none
	 */
	public static CommandAnswerInfo switchFs(CommunicationInterface reader, byte newFS) throws MssException{
		// Delegates with bReaderHasOwnField false.
		return switchFs(reader, false, newFS);
	}


	/**
	 * Switch the transponder application file system.
	 * See "LEGIC Transponder Operating System User Manual" in chapter "Basic Functions"
	 * for a description of available file systems and access rights.
	 * @param reader interface for reader communication
	 * @param bReaderHasOwnField flag if send as transparent cmd
	 * @param newFS absolute number of file system (in the default config: 1-2)
	 * @return none
	 */
	public static CommandAnswerInfo switchFs(CommunicationInterface reader, boolean bReaderHasOwnField, byte newFS) throws MssException{
		// Opcode 0x22, with the file system number as the single parameter byte. It is not
		// range-checked here.
		byte[] command;
		byte[] cmd;
		// create command
		command= RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x22, null, new byte[] {newFS}, null);
		if(bReaderHasOwnField)
		{
			// create transparent command
			cmd= RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x70, CMDList_v4.LEGIC_Transparent, StdParams_v4.GET, command);
			// send transparent command
			byte[] cmdRet = reader.sendAndReceive(cmd, reader.isBtInterface(), false);
			if(cmdRet != null)
			{
				// check transparent command return byte
				if(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet) == 0)
				{
					byte[] data=RFIDFunctions_v4.mProtocol_v4.getDataBytes(cmdRet);
					return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(data), RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(data));
				}
				else
					throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet));
			}
			else
				throw new CommunicationException();
		}
		else
			return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(reader, command);
	}


	/**
	 * Read from the transponder.
	 * Do not use this function with Addressed IdBox objects!
	 * @param reader interface for reader communication
	 * @param address absolute address (in the default configfile: 0-62, up to 4094 in non-fast-memory mode)
	 * @param length absolute length (in the default configfile: 0-63, up to 255)
	 * @return read data
	 */
	public static CommandAnswerInfo read(CommunicationInterface reader, int address, byte length) throws MssException{
		// Delegates with bReaderHasOwnField false. The same 16-bit address limit applies.
		return read(reader, false, address, length);
	}


	/**
	 * Read from the transponder.
	 * Do not use this function with Addressed IdBox objects!
	 * @param reader interface for reader communication
	 * @param bReaderHasOwnField flag if send as transparent cmd
	 * @param address absolute address (in the default configfile: 0-62, up to 4094 in non-fast-memory mode)
	 * @param length absolute length (in the default configfile: 0-63, up to 255)
	 * @return read data
	 */
	public static CommandAnswerInfo read(CommunicationInterface reader, boolean bReaderHasOwnField, int address, byte length) throws MssException{
		// The parameters are address high byte, address low byte and length. The address keeps
		// only its low 16 bits, as in write. length is a signed Java byte sent as its raw bit
		// pattern, so a length of 255 must be passed as (byte) 0xFF, which is -1.
		byte[] command;
		byte[] cmd;
		// create command
		command= RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 5, null, new byte[] {(byte) (address>>8), (byte) address, length}, null);
		if(bReaderHasOwnField)
		{
			// create transparent command
			cmd= RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x70, CMDList_v4.LEGIC_Transparent, StdParams_v4.GET, command);
			// send transparent command
			byte[] cmdRet = reader.sendAndReceive(cmd, reader.isBtInterface(), false);
			if(cmdRet != null)
			{
				// check transparent command return byte
				if(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet) == 0)
				{
					byte[] data=RFIDFunctions_v4.mProtocol_v4.getDataBytes(cmdRet);
					return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(data), RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(data));
				}
				else
					throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet));
			}
			else
				throw new CommunicationException();
		}
		else
			return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(reader, command);
	}


	/**
	 * Write to the transponder.
	 * Do not use this function with IdBox objects!
	 * @param reader interface for reader communication
	 * @param address absolute address (in the default configfile: 0-62, up to 4094 in non-fast-memory mode)
	 * @param data byte[] with length up to 255. Writing exactly one block is faster.
	 * @return none
	 */
	public static CommandAnswerInfo write(CommunicationInterface reader, int address, byte[] data) throws MssException{
		// Delegates with bReaderHasOwnField false. data must be non-null.
		return write(reader, false, address, data);
	}


	/**
	 * Write to the transponder.
	 * Do not use this function with IdBox objects!
	 * @param reader interface for reader communication
	 * @param bReaderHasOwnField flag if send as transparent cmd
	 * @param address absolute address (in the default configfile: 0-62, up to 4094 in non-fast-memory mode)
	 * @param data byte[] with length up to 255. Writing exactly one block is faster.
	 * @return none
	 */
	public static CommandAnswerInfo write(CommunicationInterface reader, boolean bReaderHasOwnField, int address, byte[] data) throws MssException{
		byte[] command;
		byte[] cmd;
		byte[] bData=null;
		//init byte part
		bData = new byte[3];
		// Only the low 16 bits of address are sent, high byte first: 4094 (0x0FFE) goes out as
		// 0x0F 0xFE, while 65536 would become 0x00 0x00.
		bData[0]=(byte) (address>>8);
		bData[1]=(byte) address;
		// data.length is narrowed to one byte: 255 is sent as 0xFF, but 256 would be announced as
		// 0 while all 256 bytes still follow as data. data must be non-null, otherwise
		// NullPointerException is thrown here before anything is sent.
		bData[2]=(byte)data.length;
		// create command
		command= RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x4, null, bData, data);
		if(bReaderHasOwnField)
		{
			// create transparent command
			cmd= RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x70, CMDList_v4.LEGIC_Transparent, StdParams_v4.GET, command);
			// send transparent command
			byte[] cmdRet = reader.sendAndReceive(cmd, reader.isBtInterface(), false);
			if(cmdRet != null)
			{
				// check transparent command return byte
				if(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet) == 0)
				{
					// Named data2 because Java does not allow a local variable to reuse the name
					// of the parameter data in the same method body.
					byte[] data2=RFIDFunctions_v4.mProtocol_v4.getDataBytes(cmdRet);
					return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(data2), RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(data2));
				}
				else
					throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet));
			}
			else
				throw new CommunicationException();
		}
		else
			return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(reader, command);
	}


	/**
	 * Calculate a CRC over the fast RAM.
	 * Segment CRCs are not stored in the MIM OS40 directly but will be delivered to the host
	 * for storage. This calculation must be repeated after a write on the transponder.
	 * @param reader interface for reader communication
	 * @param crcType Type of CRC, CRC over segment, leader or chain
	 * @param startAddress Start address for CRC calculation
	 * @param endAddress End address for CRC calculation
	 * @param keyIndex key index (in the default config: 0-11) in case of OS_CRC_Type_AuthLeader
	 * @return Calculated (high word, low word). The complement has to be returned in the following
        order for calculation of data CRCs:
        1. write low word at endAddress-1
        2. write hight word at endAddress
	 */
	public static CommandAnswerInfo makeCrc(CommunicationInterface reader, byte crcType, int startAddress, int endAddress, byte keyIndex) throws MssException{
		// Delegates with bReaderHasOwnField false.
		return makeCrc(reader, false, crcType, startAddress, endAddress, keyIndex);
	}


	/**
	 * Calculate a CRC over the fast RAM.
	 * Segment CRCs are not stored in the MIM OS40 directly but will be delivered to the host
	 * for storage. This calculation must be repeated after a write on the transponder.
	 * @param reader interface for reader communication
	 * @param bReaderHasOwnField flag if send as transparent cmd
	 * @param crcType Type of CRC, CRC over segment, leader or chain
	 * @param startAddress Start address for CRC calculation
	 * @param endAddress End address for CRC calculation
	 * @param keyIndex key index (in the default config: 0-11) in case of OS_CRC_Type_AuthLeader
	 * @return Calculated (high word, low word). The complement has to be returned in the following
	   order for calculation of data CRCs:
	   1. write low word at endAddress-1
	   2. write hight word at endAddress
	 */
	public static CommandAnswerInfo makeCrc(CommunicationInterface reader, boolean bReaderHasOwnField, byte crcType, int startAddress, int endAddress, byte keyIndex) throws MssException{
		// There are six parameter bytes: crcType, start address high and low, end address high and
		// low, then keyIndex. keyIndex is always included whatever crcType is, and both addresses
		// keep only their low 16 bits.
		byte[] command;
		byte[] cmd;
		// create command
		command= RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x6, null, new byte[] {crcType, (byte)(startAddress>>8), (byte) startAddress, (byte) (endAddress>>8), (byte) endAddress, keyIndex}, null);
		if(bReaderHasOwnField)
		{
			// create transparent command
			cmd= RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x70, CMDList_v4.LEGIC_Transparent, StdParams_v4.GET, command);
			// send transparent command
			byte[] cmdRet = reader.sendAndReceive(cmd, reader.isBtInterface(), false);
			if(cmdRet != null)
			{
				// check transparent command return byte
				if(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet) == 0)
				{
					byte[] data=RFIDFunctions_v4.mProtocol_v4.getDataBytes(cmdRet);
					return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(data), RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(data));
				}
				else
					throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet));
			}
			else
				throw new CommunicationException();
		}
		else
			return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(reader, command);
	}


	/**
	 * Same as makeCRC with the following differences:
	 * A CRC of a CRC over the content of an address range is generated.
	 * @param reader interface for reader communication
	 * @param crcType Type of CRC, CRC over segment, leader or chain
	 * @param startAddress Start address for CRC calculation
	 * @param endAddress End address for CRC calculation
	 * @param keyIndex key index (in the default config: 0-11) in case of OS_CRC_Type_AuthLeader
	 * @return  Calculated (high word, low word). The complement has to be returned in the following
                order for calculation of data CRCs:
                1. write low word at endAddress-1
                2. write hight word at endAddress
	 */
	public static CommandAnswerInfo checkCrc(CommunicationInterface reader, byte crcType, int startAddress, int endAddress, byte keyIndex) throws MssException{
		// Delegates with bReaderHasOwnField false.
		return checkCrc(reader, false, crcType, startAddress, endAddress, keyIndex);
	}


	/**
	 * Same as makeCRC with the following differences:
	 * A CRC of a CRC over the content of an address range is generated.
	 * @param reader interface for reader communication
	 * @param bReaderHasOwnField flag if send as transparent cmd
	 * @param crcType Type of CRC, CRC over segment, leader or chain
	 * @param startAddress Start address for CRC calculation
	 * @param endAddress End address for CRC calculation
	 * @param keyIndex key index (in the default config: 0-11) in case of OS_CRC_Type_AuthLeader
	 * @return  Calculated (high word, low word). The complement has to be returned in the following
        order for calculation of data CRCs:
        1. write low word at endAddress-1
        2. write hight word at endAddress
	 */
	public static CommandAnswerInfo checkCrc(CommunicationInterface reader, boolean bReaderHasOwnField, byte crcType, int startAddress, int endAddress, byte keyIndex) throws MssException{
		// The parameter layout is identical to makeCrc; only the opcode differs (7 instead of 6).
		byte[] command;
		byte[] cmd;
		// create command
		command= RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x7, null, new byte[] {crcType, (byte)(startAddress>>8), (byte) startAddress, (byte) (endAddress>>8), (byte) endAddress, keyIndex}, null);
		if(bReaderHasOwnField)
		{
			// create transparent command
			cmd= RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x70, CMDList_v4.LEGIC_Transparent, StdParams_v4.GET, command);
			// send transparent command
			byte[] cmdRet = reader.sendAndReceive(cmd, reader.isBtInterface(), false);
			if(cmdRet != null)
			{
				// check transparent command return byte
				if(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet) == 0)
				{
					byte[] data=RFIDFunctions_v4.mProtocol_v4.getDataBytes(cmdRet);
					return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(data), RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(data));
				}
				else
					throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet));
			}
			else
				throw new CommunicationException();
		}
		else
			return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(reader, command);
	}


	/**
	 * Read the device commit flag.
	 * Same as readDcf(reader, false)
	 * @param reader interface for reader communication
	 * @return device commit flag
	 */
	public static CommandAnswerInfo readDcf(CommunicationInterface reader) throws MssException{
		// Delegates with bReaderHasOwnField false.
		return readDcf(reader, false);
	}


	/**
	 * Read the device commit flag.
	 * @param reader interface for reader communication
	 * @param bReaderHasOwnField flag if send as transparent cmd
	 * @return device commit flag
	 */
	public static CommandAnswerInfo readDcf(CommunicationInterface reader, boolean bReaderHasOwnField) throws MssException{
		// Opcode 30 is written in decimal (0x1E). No parameter or data bytes are sent.
		byte[] command;
		byte[] cmd;
		// create command
		command= RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 30, null, null, null);
		if(bReaderHasOwnField)
		{
			// create transparent command
			cmd= RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x70, CMDList_v4.LEGIC_Transparent, StdParams_v4.GET, command);
			// send transparent command
			byte[] cmdRet = reader.sendAndReceive(cmd, reader.isBtInterface(), false);
			if(cmdRet != null)
			{
				// check transparent command return byte
				if(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet) == 0)
				{
					byte[] data=RFIDFunctions_v4.mProtocol_v4.getDataBytes(cmdRet);
					return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(data), RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(data));
				}
				else
					throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet));
			}
			else
				throw new CommunicationException();
		}
		else
			return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(reader, command);
	}


	/**
	 * Write the device commit flag.
	 * @param reader interface for reader communication
	 * @param newDCF new byte of device commit flag
	 * @return none
	 */
	public static CommandAnswerInfo writeDcf(CommunicationInterface reader, int newDCF) throws MssException{
		// Delegates with bReaderHasOwnField false. Only the low 16 bits of newDCF are used.
		return writeDcf(reader, false, newDCF);
	}


	/**
	 * Write the device commit flag.
	 * @param reader interface for reader communication
	 * @param bReaderHasOwnField flag if send as transparent cmd
	 * @param newDCF new byte of device commit flag
	 * @return none
	 */
	public static CommandAnswerInfo writeDcf(CommunicationInterface reader, boolean bReaderHasOwnField, int newDCF) throws MssException{
		// Opcode 31 is written in decimal (0x1F). newDCF is an int, but only its low 16 bits are
		// sent, high byte first: 0x1234 goes out as 0x12 0x34, and 0x12345 as 0x23 0x45.
		byte[] command;
		byte[] cmd;
		// create command
		command= RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 31, null, new byte[] {(byte)(newDCF>>8), (byte) newDCF}, null);
		if(bReaderHasOwnField)
		{
			// create transparent command
			cmd= RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x70, CMDList_v4.LEGIC_Transparent, StdParams_v4.GET, command);
			// send transparent command
			byte[] cmdRet = reader.sendAndReceive(cmd, reader.isBtInterface(), false);
			if(cmdRet != null)
			{
				// check transparent command return byte
				if(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet) == 0)
				{
					byte[] data=RFIDFunctions_v4.mProtocol_v4.getDataBytes(cmdRet);
					return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(data), RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(data));
				}
				else
					throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet));
			}
			else
				throw new CommunicationException();
		}
		else
			return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(reader, command);
	}


	/**
	 * Set special Idle-Data-Bytes.
	 * Same as setIDB(reader, false, usedByteMask, data)
	 * @param reader interface for reader communication
	 * @param usedByteMask definition of the bytes to each to paste
	 * @param data data to paste
     * @return none
	 */
	public static CommandAnswerInfo setIDB(CommunicationInterface reader, byte usedByteMask, byte[] data) throws MssException{
		// Delegates with bReaderHasOwnField false. data must be non-null.
		return setIDB(reader, false, usedByteMask, data);
	}


	/**
	 * Set special Idle-Data-Bytes.
	 * @param reader interface for reader communication
	 * @param bReaderHasOwnField flag if send as transparent cmd
	 * @param usedByteMask definition of the bytes to each to paste
	 * @param data data to paste
	 * @return none
	 */
	public static CommandAnswerInfo setIDB(CommunicationInterface reader, boolean bReaderHasOwnField, byte usedByteMask, byte[] data) throws MssException{
		// The parameters are the used-byte mask and the data length, followed by the data. data
		// must be non-null, and lengths above 255 wrap in the one-byte length field.
		byte[] command;
		byte[] cmd;
		// create command
		command= RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x09, null, new byte[] {usedByteMask, (byte)data.length}, data);
		if(bReaderHasOwnField)
		{
			// create transparent command
			cmd= RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x70, CMDList_v4.LEGIC_Transparent, StdParams_v4.GET, command);
			// send transparent command
			byte[] cmdRet = reader.sendAndReceive(cmd, reader.isBtInterface(), false);
			if(cmdRet != null)
			{
				// check transparent command return byte
				if(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet) == 0)
				{
					// Named data2 because the parameter data already uses that name in this
					// method.
					byte[] data2=RFIDFunctions_v4.mProtocol_v4.getDataBytes(cmdRet);
					return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(data2), RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(data2));
				}
				else
					throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet));
			}
			else
				throw new CommunicationException();
		}
		else
			return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(reader, command);
	}


	/**
	 * Read the current Idle-Data-Bytes.
	 * @param reader interface for reader communication
	 * @param byteMask byte mask
	 * @return Idle data bytes
	 */
	public static CommandAnswerInfo getIDB(CommunicationInterface reader, byte byteMask) throws MssException{
		// Delegates with bReaderHasOwnField false.
		return getIDB(reader, false, byteMask);
	}


	/**
	 * Read the current Idle-Data-Bytes.
	 * @param reader interface for reader communication
	 * @param bReaderHasOwnField flag if send as transparent cmd
	 * @param byteMask byte mask
	 * @return Idle data bytes
	 */
	public static CommandAnswerInfo getIDB(CommunicationInterface reader, boolean bReaderHasOwnField, byte byteMask) throws MssException{
		// Opcode 0xA, with only the mask byte as a parameter.
		byte[] command;
		byte[] cmd;
		// create command
		command= RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0xA, null, new byte[] { byteMask}, null);
		if(bReaderHasOwnField)
		{
			// create transparent command
			cmd= RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x70, CMDList_v4.LEGIC_Transparent, StdParams_v4.GET, command);
			// send transparent command
			byte[] cmdRet = reader.sendAndReceive(cmd, reader.isBtInterface(), false);
			if(cmdRet != null)
			{
				// check transparent command return byte
				if(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet) == 0)
				{
					byte[] data=RFIDFunctions_v4.mProtocol_v4.getDataBytes(cmdRet);
					return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(data), RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(data));
				}
				else
					throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet));
			}
			else
				throw new CommunicationException();
		}
		else
			return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(reader, command);
	}


	/**
	 * Set an output port.
	 * @param reader interface for reader communication
	 * @param outputPortNumber number of output port (OS40-specific)
	 * @param PortLevel port level
     * @return none
	 */
	public static CommandAnswerInfo setPort(CommunicationInterface reader, byte outputPortNumber, byte PortLevel) throws MssException{
		// Delegates with bReaderHasOwnField false.
		return setPort(reader, false, outputPortNumber, PortLevel);
	}


	/**
	 * Set an output port.
	 * @param reader interface for reader communication
	 * @param bReaderHasOwnField flag if send as transparent cmd
	 * @param outputPortNumber number of output port (OS40-specific)
	 * @param PortLevel port level
	 * @return none
	 */
	public static CommandAnswerInfo setPort(CommunicationInterface reader, boolean bReaderHasOwnField, byte outputPortNumber, byte PortLevel) throws MssException{
		// Opcode 0xB, with two parameter bytes: port number, then level.
		byte[] command;
		byte[] cmd;
		// create command
		command= RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0xB, null, new byte[] {outputPortNumber, PortLevel}, null);
		if(bReaderHasOwnField)
		{
			// create transparent command
			cmd= RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x70, CMDList_v4.LEGIC_Transparent, StdParams_v4.GET, command);
			// send transparent command
			byte[] cmdRet = reader.sendAndReceive(cmd, reader.isBtInterface(), false);
			if(cmdRet != null)
			{
				// check transparent command return byte
				if(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet) == 0)
				{
					byte[] data=RFIDFunctions_v4.mProtocol_v4.getDataBytes(cmdRet);
					return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(data), RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(data));
				}
				else
					throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet));
			}
			else
				throw new CommunicationException();
		}
		else
			return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(reader, command);
	}


	/**
	 * Read an input port.
	 * @param reader interface for reader communication
	 * @return Port level of one or multiple ports
	 */
	public static CommandAnswerInfo getPort(CommunicationInterface reader) throws MssException{
		// Delegates with bReaderHasOwnField false.
		return getPort(reader, false);
	}


	/**
	 * Read an input port.
	 * @param reader interface for reader communication
	 * @param bReaderHasOwnField flag if send as transparent cmd
	 * @return Port level of one or multiple ports
	 */
	public static CommandAnswerInfo getPort(CommunicationInterface reader, boolean bReaderHasOwnField) throws MssException{
		// Opcode 0xC, with no parameters or data.
		byte[] command;
		byte[] cmd;
		// create command
		command= RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0xC, null, null, null);
		if(bReaderHasOwnField)
		{
			// create transparent command
			cmd= RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x70, CMDList_v4.LEGIC_Transparent, StdParams_v4.GET, command);
			// send transparent command
			byte[] cmdRet = reader.sendAndReceive(cmd, reader.isBtInterface(), false);
			if(cmdRet != null)
			{
				// check transparent command return byte
				if(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet) == 0)
				{
					byte[] data=RFIDFunctions_v4.mProtocol_v4.getDataBytes(cmdRet);
					return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(data), RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(data));
				}
				else
					throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet));
			}
			else
				throw new CommunicationException();
		}
		else
			return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(reader, command);
	}


	/**
	 * Set active mode time.
	 * Same as setBuzzer(reader, false, activeModeTime, inactiveModeTime)
	 * @param reader interface for reader communication
	 * @param activeModeTime time in mode active. Possible incoming values for handled as OS_ActiveModeTime_xxx
	 * @param inactiveModeTime time in mode inactive
     * @return none
	 **/
	public static CommandAnswerInfo setBuzzer(CommunicationInterface reader, int activeModeTime, int inactiveModeTime) throws MssException{
		// Delegates with bReaderHasOwnField false. Both times are cut to 16 bits.
		return setBuzzer(reader, false, activeModeTime, inactiveModeTime);
	}


	/**
	 * Set active mode time.
	 * @param reader interface for reader communication
	 * @param bReaderHasOwnField flag if send as transparent cmd
	 * @param activeModeTime time in mode active. Possible incoming values for handled as OS_ActiveModeTime_xxx
	 * @param inactiveModeTime time in mode inactive
	 * @return none
	 **/
	public static CommandAnswerInfo setBuzzer(CommunicationInterface reader, boolean bReaderHasOwnField, int activeModeTime, int inactiveModeTime) throws MssException{
		// Both times are cut to 16 bits, high byte first, with the active time before the inactive
		// time. Example: 500 (0x01F4) and 1000 (0x03E8) give 0x01 0xF4 0x03 0xE8.
		byte[] command;
		byte[] cmd;
		// create command
		command= RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0xD, null, new byte[] {(byte)(activeModeTime>>8), (byte) activeModeTime, (byte)(inactiveModeTime>>8), (byte) inactiveModeTime}, null);
		if(bReaderHasOwnField)
		{
			// create transparent command
			cmd= RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x70, CMDList_v4.LEGIC_Transparent, StdParams_v4.GET, command);
			// send transparent command
			byte[] cmdRet = reader.sendAndReceive(cmd, reader.isBtInterface(), false);
			if(cmdRet != null)
			{
				// check transparent command return byte
				if(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet) == 0)
				{
					byte[] data=RFIDFunctions_v4.mProtocol_v4.getDataBytes(cmdRet);
					return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(data), RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(data));
				}
				else
					throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet));
			}
			else
				throw new CommunicationException();
		}
		else
			return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(reader, command);
	}


	/**
	 * Change or read the keys for amplflag or CRC calculation.
	 * OS_UserKeys command fails if KeyAdr is protected (see application user manual).
	 * The keys are described as bit strings, most significant byte at the lowest address. Due to the
     * physical structure, a byte mirror is necessary for reading and writing.
	 * Same as setUserKey(reader, false, keyIndex, keyOffset, keyLength, newKey)
	 * @param reader interface for reader communication
	 * @param keyIndex absolute address of key
	 * @param keyOffset changing key offset (key bit counter begins with 0)
	 * @param keyLength key length (in the default configfile: 1-3, 24-bit only)
	 * @param newKey   new key
	 * @return Old key
	 */
	public static CommandAnswerInfo setUserKey(CommunicationInterface reader, byte keyIndex, byte keyOffset, byte keyLength, byte[] newKey) throws MssException{
		// Delegates with bReaderHasOwnField false.
		return setUserKey(reader, false, keyIndex, keyOffset, keyLength, newKey);
	}


	/**
	 * Change or read the keys for amplflag or CRC calculation.
	 * OS_UserKeys command fails if KeyAdr is protected (see application user manual).
	 * The keys are described as bit strings, most significant byte at the lowest address. Due to the
     * physical structure, a byte mirror is necessary for reading and writing.
	 * @param reader interface for reader communication
	 * @param bReaderHasOwnField flag if send as transparent cmd
	 * @param keyIndex absolute address of key
	 * @param keyOffset changing key offset (key bit counter begins with 0)
	 * @param keyLength key length (in the default configfile: 1-3, 24-bit only)
	 * @param newKey   new key
	 * @return Old key
	 */
	public static CommandAnswerInfo setUserKey(CommunicationInterface reader, boolean bReaderHasOwnField, byte keyIndex, byte keyOffset, byte keyLength, byte[] newKey) throws MssException{
		// The parameters are key index, key offset and key length, with newKey appended as data.
		// keyLength is passed through as given and is not derived from newKey.length, so the
		// caller must keep the two consistent.
		byte[] command;
		byte[] cmd;
		// create command
		command= RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x1A, null, new byte[] {keyIndex, keyOffset, keyLength}, newKey);
		if(bReaderHasOwnField)
		{
			// create transparent command
			cmd= RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x70, CMDList_v4.LEGIC_Transparent, StdParams_v4.GET, command);
			// send transparent command
			byte[] cmdRet = reader.sendAndReceive(cmd, reader.isBtInterface(), false);
			if(cmdRet != null)
			{
				// check transparent command return byte
				if(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet) == 0)
				{
					byte[] data=RFIDFunctions_v4.mProtocol_v4.getDataBytes(cmdRet);
					return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(data), RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(data));
				}
				else
					throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet));
			}
			else
				throw new CommunicationException();
		}
		else
			return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(reader, command);
	}


	/**
	 * Read the key for amplflag or CRC calculation.
	 * Same as getUserKey(reader, false, keyIndex)
	 * @param reader interface for reader communication
	 * @param keyIndex absolute address of key
	 * @return Transponder key
	 */
	public static CommandAnswerInfo getUserKey(CommunicationInterface reader, byte keyIndex) throws MssException{
		// Delegates with bReaderHasOwnField false.
		return getUserKey(reader, false, keyIndex);
	}


	/**
	 * Read the key for amplflag or CRC calculation.
	 * @param reader interface for reader communication
	 * @param bReaderHasOwnField flag if send as transparent cmd
	 * @param keyIndex absolute address of key
	 * @return Transponder key
	 */
	public static CommandAnswerInfo getUserKey(CommunicationInterface reader, boolean bReaderHasOwnField, byte keyIndex) throws MssException{
		// Opcode 0x1B, with just the key index.
		byte[] command;
		byte[] cmd;
		// create command
		command= RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x1B, null, new byte[] {keyIndex}, null);
		if(bReaderHasOwnField)
		{
			// create transparent command
			cmd= RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x70, CMDList_v4.LEGIC_Transparent, StdParams_v4.GET, command);
			// send transparent command
			byte[] cmdRet = reader.sendAndReceive(cmd, reader.isBtInterface(), false);
			if(cmdRet != null)
			{
				// check transparent command return byte
				if(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet) == 0)
				{
					byte[] data=RFIDFunctions_v4.mProtocol_v4.getDataBytes(cmdRet);
					return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(data), RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(data));
				}
				else
					throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet));
			}
			else
				throw new CommunicationException();
		}
		else
			return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(reader, command);
	}


	/**
	 * Send a given NDEF record to a legic OS10 phone.
	 * An NDEF record has to be wrapped like this: OxAA Length [ndefRecord]
	 * Same as sendNdefMessage(reader, false, readTimeout, ndefRecord)
	 * @param reader interface for reader communication
	 * @param readTimeout read timeout
	 * @param ndefRecord ndef record
	 * @return Actual used read timeout
	 */
	public static CommandAnswerInfo sendNdefMessage(CommunicationInterface reader, long readTimeout, byte[] ndefRecord) throws MssException{
		// Delegates with bReaderHasOwnField false. Only the low 32 bits of readTimeout are used.
		return sendNdefMessage(reader, false, readTimeout, ndefRecord);
	}


	/**
	 * Send a given NDEF record to a legic OS10 phone.
	 * An NDEF record has to be wrapped like this: OxAA Length [ndefRecord]
	 * @param reader interface for reader communication
	 * @param bReaderHasOwnField flag if send as transparent cmd
	 * @param readTimeout Read timeout
	 * @param ndefRecord ndef record
	 * @return Actual used read timeout
	 */
	public static CommandAnswerInfo sendNdefMessage(CommunicationInterface reader, boolean bReaderHasOwnField, long readTimeout, byte[] ndefRecord) throws MssException{
		// readTimeout is a long, but only its low 32 bits go out, most significant byte first:
		// 5000 (0x1388) is sent as 0x00 0x00 0x13 0x88. The record follows as data with no length
		// byte added here, so any wrapping the record needs must already be inside ndefRecord.
		byte[] command;
		byte[] cmd;
		// create command
		command= RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x32, null, new byte[] {(byte)(readTimeout>>24), (byte) (readTimeout>>16), (byte) (readTimeout>>8), (byte) readTimeout}, ndefRecord);
		if(bReaderHasOwnField)
		{
			// create transparent command
			cmd= RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x70, CMDList_v4.LEGIC_Transparent, StdParams_v4.GET, command);
			// send transparent command
			byte[] cmdRet = reader.sendAndReceive(cmd, reader.isBtInterface(), false);
			if(cmdRet != null)
			{
				// check transparent command return byte
				if(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet) == 0)
				{
					byte[] data=RFIDFunctions_v4.mProtocol_v4.getDataBytes(cmdRet);
					return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(data), RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(data));
				}
				else
					throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet));
			}
			else
				throw new CommunicationException();
		}
		else
			return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(reader, command);
	}



	/**
	 * Get a message NDEF record from a legic phone.
	 * An NDEF record has to be wrapped like this: OxAA Length [ndefRecord]
	 * @param reader interface for reader communication
	 * @return ndef record
	 */
	public static CommandAnswerInfo pollNdefMessage(CommunicationInterface reader) throws MssException{
		// Delegates with bReaderHasOwnField false.
		return pollNdefMessage(reader, false);
	}


	/**
	 * Get a message NDEF record from a legic phone.
	 * An NDEF record has to be wrapped like this: OxAA Length [ndefRecord]
	 * @param reader interface for reader communication
	 * @param bReaderHasOwnField flag if send as transparent cmd
	 * @return ndef record
	 */
	public static CommandAnswerInfo pollNdefMessage(CommunicationInterface reader, boolean bReaderHasOwnField) throws MssException{
		// Opcode 0x33, with no parameters or data.
		byte[] command;
		byte[] cmd;
		// create command
		command= RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x33, null, null, null);
		if(bReaderHasOwnField)
		{
			// create transparent command
			cmd= RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x70, CMDList_v4.LEGIC_Transparent, StdParams_v4.GET, command);
			// send transparent command
			byte[] cmdRet = reader.sendAndReceive(cmd, reader.isBtInterface(), false);
			if(cmdRet != null)
			{
				// check transparent command return byte
				if(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet) == 0)
				{
					byte[] data=RFIDFunctions_v4.mProtocol_v4.getDataBytes(cmdRet);
					return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(data), RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(data));
				}
				else
					throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet));
			}
			else
				throw new CommunicationException();
		}
		else
			return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(reader, command);
	}


	/**
	 * Process authentication-data for keys A,B,C,D with Mifare Classic card.
	 * Same as auth_A(reader, false)
	 * @param reader interface for reader communication
	 * @return none
	 **/
	public static CommandAnswerInfo auth_A(CommunicationInterface reader) throws MssException{
		// Delegates with bReaderHasOwnField false.
		return auth_A(reader, false);
	}


	/**
	 * Process authentication-data for keys A,B,C,D with Mifare Classic card.
	 * @param reader interface for reader communication
	 * @param bReaderHasOwnField flag if send as transparent cmd
	 * @return none
	 **/
	public static CommandAnswerInfo auth_A(CommunicationInterface reader, boolean bReaderHasOwnField) throws MssException{
		// Opcode 0xF0, with no parameters or data.
		byte[] command;
		byte[] cmd;
		// create command
		command= RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0xF0, null, null, null);
		if(bReaderHasOwnField)
		{
			// create transparent command
			cmd= RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x70, CMDList_v4.LEGIC_Transparent, StdParams_v4.GET, command);
			// send transparent command
			byte[] cmdRet = reader.sendAndReceive(cmd, reader.isBtInterface(), false);
			if(cmdRet != null)
			{
				// check transparent command return byte
				if(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet) == 0)
				{
					byte[] data=RFIDFunctions_v4.mProtocol_v4.getDataBytes(cmdRet);
					return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(data), RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(data));
				}
				else
					throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet));
			}
			else
				throw new CommunicationException();
		}
		else
			return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(reader, command);
	}


	/**
	 * Process authentication-data for keys E,F with Mifare Classic card.
	 * Same as auth_B(reader, false, data)
	 * @param reader interface for reader communication
	 * @param data     authenticate key data
	 * @return none
	 **/
	public static CommandAnswerInfo auth_B(CommunicationInterface reader, byte[] data) throws MssException{
		// Delegates with bReaderHasOwnField false.
		return auth_B(reader, false, data);
	}


	/**
	 * Process authentication-data for keys E,F with Mifare Classic card.
	 * @param reader interface for reader communication
	 * @param bReaderHasOwnField flag if send as transparent cmd
	 * @param data     authenticate key data
	 * @return none
	 **/
	public static CommandAnswerInfo auth_B(CommunicationInterface reader, boolean bReaderHasOwnField, byte[] data) throws MssException{
		// Opcode 0xF1. The key data goes as trailing data with no parameter bytes and no length
		// prefix, unlike encrypted.
		byte[] command;
		byte[] cmd;
		// create command
		command= RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0xF1, null, null, data);
		if(bReaderHasOwnField)
		{
			// create transparent command
			cmd= RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x70, CMDList_v4.LEGIC_Transparent, StdParams_v4.GET, command);
			// send transparent command
			byte[] cmdRet = reader.sendAndReceive(cmd, reader.isBtInterface(), false);
			if(cmdRet != null)
			{
				// check transparent command return byte
				if(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet) == 0)
				{
					// Named data2 because the parameter data already uses that name.
					byte[] data2=RFIDFunctions_v4.mProtocol_v4.getDataBytes(cmdRet);
					return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(data2), RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(data2));
				}
				else
					throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet));
			}
			else
				throw new CommunicationException();
		}
		else
			return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(reader, command);
	}


	/**
	 * Encrypt with encrypted channel.
	 * Same as encrypted(reader, false, data)
	 * @param reader interface for reader communication
	 * @param data     encrypt data
	 * @return data read by crypted channel
	 **/
	public static CommandAnswerInfo encrypted(CommunicationInterface reader, byte[] data) throws MssException{
		// Delegates with bReaderHasOwnField false. data must be non-null.
		return encrypted(reader, false, data);
	}


	/**
	 * Encrypt with encrypted channel.
	 * @param reader interface for reader communication
	 * @param bReaderHasOwnField flag if send as transparent cmd
	 * @param data     encrypt data
	 * @return data read by crypted channel
	 **/
	public static CommandAnswerInfo encrypted(CommunicationInterface reader, boolean bReaderHasOwnField, byte[] data) throws MssException{
		// Opcode 0xF2. A one-byte length precedes the data, so data must be non-null and at most
		// 255 bytes long.
		byte[] command;
		byte[] cmd;
		// create command
		command= RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0xF2, null, new byte[] {(byte)data.length}, data);
		if(bReaderHasOwnField)
		{
			// create transparent command
			cmd= RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x70, CMDList_v4.LEGIC_Transparent, StdParams_v4.GET, command);
			// send transparent command
			byte[] cmdRet = reader.sendAndReceive(cmd, reader.isBtInterface(), false);
			if(cmdRet != null)
			{
				// check transparent command return byte
				if(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet) == 0)
				{
					// Named data2 because the parameter data already uses that name.
					byte[] data2=RFIDFunctions_v4.mProtocol_v4.getDataBytes(cmdRet);
					return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(data2), RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(data2));
				}
				else
					throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet));
			}
			else
				throw new CommunicationException();
		}
		else
			return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(reader, command);
	}


	/**
	 * Authenticate a HID prox card.
	 * Same as authenticateTxp(reader, false, data)
	 * @param reader interface for reader communication
	 * @param data     Authentication data
	 * @return none
	 */
	public static CommandAnswerInfo authenticateTxp(CommunicationInterface reader, byte[] data) throws MssException{
		// Delegates with bReaderHasOwnField false.
		return authenticateTxp(reader, false, data);
	}


	/**
	 * Authenticate a HID prox card.
	 * @param reader interface for reader communication
	 * @param bReaderHasOwnField flag if send as transparent cmd
	 * @param data     Authentication data
	 * @return none
	 */
	public static CommandAnswerInfo authenticateTxp(CommunicationInterface reader, boolean bReaderHasOwnField, byte[] data) throws MssException{
		// Opcode 0x20. There are no parameter bytes; the authentication data is appended as is,
		// without a length byte.
		byte[] command;
		byte[] cmd;
		// create command
		command= RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x20, null, null, data);
		if(bReaderHasOwnField)
		{
			// create transparent command
			cmd= RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x70, CMDList_v4.LEGIC_Transparent, StdParams_v4.GET, command);
			// send transparent command
			byte[] cmdRet = reader.sendAndReceive(cmd, reader.isBtInterface(), false);
			if(cmdRet != null)
			{
				// check transparent command return byte
				if(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet) == 0)
				{
					byte[] data2=RFIDFunctions_v4.mProtocol_v4.getDataBytes(cmdRet);
					return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(data2), RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(data2));
				}
				else
					throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet));
			}
			else
				throw new CommunicationException();
		}
		else
			return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(reader, command);
	}


	/**
	 * Send a mifare command to a card.
	 * Same as mifare(reader, false, data)
	 * @param reader interface for reader communication
	 * @param data     Mifare command
	 * @return data of Mifare command answer
	 */
	public static CommandAnswerInfo mifare(CommunicationInterface reader, byte[] data) throws MssException{
		// Delegates with bReaderHasOwnField false.
		return mifare(reader, false, data);
	}


	/**
	 * Send a mifare command to a card.
	 * @param reader interface for reader communication
	 * @param bReaderHasOwnField flag if send as transparent cmd
	 * @param data     Mifare command
	 * @return data of Mifare command answer
	 */
	public static CommandAnswerInfo mifare(CommunicationInterface reader, boolean bReaderHasOwnField, byte[] data) throws MssException{
		// Opcode 0x23. The Mifare command is forwarded as raw data without a length byte.
		byte[] command;
		byte[] cmd;
		// create command
		command= RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x23, null, null, data);
		if(bReaderHasOwnField)
		{
			// create transparent command
			cmd= RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x70, CMDList_v4.LEGIC_Transparent, StdParams_v4.GET, command);
			// send transparent command
			byte[] cmdRet = reader.sendAndReceive(cmd, reader.isBtInterface(), false);
			if(cmdRet != null)
			{
				// check transparent command return byte
				if(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet) == 0)
				{
					byte[] data2=RFIDFunctions_v4.mProtocol_v4.getDataBytes(cmdRet);
					return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(data2), RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(data2));
				}
				else
					throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet));
			}
			else
				throw new CommunicationException();
		}
		else
			return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(reader, command);
	}


	/**
	 * Sends data to a legic phone.
	 * Same as envelope(reader, false, data)
	 * @param reader interface for reader communication
	 * @param data     data to send
	 * @return none
	 **/
	public static CommandAnswerInfo envelope(CommunicationInterface reader, byte[] data) throws MssException{
		// Delegates with bReaderHasOwnField false. data must be non-null.
		return envelope(reader, false, data);
	}


	/**
	 * Sends data to a legic phone.
	 * @param reader interface for reader communication
	 * @param bReaderHasOwnField flag if send as transparent cmd
	 * @param data     data to send
	 * @return none
	 **/
	public static CommandAnswerInfo envelope(CommunicationInterface reader, boolean bReaderHasOwnField, byte[] data) throws MssException{
		// Opcode 8, with a one-byte length ahead of the data. The same non-null and 255-byte
		// limits apply as for encrypted.
		byte[] command;
		byte[] cmd;
		// create command
		command= RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x8, null, new byte[] {(byte)data.length}, data);
		if(bReaderHasOwnField)
		{
			// create transparent command
			cmd= RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x70, CMDList_v4.LEGIC_Transparent, StdParams_v4.GET, command);
			// send transparent command
			byte[] cmdRet = reader.sendAndReceive(cmd, reader.isBtInterface(), false);
			if(cmdRet != null)
			{
				// check transparent command return byte
				if(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet) == 0)
				{
					byte[] data2=RFIDFunctions_v4.mProtocol_v4.getDataBytes(cmdRet);
					return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(data2), RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(data2));
				}
				else
					throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet));
			}
			else
				throw new CommunicationException();
		}
		else
			return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(reader, command);
	}


	/**
	 * Send an undecoded buffer to a legic phone.
	 * Same as envelope_2(reader, false, data)
	 * @param reader interface for reader communication
	 * @param data     data to send
	 * @return none
	 **/
	public static CommandAnswerInfo envelope_2(CommunicationInterface reader, byte[] data) throws MssException{
		// Delegates with bReaderHasOwnField false.
		return envelope_2(reader, false, data);
	}


	/**
	 * Send an undecoded buffer to a legic phone.
	 * @param reader interface for reader communication
	 * @param bReaderHasOwnField flag if send as transparent cmd
	 * @param data     data to send
	 * @return none
	 **/
	public static CommandAnswerInfo envelope_2(CommunicationInterface reader, boolean bReaderHasOwnField, byte[] data) throws MssException{
		// Opcode 0x21. Unlike envelope, no length byte is placed before the data.
		byte[] command;
		byte[] cmd;
		// create command
		command= RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x21, null, null, data);
		if(bReaderHasOwnField)
		{
			// create transparent command
			cmd= RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x70, CMDList_v4.LEGIC_Transparent, StdParams_v4.GET, command);
			// send transparent command
			byte[] cmdRet = reader.sendAndReceive(cmd, reader.isBtInterface(), false);
			if(cmdRet != null)
			{
				// check transparent command return byte
				if(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet) == 0)
				{
					byte[] data2=RFIDFunctions_v4.mProtocol_v4.getDataBytes(cmdRet);
					return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(data2), RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(data2));
				}
				else
					throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet));
			}
			else
				throw new CommunicationException();
		}
		else
			return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(reader, command);
	}


	/**
	 * Get particular information about the attached RFID system.
	 * Same as getInfo(reader, false, command, subCommand)
	 * @param reader interface for reader communication
	 * @param command absolute number command
	 * @param subCommand absolute number subCommand
	 * @return Read value (depends on the command)
	 **/
	public static CommandAnswerInfo getInfo(CommunicationInterface reader, byte command, byte subCommand) throws MssException{
		// Delegates with bReaderHasOwnField false.
		return getInfo(reader, false, command, subCommand);
	}


	/**
	 * Get particular information about the attached RFID system.
	 * @param reader interface for reader communication
	 * @param bReaderHasOwnField flag if send as transparent cmd
	 * @param command absolute number command
	 * @param subCommand absolute number subCommand
	 * @return Read value (depends on the command)
	 **/
	public static CommandAnswerInfo getInfo(CommunicationInterface reader, boolean bReaderHasOwnField, byte command, byte subCommand) throws MssException{
		// The local names differ from the rest of the class here. cmd holds the LEGIC frame,
		// cmdRet holds the transparent v4 frame, and cmdAnswer holds the reader's reply. The
		// parameter named command is a selector byte, not a frame.
		byte[] cmd;
		byte[] cmdRet;
		// create command
		cmd= RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x14, null, new byte[] {command, subCommand}, null);
		if(bReaderHasOwnField)
		{
			// create transparent command
			cmdRet= RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x70, CMDList_v4.LEGIC_Transparent, StdParams_v4.GET, cmd);
			// send transparent command
			byte[] cmdAnswer = reader.sendAndReceive(cmdRet, reader.isBtInterface(), false);
			if(cmdAnswer != null)
			{
				// check transparent command return byte
				if(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdAnswer) == 0)
				{
					byte[] data=RFIDFunctions_v4.mProtocol_v4.getDataBytes(cmdAnswer);
					return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(data), RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(data));
				}
				else
					throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdAnswer));
			}
			else
				throw new CommunicationException();
		}
		else
			return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(reader, cmd);
	}


	/**
	 * Change the timeout of the master data write request.
	 * @param reader interface for reader communication
	 * @param requestTimeout new timeout
	 * @return none
	 */
	public static CommandAnswerInfo setMasterDataTimeout(CommunicationInterface reader, byte requestTimeout) throws MssException{
		// Delegates with bReaderHasOwnField false.
		return setMasterDataTimeout(reader, false, requestTimeout );
	}


	/**
	 * Change the timeout of the master data write request.
	 * @param reader interface for reader communication
	 * @param bReaderHasOwnField flag if send as transparent cmd
	 * @param requestTimeout new timeout
	 * @return none
	 */
	public static CommandAnswerInfo setMasterDataTimeout(CommunicationInterface reader, boolean bReaderHasOwnField, byte requestTimeout) throws MssException{
		// Opcode 0xE, with the timeout as one parameter byte.
		byte[] command;
		byte[] cmd;
		// create command
		command= RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0xE, null, new byte[] {requestTimeout}, null);
		if(bReaderHasOwnField)
		{
			// create transparent command
			cmd= RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x70, CMDList_v4.LEGIC_Transparent, StdParams_v4.GET, command);
			// send transparent command
			byte[] cmdRet = reader.sendAndReceive(cmd, reader.isBtInterface(), false);
			if(cmdRet != null)
			{
				// check transparent command return byte
				if(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet) == 0)
				{
					byte[] data=RFIDFunctions_v4.mProtocol_v4.getDataBytes(cmdRet);
					return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(data), RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(data));
				}
				else
					throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet));
			}
			else
				throw new CommunicationException();
		}
		else
			return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(reader, command);
	}


	/**
	 * Add a set of data bytes with a certain index to a master data list.
	 * Same as addMasterData(reader, false, transact, masterData)
	 * @param reader interface for reader communication
	 * @param transact Command with transactor stamp?
	 * @param masterData Master data to add
	 * @return none
	 */
	public static CommandAnswerInfo addMasterData(CommunicationInterface reader, boolean transact, int masterData) throws MssException{
		// Delegates with bReaderHasOwnField false. masterData is ignored when transact is false.
		return addMasterData(reader, false, transact, masterData);
	}


	/**
	 * Add a set of data bytes with a certain index to a master data list.
	 * @param reader interface for reader communication
	 * @param bReaderHasOwnField flag if send as transparent cmd
	 * @param transact Command with transactor stamp?
	 * @param masterData Master data to add
	 * @return none
	 */
	public static CommandAnswerInfo addMasterData(CommunicationInterface reader, boolean bReaderHasOwnField, boolean transact, int masterData) throws MssException{
		// With transact true the parameters are 1, 3, then the low 24 bits of masterData, high
		// byte first; the 3 equals the count of value bytes that follow. Example: 0x01ABCDEF is
		// sent as 1, 3, 0xAB, 0xCD, 0xEF. With transact false only 0, 0 is sent and masterData is
		// ignored entirely.
		byte[] command;
		byte[] cmd;
		// create command
		command= RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0xF, null, transact ? new byte[] {1, 3, (byte)(masterData>>16), (byte)(masterData>>8), (byte) masterData} : new byte[] {0, 0}, null);
		if(bReaderHasOwnField)
		{
			// create transparent command
			cmd= RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x70, CMDList_v4.LEGIC_Transparent, StdParams_v4.GET, command);
			// send transparent command
			byte[] cmdRet = reader.sendAndReceive(cmd, reader.isBtInterface(), false);
			if(cmdRet != null)
			{
				// check transparent command return byte
				if(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet) == 0)
				{
					byte[] data=RFIDFunctions_v4.mProtocol_v4.getDataBytes(cmdRet);
					return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(data), RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(data));
				}
				else
					throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet));
			}
			else
				throw new CommunicationException();
		}
		else
			return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(reader, command);
	}


	/**
	 * Get master data from the master data list.
	 * Same as getMasterData(reader, false, index, usePreviousStamp)
	 * @param reader interface for reader communication
	 * @param index Absolute number
	 * @param usePreviousStamp Use the previous Transactor Stamp?
	 * @return
	 * - Free index in the MDL
	 * - Last Transactor Stamp status (RWS)
	 * - Actual contents of CCS at end of transaction
	 * - Last Transactor Stamp (3 byte): Last Transactor Stamp contents (actual contents of
	 *   the TCT during the transaction)
	 */
	public static CommandAnswerInfo getMasterData(CommunicationInterface reader, byte index, boolean usePreviousStamp) throws MssException{
		// Delegates with bReaderHasOwnField false. Note that usePreviousStamp is inverted on the wire.
		return getMasterData(reader, false, index, usePreviousStamp);
	}


	/**
	 * Get master data from the master data list.
	 * @param reader interface for reader communication
	 * @param bReaderHasOwnField flag if send as transparent cmd
	 * @param index Absolute number
	 * @param usePreviousStamp Use the previous Transactor Stamp?
	 * @return
	 * - Free index in the MDL
	 * - Last Transactor Stamp status (RWS)
	 * - Actual contents of CCS at end of transaction
	 * - Last Transactor Stamp (3 byte): Last Transactor Stamp contents (actual contents of
	 *   the TCT during the transaction)
	 */
	public static CommandAnswerInfo getMasterData(CommunicationInterface reader, boolean bReaderHasOwnField, byte index, boolean usePreviousStamp) throws MssException{
		// The second parameter byte is the inverse of the flag: usePreviousStamp true sends 0 and
		// false sends 1. Keep this mapping if the parameter is ever changed.
		byte[] command;
		byte[] cmd;
		// create command
		command= RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x10, null, new byte[] {index, usePreviousStamp? (byte)0 : (byte)1}, null);
		if(bReaderHasOwnField)
		{
			// create transparent command
			cmd= RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x70, CMDList_v4.LEGIC_Transparent, StdParams_v4.GET, command);
			// send transparent command
			byte[] cmdRet = reader.sendAndReceive(cmd, reader.isBtInterface(), false);
			if(cmdRet != null)
			{
				// check transparent command return byte
				if(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet) == 0)
				{
					byte[] data=RFIDFunctions_v4.mProtocol_v4.getDataBytes(cmdRet);
					return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(data), RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(data));
				}
				else
					throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet));
			}
			else
				throw new CommunicationException();
		}
		else
			return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(reader, command);
	}


	/**
	 * Reset the content of the master data list.
	 * @param reader interface for reader communication
	 * @param oneByParticle Delete always a single particle of master data
	 * @return none
	 */
	public static CommandAnswerInfo clearMasterData(CommunicationInterface reader, byte oneByParticle) throws MssException{
		// Delegates with bReaderHasOwnField false.
		return clearMasterData(reader, false, oneByParticle);
	}


	/**
	 * Reset the content of the master data list.
	 * @param reader interface for reader communication
	 * @param bReaderHasOwnField flag if send as transparent cmd
	 * @param oneByParticle Delete always a single particle of master data
	 * @return none
	 */
	public static CommandAnswerInfo clearMasterData(CommunicationInterface reader, boolean bReaderHasOwnField, byte oneByParticle) throws MssException{
		// Opcode 0x11. The oneByParticle byte is passed through unchanged.
		byte[] command;
		byte[] cmd;
		// create command
		command= RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x11, null, new byte[] {oneByParticle}, null);
		if(bReaderHasOwnField)
		{
			// create transparent command
			cmd= RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x70, CMDList_v4.LEGIC_Transparent, StdParams_v4.GET, command);
			// send transparent command
			byte[] cmdRet = reader.sendAndReceive(cmd, reader.isBtInterface(), false);
			if(cmdRet != null)
			{
				// check transparent command return byte
				if(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet) == 0)
				{
					byte[] data=RFIDFunctions_v4.mProtocol_v4.getDataBytes(cmdRet);
					return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(data), RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(data));
				}
				else
					throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet));
			}
			else
				throw new CommunicationException();
		}
		else
			return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(reader, command);
	}


	/**
	 * Complete the virtual machine program with an interpreter command.
	 * @param reader interface for reader communication
	 * @param virtMachineCmd Virtual machine instruction code
	 * @param data Selected additional data
	 * @return none
	 */
	public static CommandAnswerInfo addSegment(CommunicationInterface reader, byte virtMachineCmd, byte[] data) throws MssException{
		// Delegates with bReaderHasOwnField false.
		return addSegment(reader, false, virtMachineCmd, data);
	}


	/**
	 * Definition of piecewise forwarding command.
	 * @param reader interface for reader communication
	 * @param bReaderHasOwnField flag if send as transparent cmd
	 * @param virtMachineCmd Virtual machine instruction code
	 * @param data Selected additional data
	 * @return none
	 */
	public static CommandAnswerInfo addSegment(CommunicationInterface reader, boolean bReaderHasOwnField, byte virtMachineCmd, byte[] data) throws MssException{
		// Opcode 0x15. The instruction code is the only parameter byte, and data follows without a
		// length prefix.
		byte[] command;
		byte[] cmd;
		// create command
		command= RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x15, null, new byte[] {virtMachineCmd}, data);
		if(bReaderHasOwnField)
		{
			// create transparent command
			cmd= RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x70, CMDList_v4.LEGIC_Transparent, StdParams_v4.GET, command);
			// send transparent command
			byte[] cmdRet = reader.sendAndReceive(cmd, reader.isBtInterface(), false);
			if(cmdRet != null)
			{
				// check transparent command return byte
				if(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet) == 0)
				{
					// Named data2 because the parameter data already uses that name.
					byte[] data2=RFIDFunctions_v4.mProtocol_v4.getDataBytes(cmdRet);
					return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(data2), RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(data2));
				}
				else
					throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet));
			}
			else
				throw new CommunicationException();
		}
		else
			return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(reader, command);
	}


	/**
	 * Delete a previously completed episodic code command.
	 * @param reader interface for reader communication
	 * @param index Index of removing command
	 * @return none
	 */
	public static CommandAnswerInfo removeSegment(CommunicationInterface reader, byte index) throws MssException{
		// Delegates with bReaderHasOwnField false.
		return removeSegment(reader, false, index);
	}


	/**
	 * Delete a previously completed episodic code command.
	 * @param reader interface for reader communication
	 * @param bReaderHasOwnField flag if send as transparent cmd
	 * @param index Index of removing command
	 * @return none
	 */
	public static CommandAnswerInfo removeSegment(CommunicationInterface reader, boolean bReaderHasOwnField, byte index) throws MssException{
		// Opcode 0x16, with the index as the single parameter byte.
		byte[] command;
		byte[] cmd;
		// create command
		command= RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x16, null, new byte[] {index}, null);
		if(bReaderHasOwnField)
		{
			// create transparent command
			cmd= RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x70, CMDList_v4.LEGIC_Transparent, StdParams_v4.GET, command);
			// send transparent command
			byte[] cmdRet = reader.sendAndReceive(cmd, reader.isBtInterface(), false);
			if(cmdRet != null)
			{
				// check transparent command return byte
				if(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet) == 0)
				{
					byte[] data=RFIDFunctions_v4.mProtocol_v4.getDataBytes(cmdRet);
					return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(data), RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(data));
				}
				else
					throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet));
			}
			else
				throw new CommunicationException();
		}
		else
			return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(reader, command);
	}


	/**
	 * Read the amplitude flag status and the current timeout limit.
	 * Same as readAmpData(reader, false)
	 * @param reader interface for reader communication
	 * @return Value for timeout
	 */
	public static CommandAnswerInfo readAmpData(CommunicationInterface reader) throws MssException{
		// Delegates with bReaderHasOwnField false.
		return readAmpData(reader, false);
	}


	/**
	 * Read the amplitude flag status and the current timeout limit.
	 * @param reader interface for reader communication
	 * @param bReaderHasOwnField flag if send as transparent cmd
	 * @return Value for timeout
	 */
	public static CommandAnswerInfo readAmpData(CommunicationInterface reader, boolean bReaderHasOwnField) throws MssException{
		// Opcode 0x12, with no parameters or data.
		byte[] command;
		byte[] cmd;
		// create command
		command= RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x12, null, null, null);
		if(bReaderHasOwnField)
		{
			// create transparent command
			cmd= RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x70, CMDList_v4.LEGIC_Transparent, StdParams_v4.GET, command);
			// send transparent command
			byte[] cmdRet = reader.sendAndReceive(cmd, reader.isBtInterface(), false);
			if(cmdRet != null)
			{
				// check transparent command return byte
				if(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet) == 0)
				{
					byte[] data=RFIDFunctions_v4.mProtocol_v4.getDataBytes(cmdRet);
					return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(data), RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(data));
				}
				else
					throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet));
			}
			else
				throw new CommunicationException();
		}
		else
			return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(reader, command);
	}


	/**
	 * Set the amplitude flag status and define a new value for timeout.
	 * @param reader interface for reader communication
	 * @param turnOff Turn the amplitude flag on or off
	 * @param valueChanging Changing of the timeout limit
	 * @return DATA is the old value for timeout
	 */
	public static CommandAnswerInfo writeAmpData(CommunicationInterface reader, boolean turnOff, boolean valueChanging, int newValue) throws MssException{
		// Delegates with bReaderHasOwnField false. newValue is ignored when valueChanging is
		// false.
		return writeAmpData(reader, false, turnOff, valueChanging, newValue);
	}


	/**
	 * Set the amplitude flag status and define a new value for timeout.
	 * @param reader interface for reader communication
	 * @param bReaderHasOwnField flag if send as transparent cmd
	 * @param turnOff Turn the amplitude flag on or off
	 * @param valueChanging Changing of the timeout limit
	 * @return DATA is the old value for timeout
	 */
	public static CommandAnswerInfo writeAmpData(CommunicationInterface reader, boolean bReaderHasOwnField, boolean turnOff, boolean valueChanging, int newValue) throws MssException{
		// The parameter block has one of two fixed lengths: six bytes when valueChanging is true,
		// three bytes otherwise.
		byte[] command;
		byte[] cmd;
		byte[] bCommand=null;
		if(valueChanging)
		{
			int iNumberOfData=6;
			bCommand = new byte[iNumberOfData];
			// The flag is inverted on the wire: turnOff true sends 0 and turnOff false sends 1.
			// The same mapping is repeated in the branch below.
			bCommand[0]=turnOff? (byte) 0 : (byte) 1;
			// The bytes 1 and 3 precede a three-byte value, and 3 equals the number of value bytes
			// that follow. newValue keeps only its low 24 bits: 70000 (0x011170) goes out as 0x01
			// 0x11 0x70.
			bCommand[1]=(byte) 1;
			bCommand[2]=(byte) 3;
			bCommand[3]=(byte) (newValue>>16);
			bCommand[4]=(byte) (newValue>>8);
			bCommand[5]=(byte) (newValue);
		}
		else
		{
			// Without a value change the parameter block is only three bytes and newValue is
			// ignored. The two zero bytes sit where the 1, 3 marker sits in the other branch.
			int iNumberOfData=3;
			bCommand = new byte[iNumberOfData];
			bCommand[0]=turnOff? (byte) 0 : (byte) 1;
			bCommand[1]=(byte) 0;
			bCommand[2]=(byte) 0;
		}
		// create command
		command= RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x13, null, bCommand, null);
		if(bReaderHasOwnField)
		{
			// create transparent command
			cmd= RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x70, CMDList_v4.LEGIC_Transparent, StdParams_v4.GET, command);
			// send transparent command
			byte[] cmdRet = reader.sendAndReceive(cmd, reader.isBtInterface(), false);
			if(cmdRet != null)
			{
				// check transparent command return byte
				if(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet) == 0)
				{
					byte[] data=RFIDFunctions_v4.mProtocol_v4.getDataBytes(cmdRet);
					return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(data), RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(data));
				}
				else
					throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet));
			}
			else
				throw new CommunicationException();
		}
		else
			return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(reader, command);
	}


	/**
	 * Switch to transponder carry mode.
	 * Same as configTxp(reader, false)
	 * @param reader interface for reader communication
	 * @return none
	 */
	public static CommandAnswerInfo configTxp(CommunicationInterface reader) throws MssException{
		// Delegates with bReaderHasOwnField false.
		return configTxp(reader, false);
	}


	/**
	 * Switch to transponder carry mode.
	 * @param reader interface for reader communication
	 * @param bReaderHasOwnField flag if send as transparent cmd
	 * @return none
	 */
	public static CommandAnswerInfo configTxp(CommunicationInterface reader, boolean bReaderHasOwnField) throws MssException{
		byte[] command;
		byte[] cmd;
		// Two fixed zero parameter bytes are sent. This method offers no way to pass other values.
		byte[] bTxpmode={(byte)0,(byte)0};
		// create command
		command= RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x1D, null, bTxpmode, null);
		if(bReaderHasOwnField)
		{
			// create transparent command
			cmd= RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x70, CMDList_v4.LEGIC_Transparent, StdParams_v4.GET, command);
			// send transparent command
			byte[] cmdRet = reader.sendAndReceive(cmd, reader.isBtInterface(), false);
			if(cmdRet != null)
			{
				// check transparent command return byte
				if(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet) == 0)
				{
					byte[] data=RFIDFunctions_v4.mProtocol_v4.getDataBytes(cmdRet);
					return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(data), RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(data));
				}
				else
					throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet));
			}
			else
				throw new CommunicationException();
		}
		else
			return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(reader, command);
	}


	/**
	 * Use the goods or fiscal memory.
	 * @param reader interface for reader communication
	 * @param mode Mode parameters for the legic cash process
	 * @param cashData Order data of the Legic Cash order
	 * @return none
	 */
	public static CommandAnswerInfo legicCash(CommunicationInterface reader, byte mode, byte[] cashData) throws MssException{
		// Delegates with bReaderHasOwnField false. cashData must be non-null.
		return legicCash(reader, false, mode, cashData);
	}


	/**
	 * Use the goods or fiscal memory.
	 * @param reader interface for reader communication
	 * @param bReaderHasOwnField flag if send as transparent cmd
	 * @param mode Mode parameters for the legic cash process
	 * @param cashData Order data of the Legic Cash order
	 * @return none
	 */
	public static CommandAnswerInfo legicCash(CommunicationInterface reader, boolean bReaderHasOwnField, byte mode, byte[] cashData) throws MssException{
		// The parameters are mode and the order length, followed by the order data. cashData must
		// be non-null, and it must be at most 255 bytes for the length byte to match.
		byte[] command;
		byte[] cmd;
		// create command
		command= RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend((byte) 0x24, null, new byte[] {mode, (byte)cashData.length}, cashData);
		if(bReaderHasOwnField)
		{
			// create transparent command
			cmd= RFIDFunctions_v4.mProtocol_v4.getCommandToSend((byte) 0x70, CMDList_v4.LEGIC_Transparent, StdParams_v4.GET, command);
			// send transparent command
			byte[] cmdRet = reader.sendAndReceive(cmd, reader.isBtInterface(), false);
			if(cmdRet != null)
			{
				// check transparent command return byte
				if(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet) == 0)
				{
					byte[] data=RFIDFunctions_v4.mProtocol_v4.getDataBytes(cmdRet);
					return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC.getResultByte(data), RFIDFunctions_LEGIC.mProtocol_LEGIC.getDataBytes(data));
				}
				else
					throw new ReaderErrorException(RFIDFunctions_v4.mProtocol_v4.getResultByte(cmdRet));
			}
			else
				throw new CommunicationException();
		}
		else
			return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(reader, command);
	}
}
