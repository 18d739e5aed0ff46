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
 * Static wrappers for single LEGIC OS commands. Each one builds a LEGIC frame with
 * mProtocol_LEGIC.getCommandToSend(code, branch, data, extra) and sends it one of two ways. The
 * plain path hands the frame to the LEGIC protocol. The other path wraps it in a v4
 * LEGIC_Transparent GET request. Every command here passes null as the branch. The overloads
 * without the flag always use the plain path.
 */
public class LEGIC_DIRECT_OS50
{
	public static CommandAnswerInfo applState(CommunicationInterface oInterface,
			byte ucState)
			throws MssException
	{
		// The short overload always picks the plain data path. Callers who need the LEGIC
		// dataframe must use the flag overload.
		return applState(oInterface, false, ucState);
	}

	/**
	 * 
	 * @param oInterface Tx/RxInterface
	 * @param bUseLegicDataframe 
	 * false = send byte array via Pro#2/MR data.
	 * true = send byte array via Pro#2/MR LegicDataframe.
	 * @param ucState Security state
	 * @return CommandAnswerInfo
	 * @throws MssException
	 *             Thrown exceptions: ReaderErrorException,
	 *             CommunicationException
	 */
	public static CommandAnswerInfo applState(CommunicationInterface oInterface,
			boolean bUseLegicDataframe, byte ucState)
			throws MssException
	{
		byte[] arrLegicCmdBranch = null;
		// The state is the only command data byte. All 8 bits are kept, so a value above 127 goes
		// out as a negative Java byte with the same pattern.
		byte[] arrLegicCmdData = new byte[]{ucState};
		byte[] arrSendBuffer = null;
		byte[] arrReceiveBuffer = null;

		// The LEGIC frame is built before the transport is chosen, so both paths send the same
		// bytes and differ only in how they are carried.
		arrSendBuffer = RFIDFunctions_LEGIC.mProtocol_LEGIC
				.getCommandToSend(
						(byte) 0,
						arrLegicCmdBranch, arrLegicCmdData, null);
		// In the dataframe path the finished LEGIC frame becomes the data of a v4
		// LEGIC_Transparent GET request. The reader receives it nested inside the v4 frame.
		if (bUseLegicDataframe)
		{
			arrReceiveBuffer = oInterface
					.sendAndReceive(
							RFIDFunctions_v4.mProtocol_v4
									.getCommandToSend(
											(byte) 112,
											CMDList_v4.LEGIC_Transparent,
											StdParams_v4.GET, arrSendBuffer),
							oInterface.isBtInterface(), false);
			// A null answer means the interface returned nothing to parse. It is reported as a
			// communication failure before any byte is read.
			if (arrReceiveBuffer == null)
			{
				throw new CommunicationException();
			}

			// The outer v4 result must be 0 before the payload is touched. Any other value is
			// thrown with that code, and the nested LEGIC answer is never parsed.
			if (RFIDFunctions_v4.mProtocol_v4.getResultByte(arrReceiveBuffer) != 0)
			{
				throw new ReaderErrorException(
						RFIDFunctions_v4.mProtocol_v4
								.getResultByte(arrReceiveBuffer));
			}
			// The v4 data bytes are the whole LEGIC answer frame. The LEGIC protocol parses them a
			// second time below.
			byte[] arrLegicAnswer = RFIDFunctions_v4.mProtocol_v4
					.getDataBytes(arrReceiveBuffer);

			// The inner LEGIC result byte is returned, not thrown. A nonzero LEGIC result
			// therefore reaches the caller as an ordinary CommandAnswerInfo, while only the outer
			// v4 error raises an exception.
			return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC
					.getResultByte(arrLegicAnswer),
					RFIDFunctions_LEGIC.mProtocol_LEGIC
							.getDataBytes(arrLegicAnswer));
		}
		// The plain path lets the LEGIC protocol send and parse the frame itself. Any error
		// handling there belongs to that call, not to this method.
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(oInterface,
				arrSendBuffer);
	}

	public static CommandAnswerInfo sleep(CommunicationInterface oInterface,
			byte[] arrUID)
			throws MssException
	{
		// Defaults to the plain data path.
		return sleep(oInterface, false, arrUID);
	}

	/**
	 * 
	 * @param oInterface Tx/RxInterface
	 * @param bUseLegicDataframe 
	 * false = send byte array via Pro#2/MR data.
	 * true = send byte array via Pro#2/MR LegicDataframe.
	 * @param arrUID 8 byte UID that should be set to sleep 
	 * @return CommandAnswerInfo
	 * @throws MssException
	 *             Thrown exceptions: ReaderErrorException,
	 *             CommunicationException
	 */
	public static CommandAnswerInfo sleep(CommunicationInterface oInterface,
			boolean bUseLegicDataframe, byte[] arrUID)
			throws MssException
	{
		byte[] arrLegicCmdBranch = null;
		byte[] arrSendBuffer = null;
		byte[] arrReceiveBuffer = null;

		// The UID array is passed as command data exactly as given. This method does not check
		// that it holds the 8 bytes named in its documentation.
		arrSendBuffer = RFIDFunctions_LEGIC.mProtocol_LEGIC
				.getCommandToSend((byte) 75,
						arrLegicCmdBranch, arrUID, null);
		// Dataframe path: the same LEGIC frame is nested inside a v4 LEGIC_Transparent GET
		// request.
		if (bUseLegicDataframe)
		{
			arrReceiveBuffer = oInterface
					.sendAndReceive(
							RFIDFunctions_v4.mProtocol_v4
									.getCommandToSend(
											(byte) 112,
											CMDList_v4.LEGIC_Transparent,
											StdParams_v4.GET, arrSendBuffer),
							oInterface.isBtInterface(), false);

			// A missing answer is a communication failure and is thrown before any parsing.
			if (arrReceiveBuffer == null)
			{
				throw new CommunicationException();
			}

			// A nonzero v4 result is thrown as a reader error with that code. The LEGIC answer is
			// then not parsed.
			if (RFIDFunctions_v4.mProtocol_v4.getResultByte(arrReceiveBuffer) != 0)
			{
				throw new ReaderErrorException(
						RFIDFunctions_v4.mProtocol_v4
								.getResultByte(arrReceiveBuffer));
			}
			byte[] arrLegicAnswer = RFIDFunctions_v4.mProtocol_v4
					.getDataBytes(arrReceiveBuffer);

			// Only outer errors throw. The LEGIC result byte is handed back inside
			// CommandAnswerInfo for the caller to check.
			return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC
					.getResultByte(arrLegicAnswer),
					RFIDFunctions_LEGIC.mProtocol_LEGIC
							.getDataBytes(arrLegicAnswer));
		}
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(oInterface,
				arrSendBuffer);
	}

	public static CommandAnswerInfo search(CommunicationInterface oInterface,
			byte[] arrUID)
			throws MssException
	{
		// Defaults to the plain data path.
		return search(oInterface, false, arrUID);
	}

	/**
	 * 
	 * @param oInterface Tx/RxInterface
	 * @param bUseLegicDataframe 
	 * false = send byte array via Pro#2/MR data.
	 * true = send byte array via Pro#2/MR LegicDataframe.
	 * @param arrUID 8 byte UID
	 * @return CommandAnswerInfo
	 * @throws MssException
	 *             Thrown exceptions: ReaderErrorException,
	 *             CommunicationException
	 */
	public static CommandAnswerInfo search(CommunicationInterface oInterface,
			boolean bUseLegicDataframe, byte[] arrUID)
			throws MssException
	{
		byte[] arrLegicCmdBranch = null;
		byte[] arrSendBuffer = null;
		byte[] arrReceiveBuffer = null;

		// Like sleep, the UID array is the whole command data with no length check. Only the
		// command code differs.
		arrSendBuffer = RFIDFunctions_LEGIC.mProtocol_LEGIC
				.getCommandToSend(
						(byte) 61,
						arrLegicCmdBranch, arrUID, null);
		if (bUseLegicDataframe)
		{
			arrReceiveBuffer = oInterface
					.sendAndReceive(
							RFIDFunctions_v4.mProtocol_v4
									.getCommandToSend(
											(byte) 112,
											CMDList_v4.LEGIC_Transparent,
											StdParams_v4.GET, arrSendBuffer),
							oInterface.isBtInterface(), false);
			// A null answer is thrown as CommunicationException.
			if (arrReceiveBuffer == null)
			{
				throw new CommunicationException();
			}

			// The outer result is checked before the payload is unwrapped. The order matters
			// because the data of a failed v4 answer is not a LEGIC frame to be parsed.
			if (RFIDFunctions_v4.mProtocol_v4.getResultByte(arrReceiveBuffer) != 0)
			{
				throw new ReaderErrorException(
						RFIDFunctions_v4.mProtocol_v4
								.getResultByte(arrReceiveBuffer));
			}
			byte[] arrLegicAnswer = RFIDFunctions_v4.mProtocol_v4
					.getDataBytes(arrReceiveBuffer);

			// The nested LEGIC result is returned unthrown.
			return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC
					.getResultByte(arrLegicAnswer),
					RFIDFunctions_LEGIC.mProtocol_LEGIC
							.getDataBytes(arrLegicAnswer));
		}
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(oInterface,
				arrSendBuffer);
	}

	public static CommandAnswerInfo select(CommunicationInterface oInterface,
			byte[] arrUID)
			throws MssException
	{
		// Defaults to the plain data path.
		return select(oInterface, false, arrUID);
	}

	/**
	 * 
	 * @param oInterface Tx/RxInterface
	 * @param bUseLegicDataframe 
	 * false = send byte array via Pro#2/MR data.
	 * true = send byte array via Pro#2/MR LegicDataframe.
	 * @param arrUID 8 byte UID that should be set to select
	 * @return CommandAnswerInfo
	 * @throws MssException
	 *             Thrown exceptions: ReaderErrorException,
	 *             CommunicationException
	 */
	public static CommandAnswerInfo select(CommunicationInterface oInterface,
			boolean bUseLegicDataframe, byte[] arrUID)
			throws MssException
	{
		byte[] arrLegicCmdBranch = null;
		byte[] arrSendBuffer = null;
		byte[] arrReceiveBuffer = null;

		// The UID array is sent verbatim as command data. Its length is not checked here.
		arrSendBuffer = RFIDFunctions_LEGIC.mProtocol_LEGIC
				.getCommandToSend(
						(byte) 62,
						arrLegicCmdBranch, arrUID, null);
		if (bUseLegicDataframe)
		{
			arrReceiveBuffer = oInterface
					.sendAndReceive(
							RFIDFunctions_v4.mProtocol_v4
									.getCommandToSend(
											(byte) 112,
											CMDList_v4.LEGIC_Transparent,
											StdParams_v4.GET, arrSendBuffer),
							oInterface.isBtInterface(), false);
			// A null answer is thrown as CommunicationException.
			if (arrReceiveBuffer == null)
			{
				throw new CommunicationException();
			}

			// A nonzero v4 result is thrown, and the LEGIC layer is skipped.
			if (RFIDFunctions_v4.mProtocol_v4.getResultByte(arrReceiveBuffer) != 0)
			{
				throw new ReaderErrorException(
						RFIDFunctions_v4.mProtocol_v4
								.getResultByte(arrReceiveBuffer));
			}
			byte[] arrLegicAnswer = RFIDFunctions_v4.mProtocol_v4
					.getDataBytes(arrReceiveBuffer);

			// A LEGIC-level failure shows up only in the returned result byte.
			return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC
					.getResultByte(arrLegicAnswer),
					RFIDFunctions_LEGIC.mProtocol_LEGIC
							.getDataBytes(arrLegicAnswer));
		}
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(oInterface,
				arrSendBuffer);
	}

	public static CommandAnswerInfo authenticate(
			CommunicationInterface oInterface, byte[] arrPassword)
			throws MssException
	{
		// Defaults to the plain data path.
		return authenticate(oInterface, false, arrPassword);
	}

	/**
	 * 
	 * @param oInterface Tx/RxInterface
	 * @param bUseLegicDataframe 
	 * false = send byte array via Pro#2/MR data.
	 * true = send byte array via Pro#2/MR LegicDataframe.
	 * @param arrPassword 32 bit password key that should be used for the authentication
	 * Secret password key for authentication: 
	 * [L2.5] = Security Level 2.5 used in the OS 5.5 memory configuration
	 * [L3] = Security Level 3 used in the OS 5.0 memory configuration and for 
	 * the management of the Transport Code 
	 * [L2x] = Security Level 2x with x = 0..7 used for MAD Segment 1..7 in the
	 *  OS 5.5 memory configuration
	 * [L#1], [L#2] = Segment#1 and Segment#2 security level used in the OS 5.0 memory 
	 * configuration with the remark that this command is not available in the OS 5.0 
	 * memory configuration
	 * [TCID] = Transport Code Identifier
	 * [TC] = Transport Code
	 * @return CommandAnswerInfo
	 * @throws MssException
	 *             Thrown exceptions: ReaderErrorException,
	 *             CommunicationException
	 */
	public static CommandAnswerInfo authenticate(
			CommunicationInterface oInterface, boolean bUseLegicDataframe,
			byte[] arrPassword)
			throws MssException
	{
		byte[] arrLegicCmdBranch = null;
		byte[] arrSendBuffer = null;
		byte[] arrReceiveBuffer = null;

		// The password array goes out as command data as given. Neither its length nor its content
		// is checked here, so the caller must supply the form the chosen security level expects.
		arrSendBuffer = RFIDFunctions_LEGIC.mProtocol_LEGIC
				.getCommandToSend(
						(byte) 32,
						arrLegicCmdBranch, arrPassword, null);
		if (bUseLegicDataframe)
		{
			arrReceiveBuffer = oInterface
					.sendAndReceive(
							RFIDFunctions_v4.mProtocol_v4
									.getCommandToSend(
											(byte) 112,
											CMDList_v4.LEGIC_Transparent,
											StdParams_v4.GET, arrSendBuffer),
							oInterface.isBtInterface(), false);
			// A null answer is thrown as CommunicationException.
			if (arrReceiveBuffer == null)
			{
				throw new CommunicationException();
			}

			// A nonzero v4 result is thrown. A rejected password at the LEGIC level is not thrown
			// but comes back in the result byte below.
			if (RFIDFunctions_v4.mProtocol_v4.getResultByte(arrReceiveBuffer) != 0)
			{
				throw new ReaderErrorException(
						RFIDFunctions_v4.mProtocol_v4
								.getResultByte(arrReceiveBuffer));
			}
			byte[] arrLegicAnswer = RFIDFunctions_v4.mProtocol_v4
					.getDataBytes(arrReceiveBuffer);

			// The caller must inspect the returned LEGIC result to tell whether authentication
			// succeeded.
			return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC
					.getResultByte(arrLegicAnswer),
					RFIDFunctions_LEGIC.mProtocol_LEGIC
							.getDataBytes(arrLegicAnswer));
		}
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(oInterface,
				arrSendBuffer);
	}

	public static CommandAnswerInfo searchSegment(
			CommunicationInterface oInterface, byte ucSegmentNumber,
			byte ucStartOffset, byte[] arrSearchData)
			throws MssException
	{
		// Defaults to the plain data path.
		return searchSegment(oInterface, false, ucSegmentNumber, ucStartOffset,
				arrSearchData);
	}

	/**
	 * 
	 * @param oInterface Tx/RxInterface
	 * @param bUseLegicDataframe 
	 * false = send byte array via Pro#2/MR data.
	 * true = send byte array via Pro#2/MR LegicDataframe.
	 * @param ucSegmentNumber Number of the Segment to search
	 * @param ucStartOffset Start offset, Absolute or Relative depending on ucSearchOptions
	 * @param arrSearchData 0..61 byte of data to search for
	 * @return CommandAnswerInfo
	 * @throws MssException
	 *             Thrown exceptions: ReaderErrorException,
	 *             CommunicationException
	 */
	public static CommandAnswerInfo searchSegment(
			CommunicationInterface oInterface, boolean bUseLegicDataframe,
			byte ucSegmentNumber, byte ucStartOffset, byte[] arrSearchData)
			throws MssException
	{
		byte[] arrLegicCmdBranch = null;
		// Command data is three bytes: segment number, start offset, search length. The search
		// bytes follow as the extra part of the frame.
		byte[] arrLegicCmdData = new byte[3];

		arrLegicCmdData[0] = ucSegmentNumber;
		arrLegicCmdData[1] = ucStartOffset;

		// With null search data the length byte keeps Java's default 0 and null is passed as the
		// extra part, so an empty search needs no special case.
		if (arrSearchData != null)
		{
			// The length is cast to a byte and wraps above 255. For example, 256 bytes would be
			// sent as length 0 and 300 as 44, while the data itself still goes out in full.
			arrLegicCmdData[2] = (byte) arrSearchData.length;
		}

		byte[] arrSendBuffer = null;
		byte[] arrReceiveBuffer = null;

		// The search data is passed separately from the three header bytes, so the length byte and
		// the bytes that follow must describe the same array.
		arrSendBuffer = RFIDFunctions_LEGIC.mProtocol_LEGIC
				.getCommandToSend(
						(byte) 25,
						arrLegicCmdBranch, arrLegicCmdData, arrSearchData);
		if (bUseLegicDataframe)
		{
			arrReceiveBuffer = oInterface
					.sendAndReceive(
							RFIDFunctions_v4.mProtocol_v4
									.getCommandToSend(
											(byte) 112,
											CMDList_v4.LEGIC_Transparent,
											StdParams_v4.GET, arrSendBuffer),
							oInterface.isBtInterface(), false);
			// A null answer is thrown as CommunicationException.
			if (arrReceiveBuffer == null)
			{
				throw new CommunicationException();
			}

			// A nonzero v4 result is thrown before the nested answer is read.
			if (RFIDFunctions_v4.mProtocol_v4.getResultByte(arrReceiveBuffer) != 0)
			{
				throw new ReaderErrorException(
						RFIDFunctions_v4.mProtocol_v4
								.getResultByte(arrReceiveBuffer));
			}
			byte[] arrLegicAnswer = RFIDFunctions_v4.mProtocol_v4
					.getDataBytes(arrReceiveBuffer);

			// The LEGIC result, including a miss, is returned rather than thrown.
			return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC
					.getResultByte(arrLegicAnswer),
					RFIDFunctions_LEGIC.mProtocol_LEGIC
							.getDataBytes(arrLegicAnswer));
		}
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(oInterface,
				arrSendBuffer);
	}

	public static CommandAnswerInfo connectable(
			CommunicationInterface oInterface, byte[] arrUID)
			throws MssException
	{
		// Defaults to the plain data path.
		return connectable(oInterface, false, arrUID);
	}

	/**
	 * 
	 * @param oInterface Tx/RxInterface
	 * @param bUseLegicDataframe 
	 * false = send byte array via Pro#2/MR data.
	 * true = send byte array via Pro#2/MR LegicDataframe.
	 * @param arrUID 8 byte UID 
	 * @return CommandAnswerInfo
	 * @throws MssException
	 *             Thrown exceptions: ReaderErrorException,
	 *             CommunicationException
	 */
	public static CommandAnswerInfo connectable(
			CommunicationInterface oInterface, boolean bUseLegicDataframe,
			byte[] arrUID)
			throws MssException
	{
		byte[] arrLegicCmdBranch = null;
		byte[] arrSendBuffer = null;
		byte[] arrReceiveBuffer = null;

		// The UID array is the entire command data and is not checked here.
		arrSendBuffer = RFIDFunctions_LEGIC.mProtocol_LEGIC
				.getCommandToSend((byte) 60,
						arrLegicCmdBranch, arrUID, null);
		if (bUseLegicDataframe)
		{
			arrReceiveBuffer = oInterface
					.sendAndReceive(
							RFIDFunctions_v4.mProtocol_v4
									.getCommandToSend(
											(byte) 112,
											CMDList_v4.LEGIC_Transparent,
											StdParams_v4.GET, arrSendBuffer),
							oInterface.isBtInterface(), false);
			// A null answer is thrown as CommunicationException.
			if (arrReceiveBuffer == null)
			{
				throw new CommunicationException();
			}

			// A nonzero v4 result is thrown with its code.
			if (RFIDFunctions_v4.mProtocol_v4.getResultByte(arrReceiveBuffer) != 0)
			{
				throw new ReaderErrorException(
						RFIDFunctions_v4.mProtocol_v4
								.getResultByte(arrReceiveBuffer));
			}
			byte[] arrLegicAnswer = RFIDFunctions_v4.mProtocol_v4
					.getDataBytes(arrReceiveBuffer);

			// The nested LEGIC result and data are returned as received.
			return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC
					.getResultByte(arrLegicAnswer),
					RFIDFunctions_LEGIC.mProtocol_LEGIC
							.getDataBytes(arrLegicAnswer));
		}
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(oInterface,
				arrSendBuffer);
	}

	public static CommandAnswerInfo getFileInfo(
			CommunicationInterface oInterface, byte[] arrFileNumber)
			throws MssException
	{
		// Defaults to the plain data path.
		return getFileInfo(oInterface, false, arrFileNumber);
	}

	/**
	 * 
	 * @param oInterface Tx/RxInterface
	 * @param bUseLegicDataframe 
	 * false = send byte array via Pro#2/MR data.
	 * true = send byte array via Pro#2/MR LegicDataframe.
	 * @param arrFileNumber LEGIC AMS File Number
	 * @return CommandAnswerInfo
	 * @throws MssException
	 *             Thrown exceptions: ReaderErrorException,
	 *             CommunicationException
	 */
	public static CommandAnswerInfo getFileInfo(
			CommunicationInterface oInterface, boolean bUseLegicDataframe,
			byte[] arrFileNumber)
			throws MssException
	{
		byte[] arrLegicCmdBranch = null;
		byte[] arrSendBuffer = null;
		byte[] arrReceiveBuffer = null;

		// The file number array is sent verbatim. Its byte count and order are up to the caller.
		arrSendBuffer = RFIDFunctions_LEGIC.mProtocol_LEGIC
				.getCommandToSend(
						(byte) 58,
						arrLegicCmdBranch, arrFileNumber, null);
		if (bUseLegicDataframe)
		{
			arrReceiveBuffer = oInterface
					.sendAndReceive(
							RFIDFunctions_v4.mProtocol_v4
									.getCommandToSend(
											(byte) 112,
											CMDList_v4.LEGIC_Transparent,
											StdParams_v4.GET, arrSendBuffer),
							oInterface.isBtInterface(), false);
			// A null answer is thrown as CommunicationException.
			if (arrReceiveBuffer == null)
			{
				throw new CommunicationException();
			}

			// A nonzero v4 result is thrown before the LEGIC answer is parsed.
			if (RFIDFunctions_v4.mProtocol_v4.getResultByte(arrReceiveBuffer) != 0)
			{
				throw new ReaderErrorException(
						RFIDFunctions_v4.mProtocol_v4
								.getResultByte(arrReceiveBuffer));
			}
			byte[] arrLegicAnswer = RFIDFunctions_v4.mProtocol_v4
					.getDataBytes(arrReceiveBuffer);

			// The file information comes back as the LEGIC data bytes, with the LEGIC result
			// alongside.
			return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC
					.getResultByte(arrLegicAnswer),
					RFIDFunctions_LEGIC.mProtocol_LEGIC
							.getDataBytes(arrLegicAnswer));
		}
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(oInterface,
				arrSendBuffer);
	}

	public static CommandAnswerInfo switchFs(
			CommunicationInterface oInterface, byte ucFileSystemNumber)
			throws MssException
	{
		// Defaults to the plain data path.
		return switchFs(oInterface, false, ucFileSystemNumber);
	}

	/**
	 * 
	 * @param oInterface Tx/RxInterface
	 * @param bUseLegicDataframe 
	 * false = send byte array via Pro#2/MR data.
	 * true = send byte array via Pro#2/MR LegicDataframe.
	 * @param ucFileSystemNumber LEGIC AMS file system number
	 * @return CommandAnswerInfo
	 * @throws MssException
	 *             Thrown exceptions: ReaderErrorException,
	 *             CommunicationException
	 */
	public static CommandAnswerInfo switchFs(
			CommunicationInterface oInterface, boolean bUseLegicDataframe,
			byte ucFileSystemNumber)
			throws MssException
	{
		byte[] arrLegicCmdBranch = null;
		// The file system number is wrapped as a one-byte command data array, with all 8 bits
		// kept.
		byte[] arrLegicCmdData = new byte[]{ucFileSystemNumber};

		byte[] arrSendBuffer = null;
		byte[] arrReceiveBuffer = null;

		arrSendBuffer = RFIDFunctions_LEGIC.mProtocol_LEGIC
				.getCommandToSend(
						(byte) 34,
						arrLegicCmdBranch, arrLegicCmdData, null);
		if (bUseLegicDataframe)
		{
			arrReceiveBuffer = oInterface
					.sendAndReceive(
							RFIDFunctions_v4.mProtocol_v4
									.getCommandToSend(
											(byte) 112,
											CMDList_v4.LEGIC_Transparent,
											StdParams_v4.GET, arrSendBuffer),
							oInterface.isBtInterface(), false);
			// A null answer is thrown as CommunicationException.
			if (arrReceiveBuffer == null)
			{
				throw new CommunicationException();
			}

			// A nonzero v4 result is thrown with its code.
			if (RFIDFunctions_v4.mProtocol_v4.getResultByte(arrReceiveBuffer) != 0)
			{
				throw new ReaderErrorException(
						RFIDFunctions_v4.mProtocol_v4
								.getResultByte(arrReceiveBuffer));
			}
			byte[] arrLegicAnswer = RFIDFunctions_v4.mProtocol_v4
					.getDataBytes(arrReceiveBuffer);

			// The LEGIC result of the switch is returned, not thrown.
			return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC
					.getResultByte(arrLegicAnswer),
					RFIDFunctions_LEGIC.mProtocol_LEGIC
							.getDataBytes(arrLegicAnswer));
		}
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(oInterface,
				arrSendBuffer);
	}

	public static CommandAnswerInfo envelope(CommunicationInterface oInterface,
			byte[] arrEnvelopeNumber)
			throws MssException
	{
		// Defaults to the plain data path.
		return envelope(oInterface, false, arrEnvelopeNumber);
	}

	/**
	 * 
	 * @param oInterface Tx/RxInterface
	 * @param bUseLegicDataframe 
	 * false = send byte array via Pro#2/MR data.
	 * true = send byte array via Pro#2/MR LegicDataframe.
	 * @param arrEnvelopeNumber Envelope number
	 * @return CommandAnswerInfo
	 * @throws MssException
	 *             Thrown exceptions: ReaderErrorException,
	 *             CommunicationException
	 */
	public static CommandAnswerInfo envelope(CommunicationInterface oInterface,
			boolean bUseLegicDataframe, byte[] arrEnvelopeNumber)
			throws MssException
	{
		byte[] arrLegicCmdBranch = null;
		byte[] arrSendBuffer = null;
		byte[] arrReceiveBuffer = null;

		// The envelope number array is sent verbatim as command data. Unlike vcpAcceptTag, no
		// two-byte split happens here.
		arrSendBuffer = RFIDFunctions_LEGIC.mProtocol_LEGIC
				.getCommandToSend(
						(byte) 33,
						arrLegicCmdBranch, arrEnvelopeNumber, null);
		if (bUseLegicDataframe)
		{
			arrReceiveBuffer = oInterface
					.sendAndReceive(
							RFIDFunctions_v4.mProtocol_v4
									.getCommandToSend(
											(byte) 112,
											CMDList_v4.LEGIC_Transparent,
											StdParams_v4.GET, arrSendBuffer),
							oInterface.isBtInterface(), false);
			// A null answer is thrown as CommunicationException.
			if (arrReceiveBuffer == null)
			{
				throw new CommunicationException();
			}

			// A nonzero v4 result is thrown.
			if (RFIDFunctions_v4.mProtocol_v4.getResultByte(arrReceiveBuffer) != 0)
			{
				throw new ReaderErrorException(
						RFIDFunctions_v4.mProtocol_v4
								.getResultByte(arrReceiveBuffer));
			}
			byte[] arrLegicAnswer = RFIDFunctions_v4.mProtocol_v4
					.getDataBytes(arrReceiveBuffer);

			// The nested LEGIC result is returned.
			return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC
					.getResultByte(arrLegicAnswer),
					RFIDFunctions_LEGIC.mProtocol_LEGIC
							.getDataBytes(arrLegicAnswer));
		}
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(oInterface,
				arrSendBuffer);
	}

	public static CommandAnswerInfo mifare(CommunicationInterface oInterface,
			byte[] arrCardNumber)
			throws MssException
	{
		// Defaults to the plain data path.
		return mifare(oInterface, false, arrCardNumber);
	}

	/**
	 * 
	 * @param oInterface Tx/RxInterface
	 * @param bUseLegicDataframe 
	 * false = send byte array via Pro#2/MR data.
	 * true = send byte array via Pro#2/MR LegicDataframe.
	 * @param arrCardNumber LEGIC Mifare-&sim Card-Number of addressed Card
	 * @return CommandAnswerInfo
	 * @throws MssException
	 *             Thrown exceptions: ReaderErrorException,
	 *             CommunicationException
	 */
	public static CommandAnswerInfo mifare(CommunicationInterface oInterface,
			boolean bUseLegicDataframe, byte[] arrCardNumber)
			throws MssException
	{
		byte[] arrLegicCmdBranch = null;
		byte[] arrSendBuffer = null;
		byte[] arrReceiveBuffer = null;

		// The card number goes out as command data. hstAuth_B instead sends its array as the extra
		// part with null command data.
		arrSendBuffer = RFIDFunctions_LEGIC.mProtocol_LEGIC
				.getCommandToSend(
						(byte) 35,
						arrLegicCmdBranch, arrCardNumber, null);
		if (bUseLegicDataframe)
		{
			arrReceiveBuffer = oInterface
					.sendAndReceive(
							RFIDFunctions_v4.mProtocol_v4
									.getCommandToSend(
											(byte) 112,
											CMDList_v4.LEGIC_Transparent,
											StdParams_v4.GET, arrSendBuffer),
							oInterface.isBtInterface(), false);
			// A null answer is thrown as CommunicationException.
			if (arrReceiveBuffer == null)
			{
				throw new CommunicationException();
			}

			// A nonzero v4 result is thrown.
			if (RFIDFunctions_v4.mProtocol_v4.getResultByte(arrReceiveBuffer) != 0)
			{
				throw new ReaderErrorException(
						RFIDFunctions_v4.mProtocol_v4
								.getResultByte(arrReceiveBuffer));
			}
			byte[] arrLegicAnswer = RFIDFunctions_v4.mProtocol_v4
					.getDataBytes(arrReceiveBuffer);

			// The nested LEGIC result and data are returned.
			return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC
					.getResultByte(arrLegicAnswer),
					RFIDFunctions_LEGIC.mProtocol_LEGIC
							.getDataBytes(arrLegicAnswer));
		}
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(oInterface,
				arrSendBuffer);
	}

	public static CommandAnswerInfo insideSecure(
			CommunicationInterface oInterface, byte[] arrLegicCmdData)
			throws MssException
	{
		// Defaults to the plain data path.
		return insideSecure(oInterface, false, arrLegicCmdData);
	}

	/**
	 * 
	 * @param oInterface Tx/RxInterface
	 * @param bUseLegicDataframe 
	 * false = send byte array via Pro#2/MR data.
	 * true = send byte array via Pro#2/MR LegicDataframe.
	 * @param arrLegicCmdData Security code and command code
	 * @return CommandAnswerInfo
	 * @throws MssException
	 *             Thrown exceptions: ReaderErrorException,
	 *             CommunicationException
	 */
	public static CommandAnswerInfo insideSecure(
			CommunicationInterface oInterface, boolean bUseLegicDataframe,
			byte[] arrLegicCmdData)
			throws MssException
	{
		byte[] arrLegicCmdBranch = null;
		byte[] arrSendBuffer = null;
		byte[] arrReceiveBuffer = null;

		// The caller's array already holds the security code and the command code. This method
		// adds nothing and sends it verbatim.
		arrSendBuffer = RFIDFunctions_LEGIC.mProtocol_LEGIC
				.getCommandToSend(
						(byte) 85,
						arrLegicCmdBranch, arrLegicCmdData, null);
		if (bUseLegicDataframe)
		{
			arrReceiveBuffer = oInterface
					.sendAndReceive(
							RFIDFunctions_v4.mProtocol_v4
									.getCommandToSend(
											(byte) 112,
											CMDList_v4.LEGIC_Transparent,
											StdParams_v4.GET, arrSendBuffer),
							oInterface.isBtInterface(), false);
			// A null answer is thrown as CommunicationException.
			if (arrReceiveBuffer == null)
			{
				throw new CommunicationException();
			}

			// A nonzero v4 result is thrown.
			if (RFIDFunctions_v4.mProtocol_v4.getResultByte(arrReceiveBuffer) != 0)
			{
				throw new ReaderErrorException(
						RFIDFunctions_v4.mProtocol_v4
								.getResultByte(arrReceiveBuffer));
			}
			byte[] arrLegicAnswer = RFIDFunctions_v4.mProtocol_v4
					.getDataBytes(arrReceiveBuffer);

			// The answer of the inner command is returned as LEGIC result and data.
			return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC
					.getResultByte(arrLegicAnswer),
					RFIDFunctions_LEGIC.mProtocol_LEGIC
							.getDataBytes(arrLegicAnswer));
		}
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(oInterface,
				arrSendBuffer);
	}

	public static CommandAnswerInfo getWakeupReason(
			CommunicationInterface oInterface)
			throws MssException
	{
		// Defaults to the plain data path.
		return getWakeupReason(oInterface, false);
	}

	/**
	 * 
	 * @param oInterface Tx/RxInterface
	 * @param bUseLegicDataframe 
	 * false = send byte array via Pro#2/MR data.
	 * true = send byte array via Pro#2/MR LegicDataframe.
	 * @return CommandAnswerInfo
	 * @throws MssException
	 *             Thrown exceptions: ReaderErrorException,
	 *             CommunicationException
	 */
	public static CommandAnswerInfo getWakeupReason(
			CommunicationInterface oInterface, boolean bUseLegicDataframe)
			throws MssException
	{
		byte[] arrLegicCmdBranch = null;
		byte[] arrSendBuffer = null;
		byte[] arrReceiveBuffer = null;

		// This command carries no command data and no extra part. Both are passed as null.
		arrSendBuffer = RFIDFunctions_LEGIC.mProtocol_LEGIC
				.getCommandToSend((byte) 85,
						arrLegicCmdBranch, null, null);
		if (bUseLegicDataframe)
		{
			arrReceiveBuffer = oInterface
					.sendAndReceive(
							RFIDFunctions_v4.mProtocol_v4
									.getCommandToSend(
											(byte) 112,
											CMDList_v4.LEGIC_Transparent,
											StdParams_v4.GET, arrSendBuffer),
							oInterface.isBtInterface(), false);
			// A null answer is thrown as CommunicationException.
			if (arrReceiveBuffer == null)
			{
				throw new CommunicationException();
			}

			// A nonzero v4 result is thrown.
			if (RFIDFunctions_v4.mProtocol_v4.getResultByte(arrReceiveBuffer) != 0)
			{
				throw new ReaderErrorException(
						RFIDFunctions_v4.mProtocol_v4
								.getResultByte(arrReceiveBuffer));
			}
			byte[] arrLegicAnswer = RFIDFunctions_v4.mProtocol_v4
					.getDataBytes(arrReceiveBuffer);

			// The returned data bytes carry the answer. The result byte is left for the caller to
			// check.
			return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC
					.getResultByte(arrLegicAnswer),
					RFIDFunctions_LEGIC.mProtocol_LEGIC
							.getDataBytes(arrLegicAnswer));
		}
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(oInterface,
				arrSendBuffer);
	}

	public static CommandAnswerInfo read(CommunicationInterface oInterface,
			int nAddress, byte ucNumOfBytes)
			throws MssException
	{
		// Defaults to the plain data path.
		return read(oInterface, false, nAddress, ucNumOfBytes);
	}

	/**
	 * 
	 * @param oInterface Tx/RxInterface
	 * @param bUseLegicDataframe 
	 * false = send byte array via Pro#2/MR data.
	 * true = send byte array via Pro#2/MR LegicDataframe.
	 * @param nAddress Segment address
	 * @param ucNumOfBytes number of bytes to read
	 * @return CommandAnswerInfo
	 * @throws MssException
	 *             Thrown exceptions: ReaderErrorException,
	 *             CommunicationException
	 */
	public static CommandAnswerInfo read(CommunicationInterface oInterface,
			boolean bUseLegicDataframe, int nAddress, byte ucNumOfBytes)
			throws MssException
	{
		byte[] arrLegicCmdBranch = null;
		// Command data is three bytes: address high, address low, byte count.
		byte[] arrLegicCmdData = new byte[3];

		// The address is split big-endian and only its low 16 bits are kept. For example, 300
		// gives 0x01 0x2C, and 70000 (0x11170) gives 0x11 0x70, silently landing at another
		// address.
		arrLegicCmdData[0] = (byte) (nAddress >> 8);
		arrLegicCmdData[1] = (byte) nAddress;
		// The count is one byte, so a request above 127 is passed as a negative Java byte with the
		// same bit pattern.
		arrLegicCmdData[2] = ucNumOfBytes;

		byte[] arrSendBuffer = null;
		byte[] arrReceiveBuffer = null;

		arrSendBuffer = RFIDFunctions_LEGIC.mProtocol_LEGIC
				.getCommandToSend(
						(byte) 5,
						arrLegicCmdBranch, arrLegicCmdData, null);
		if (bUseLegicDataframe)
		{
			arrReceiveBuffer = oInterface
					.sendAndReceive(
							RFIDFunctions_v4.mProtocol_v4
									.getCommandToSend(
											(byte) 112,
											CMDList_v4.LEGIC_Transparent,
											StdParams_v4.GET, arrSendBuffer),
							oInterface.isBtInterface(), false);
			// A null answer is thrown as CommunicationException.
			if (arrReceiveBuffer == null)
			{
				throw new CommunicationException();
			}

			// A nonzero v4 result is thrown, and no read data is returned.
			if (RFIDFunctions_v4.mProtocol_v4.getResultByte(arrReceiveBuffer) != 0)
			{
				throw new ReaderErrorException(
						RFIDFunctions_v4.mProtocol_v4
								.getResultByte(arrReceiveBuffer));
			}
			byte[] arrLegicAnswer = RFIDFunctions_v4.mProtocol_v4
					.getDataBytes(arrReceiveBuffer);

			// The read bytes are the LEGIC data part. A LEGIC-level read failure only shows in the
			// result byte.
			return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC
					.getResultByte(arrLegicAnswer),
					RFIDFunctions_LEGIC.mProtocol_LEGIC
							.getDataBytes(arrLegicAnswer));
		}
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(oInterface,
				arrSendBuffer);
	}

	public static CommandAnswerInfo write(CommunicationInterface oInterface,
			int nAddress, byte[] arrWriteData)
			throws MssException
	{
		// Defaults to the plain data path.
		return write(oInterface, false, nAddress, arrWriteData);
	}

	/**
	 * 
	 * @param oInterface Tx/RxInterface
	 * @param bUseLegicDataframe 
	 * false = send byte array via Pro#2/MR data.
	 * true = send byte array via Pro#2/MR LegicDataframe.
	 * @param nAddress Segment address
	 * @param arrWriteData array with 0..61 byte of data to write
	 * @return CommandAnswerInfo
	 * @throws MssException
	 *             Thrown exceptions: ReaderErrorException,
	 *             CommunicationException
	 */
	public static CommandAnswerInfo write(CommunicationInterface oInterface,
			boolean bUseLegicDataframe, int nAddress, byte[] arrWriteData)
			throws MssException
	{
		byte[] arrLegicCmdBranch = null;
		// Command data is three bytes: address high, address low, data length. The bytes to write
		// follow as the extra part.
		byte[] arrLegicCmdData = new byte[3];

		// Same big-endian split as read. Only the low 16 bits of the address reach the frame.
		arrLegicCmdData[0] = (byte) (nAddress >> 8);
		arrLegicCmdData[1] = (byte) nAddress;
		// The length is read from the array, so a null arrWriteData throws NullPointerException
		// here before anything is sent. Lengths above 255 wrap, so 256 is sent as 0.
		arrLegicCmdData[2] = (byte) arrWriteData.length;

		byte[] arrSendBuffer = null;
		byte[] arrReceiveBuffer = null;

		arrSendBuffer = RFIDFunctions_LEGIC.mProtocol_LEGIC
				.getCommandToSend(
						(byte) 4,
						arrLegicCmdBranch, arrLegicCmdData, arrWriteData);
		if (bUseLegicDataframe)
		{
			arrReceiveBuffer = oInterface
					.sendAndReceive(
							RFIDFunctions_v4.mProtocol_v4
									.getCommandToSend(
											(byte) 112,
											CMDList_v4.LEGIC_Transparent,
											StdParams_v4.GET, arrSendBuffer),
							oInterface.isBtInterface(), false);
			// A null answer is thrown as CommunicationException.
			if (arrReceiveBuffer == null)
			{
				throw new CommunicationException();
			}

			// A nonzero v4 result is thrown. Whether the tag was written is then unknown to this
			// method.
			if (RFIDFunctions_v4.mProtocol_v4.getResultByte(arrReceiveBuffer) != 0)
			{
				throw new ReaderErrorException(
						RFIDFunctions_v4.mProtocol_v4
								.getResultByte(arrReceiveBuffer));
			}
			byte[] arrLegicAnswer = RFIDFunctions_v4.mProtocol_v4
					.getDataBytes(arrReceiveBuffer);

			// The LEGIC result of the write is returned, not thrown.
			return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC
					.getResultByte(arrLegicAnswer),
					RFIDFunctions_LEGIC.mProtocol_LEGIC
							.getDataBytes(arrLegicAnswer));
		}
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(oInterface,
				arrSendBuffer);
	}

	public static CommandAnswerInfo makeCrc(
			CommunicationInterface oInterface, byte ucSegmentNumber,
			int nStartOffset, int nStopOffset, byte ucStartMode)
			throws MssException
	{
		// Defaults to the plain data path.
		return makeCrc(oInterface, false, ucSegmentNumber, nStartOffset,
				nStopOffset, ucStartMode);
	}

	/**
	 * 
	 * @param oInterface Tx/RxInterface
	 * @param bUseLegicDataframe 
	 * false = send byte array via Pro#2/MR data.
	 * true = send byte array via Pro#2/MR LegicDataframe.
	 * @param ucSegmentNumber 1..7 Segment Number
	 * @param nStartOffset Crc calculation start offset
	 * @param nStopOffset Crc calculation stop offset
	 * @param ucStartMode Crc calculation start mode
	 * @return CommandAnswerInfo
	 * @throws MssException
	 *             Thrown exceptions: ReaderErrorException,
	 *             CommunicationException
	 */
	public static CommandAnswerInfo makeCrc(
			CommunicationInterface oInterface, boolean bUseLegicDataframe,
			byte ucSegmentNumber, int nStartOffset, int nStopOffset,
			byte ucStartMode)
			throws MssException
	{
		byte[] arrLegicCmdBranch = null;
		// Command data is six bytes: segment, start high, start low, stop high, stop low, start
		// mode.
		byte[] arrLegicCmdData = new byte[6];

		arrLegicCmdData[0] = ucSegmentNumber;
		// Both offsets are split big-endian to 16 bits. Start 16 and stop 511 give 0x00 0x10 0x01
		// 0xFF, and higher bits are dropped.
		arrLegicCmdData[1] = (byte) (nStartOffset >> 8);
		arrLegicCmdData[2] = (byte) nStartOffset;
		arrLegicCmdData[3] = (byte) (nStopOffset >> 8);
		arrLegicCmdData[4] = (byte) nStopOffset;
		arrLegicCmdData[5] = ucStartMode;

		byte[] arrSendBuffer = null;
		byte[] arrReceiveBuffer = null;

		arrSendBuffer = RFIDFunctions_LEGIC.mProtocol_LEGIC
				.getCommandToSend(
						(byte) 6,
						arrLegicCmdBranch, arrLegicCmdData, null);
		if (bUseLegicDataframe)
		{
			arrReceiveBuffer = oInterface
					.sendAndReceive(
							RFIDFunctions_v4.mProtocol_v4
									.getCommandToSend(
											(byte) 112,
											CMDList_v4.LEGIC_Transparent,
											StdParams_v4.GET, arrSendBuffer),
							oInterface.isBtInterface(), false);
			// A null answer is thrown as CommunicationException.
			if (arrReceiveBuffer == null)
			{
				throw new CommunicationException();
			}

			// A nonzero v4 result is thrown.
			if (RFIDFunctions_v4.mProtocol_v4.getResultByte(arrReceiveBuffer) != 0)
			{
				throw new ReaderErrorException(
						RFIDFunctions_v4.mProtocol_v4
								.getResultByte(arrReceiveBuffer));
			}
			byte[] arrLegicAnswer = RFIDFunctions_v4.mProtocol_v4
					.getDataBytes(arrReceiveBuffer);

			// The LEGIC result and data of the calculation are returned.
			return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC
					.getResultByte(arrLegicAnswer),
					RFIDFunctions_LEGIC.mProtocol_LEGIC
							.getDataBytes(arrLegicAnswer));
		}
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(oInterface,
				arrSendBuffer);
	}

	public static CommandAnswerInfo checkCrc(
			CommunicationInterface oInterface, byte ucSegmentNumber,
			int nStartOffset, int nStopOffset, byte ucStartMode)
			throws MssException
	{
		// Defaults to the plain data path.
		return checkCrc(oInterface, false, ucSegmentNumber, nStartOffset,
				nStopOffset, ucStartMode);
	}

	/**
	 * 
	 * @param oInterface Tx/RxInterface
	 * @param bUseLegicDataframe 
	 * false = send byte array via Pro#2/MR data.
	 * true = send byte array via Pro#2/MR LegicDataframe.
	 * @param ucSegmentNumber 1..7 Segment number
	 * @param nStartOffset CRC calculation start offset
	 * @param nStopOffset CRC calculation stop offset
	 * @param ucStartMode CRC calculation start mode
	 * @return CommandAnswerInfo
	 * @throws MssException
	 *             Thrown exceptions: ReaderErrorException,
	 *             CommunicationException
	 */
	public static CommandAnswerInfo checkCrc(
			CommunicationInterface oInterface, boolean bUseLegicDataframe,
			byte ucSegmentNumber, int nStartOffset, int nStopOffset,
			byte ucStartMode)
			throws MssException
	{
		byte[] arrLegicCmdBranch = null;
		// Same six-byte layout as makeCrc. Only the command code differs, so changes to one layout
		// should be matched in the other.
		byte[] arrLegicCmdData = new byte[6];

		arrLegicCmdData[0] = ucSegmentNumber;
		// Offsets are big-endian 16-bit values, and anything above 65535 is truncated.
		arrLegicCmdData[1] = (byte) (nStartOffset >> 8);
		arrLegicCmdData[2] = (byte) nStartOffset;
		arrLegicCmdData[3] = (byte) (nStopOffset >> 8);
		arrLegicCmdData[4] = (byte) nStopOffset;
		arrLegicCmdData[5] = ucStartMode;

		byte[] arrSendBuffer = null;
		byte[] arrReceiveBuffer = null;

		arrSendBuffer = RFIDFunctions_LEGIC.mProtocol_LEGIC
				.getCommandToSend(
						(byte) 7,
						arrLegicCmdBranch, arrLegicCmdData, null);
		if (bUseLegicDataframe)
		{
			arrReceiveBuffer = oInterface
					.sendAndReceive(
							RFIDFunctions_v4.mProtocol_v4
									.getCommandToSend(
											(byte) 112,
											CMDList_v4.LEGIC_Transparent,
											StdParams_v4.GET, arrSendBuffer),
							oInterface.isBtInterface(), false);
			// A null answer is thrown as CommunicationException.
			if (arrReceiveBuffer == null)
			{
				throw new CommunicationException();
			}

			// A nonzero v4 result is thrown.
			if (RFIDFunctions_v4.mProtocol_v4.getResultByte(arrReceiveBuffer) != 0)
			{
				throw new ReaderErrorException(
						RFIDFunctions_v4.mProtocol_v4
								.getResultByte(arrReceiveBuffer));
			}
			byte[] arrLegicAnswer = RFIDFunctions_v4.mProtocol_v4
					.getDataBytes(arrReceiveBuffer);

			// A CRC mismatch reported by the LEGIC layer comes back in the result byte, not as an
			// exception.
			return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC
					.getResultByte(arrLegicAnswer),
					RFIDFunctions_LEGIC.mProtocol_LEGIC
							.getDataBytes(arrLegicAnswer));
		}
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(oInterface,
				arrSendBuffer);
	}

	public static CommandAnswerInfo selectUserKey(
			CommunicationInterface oInterface, byte ucKeyNumber)
			throws MssException
	{
		// Defaults to the plain data path.
		return selectUserKey(oInterface, false, ucKeyNumber);
	}

	/**
	 * 
	 * @param oInterface Tx/RxInterface
	 * @param bUseLegicDataframe 
	 * false = send byte array via Pro#2/MR data.
	 * true = send byte array via Pro#2/MR LegicDataframe.
	 * @param ucKeyNumber User key number
	 * @return CommandAnswerInfo
	 * @throws MssException
	 *             Thrown exceptions: ReaderErrorException,
	 *             CommunicationException
	 */
	public static CommandAnswerInfo selectUserKey(
			CommunicationInterface oInterface, boolean bUseLegicDataframe,
			byte ucKeyNumber)
			throws MssException
	{
		byte[] arrLegicCmdBranch = null;
		byte[] arrSendBuffer = null;
		byte[] arrReceiveBuffer = null;

		// The key number is wrapped inline as a one-byte command data array.
		arrSendBuffer = RFIDFunctions_LEGIC.mProtocol_LEGIC
				.getCommandToSend(
						(byte) 28,
						arrLegicCmdBranch, new byte[]{ucKeyNumber}, null);
		if (bUseLegicDataframe)
		{
			arrReceiveBuffer = oInterface
					.sendAndReceive(
							RFIDFunctions_v4.mProtocol_v4
									.getCommandToSend(
											(byte) 112,
											CMDList_v4.LEGIC_Transparent,
											StdParams_v4.GET, arrSendBuffer),
							oInterface.isBtInterface(), false);
			// A null answer is thrown as CommunicationException.
			if (arrReceiveBuffer == null)
			{
				throw new CommunicationException();
			}

			// A nonzero v4 result is thrown.
			if (RFIDFunctions_v4.mProtocol_v4.getResultByte(arrReceiveBuffer) != 0)
			{
				throw new ReaderErrorException(
						RFIDFunctions_v4.mProtocol_v4
								.getResultByte(arrReceiveBuffer));
			}
			byte[] arrLegicAnswer = RFIDFunctions_v4.mProtocol_v4
					.getDataBytes(arrReceiveBuffer);

			// The nested LEGIC result is returned.
			return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC
					.getResultByte(arrLegicAnswer),
					RFIDFunctions_LEGIC.mProtocol_LEGIC
							.getDataBytes(arrLegicAnswer));
		}
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(oInterface,
				arrSendBuffer);
	}

	public static CommandAnswerInfo lcMessage(
			CommunicationInterface oInterface, byte[] arrOsCmdData)
			throws MssException
	{
		// Defaults to the plain data path.
		return lcMessage(oInterface, false, arrOsCmdData);
	}

	/**
	 * 
	 * @param oInterface Tx/RxInterface
	 * @param bUseLegicDataframe 
	 * false = send byte array via Pro#2/MR data.
	 * true = send byte array via Pro#2/MR LegicDataframe.
	 * @param arrOsCmdData Message control code, User key and Message type
	 * @return CommandAnswerInfo
	 * @throws MssException
	 *             Thrown exceptions: ReaderErrorException,
	 *             CommunicationException
	 */
	public static CommandAnswerInfo lcMessage(
			CommunicationInterface oInterface, boolean bUseLegicDataframe,
			byte[] arrOsCmdData)
			throws MssException
	{
		byte[] arrLegicCmdBranch = null;
		byte[] arrSendBuffer = null;
		byte[] arrReceiveBuffer = null;

		// Control code, user key and message type must already be packed in the caller's array. It
		// is sent verbatim.
		arrSendBuffer = RFIDFunctions_LEGIC.mProtocol_LEGIC
				.getCommandToSend(
						(byte) 59,
						arrLegicCmdBranch, arrOsCmdData, null);
		if (bUseLegicDataframe)
		{
			arrReceiveBuffer = oInterface
					.sendAndReceive(
							RFIDFunctions_v4.mProtocol_v4
									.getCommandToSend(
											(byte) 112,
											CMDList_v4.LEGIC_Transparent,
											StdParams_v4.GET, arrSendBuffer),
							oInterface.isBtInterface(), false);
			// A null answer is thrown as CommunicationException.
			if (arrReceiveBuffer == null)
			{
				throw new CommunicationException();
			}

			// A nonzero v4 result is thrown.
			if (RFIDFunctions_v4.mProtocol_v4.getResultByte(arrReceiveBuffer) != 0)
			{
				throw new ReaderErrorException(
						RFIDFunctions_v4.mProtocol_v4
								.getResultByte(arrReceiveBuffer));
			}
			byte[] arrLegicAnswer = RFIDFunctions_v4.mProtocol_v4
					.getDataBytes(arrReceiveBuffer);

			// The nested LEGIC result and data are returned.
			return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC
					.getResultByte(arrLegicAnswer),
					RFIDFunctions_LEGIC.mProtocol_LEGIC
							.getDataBytes(arrLegicAnswer));
		}
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(oInterface,
				arrSendBuffer);
	}

	public static CommandAnswerInfo bleGetDeviceInfo(
			CommunicationInterface oInterface, byte[] arrOsCmdData)
			throws MssException
	{
		// Defaults to the plain data path.
		return bleGetDeviceInfo(oInterface, false, arrOsCmdData);
	}

	/**
	 * 
	 * @param oInterface Tx/RxInterface
	 * @param bUseLegicDataframe 
	 * false = send byte array via Pro#2/MR data.
	 * true = send byte array via Pro#2/MR LegicDataframe.
	 * @param arrOsCmdData	Option
	 * @return CommandAnswerInfo
	 * @throws MssException
	 *             Thrown exceptions: ReaderErrorException,
	 *             CommunicationException
	 */
	public static CommandAnswerInfo bleGetDeviceInfo(
			CommunicationInterface oInterface, boolean bUseLegicDataframe,
			byte[] arrOsCmdData)
			throws MssException
	{
		byte[] arrLegicCmdBranch = null;
		byte[] arrSendBuffer = null;
		byte[] arrReceiveBuffer = null;

		// The option bytes are sent verbatim, and null sends no command data.
		arrSendBuffer = RFIDFunctions_LEGIC.mProtocol_LEGIC
				.getCommandToSend(
						(byte) 70,
						arrLegicCmdBranch, arrOsCmdData, null);
		if (bUseLegicDataframe)
		{
			arrReceiveBuffer = oInterface
					.sendAndReceive(
							RFIDFunctions_v4.mProtocol_v4
									.getCommandToSend(
											(byte) 112,
											CMDList_v4.LEGIC_Transparent,
											StdParams_v4.GET, arrSendBuffer),
							oInterface.isBtInterface(), false);
			// A null answer is thrown as CommunicationException.
			if (arrReceiveBuffer == null)
			{
				throw new CommunicationException();
			}

			// A nonzero v4 result is thrown.
			if (RFIDFunctions_v4.mProtocol_v4.getResultByte(arrReceiveBuffer) != 0)
			{
				throw new ReaderErrorException(
						RFIDFunctions_v4.mProtocol_v4
								.getResultByte(arrReceiveBuffer));
			}
			byte[] arrLegicAnswer = RFIDFunctions_v4.mProtocol_v4
					.getDataBytes(arrReceiveBuffer);

			// The device info arrives as LEGIC data bytes.
			return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC
					.getResultByte(arrLegicAnswer),
					RFIDFunctions_LEGIC.mProtocol_LEGIC
							.getDataBytes(arrLegicAnswer));
		}
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(oInterface,
				arrSendBuffer);
	}

	public static CommandAnswerInfo bleGetLinkParameter(
			CommunicationInterface oInterface, byte[] arrOsCmdData)
			throws MssException
	{
		// Defaults to the plain data path.
		return bleGetLinkParameter(oInterface, false, arrOsCmdData);
	}

	/**
	 * 
	 * @param oInterface Tx/RxInterface
	 * @param bUseLegicDataframe 
	 * false = send byte array via Pro#2/MR data.
	 * true = send byte array via Pro#2/MR LegicDataframe.
	 * @param arrOsCmdData	Option
	 * @return CommandAnswerInfo
	 * @throws MssException
	 *             Thrown exceptions: ReaderErrorException,
	 *             CommunicationException
	 */
	public static CommandAnswerInfo bleGetLinkParameter(
			CommunicationInterface oInterface, boolean bUseLegicDataframe,
			byte[] arrOsCmdData)
			throws MssException
	{
		byte[] arrLegicCmdBranch = null;
		byte[] arrSendBuffer = null;
		byte[] arrReceiveBuffer = null;

		// The option bytes are passed verbatim as command data.
		arrSendBuffer = RFIDFunctions_LEGIC.mProtocol_LEGIC
				.getCommandToSend(
						(byte) 71,
						arrLegicCmdBranch, arrOsCmdData, null);
		if (bUseLegicDataframe)
		{
			arrReceiveBuffer = oInterface
					.sendAndReceive(
							RFIDFunctions_v4.mProtocol_v4
									.getCommandToSend(
											(byte) 112,
											CMDList_v4.LEGIC_Transparent,
											StdParams_v4.GET, arrSendBuffer),
							oInterface.isBtInterface(), false);
			// A null answer is thrown as CommunicationException.
			if (arrReceiveBuffer == null)
			{
				throw new CommunicationException();
			}

			// A nonzero v4 result is thrown.
			if (RFIDFunctions_v4.mProtocol_v4.getResultByte(arrReceiveBuffer) != 0)
			{
				throw new ReaderErrorException(
						RFIDFunctions_v4.mProtocol_v4
								.getResultByte(arrReceiveBuffer));
			}
			byte[] arrLegicAnswer = RFIDFunctions_v4.mProtocol_v4
					.getDataBytes(arrReceiveBuffer);

			// The link parameters arrive as LEGIC data bytes.
			return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC
					.getResultByte(arrLegicAnswer),
					RFIDFunctions_LEGIC.mProtocol_LEGIC
							.getDataBytes(arrLegicAnswer));
		}
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(oInterface,
				arrSendBuffer);
	}

	public static CommandAnswerInfo bleSetLinkParameter(
			CommunicationInterface oInterface, byte[] arrOsCmdData)
			throws MssException
	{
		// Defaults to the plain data path.
		return bleSetLinkParameter(oInterface, false, arrOsCmdData);
	}

	/**
	 * 
	 * @param oInterface Tx/RxInterface
	 * @param bUseLegicDataframe 
	 * false = send byte array via Pro#2/MR data.
	 * true = send byte array via Pro#2/MR LegicDataframe.
	 * @param arrOsCmdData	LE link param array
	 * @return CommandAnswerInfo
	 * @throws MssException
	 *             Thrown exceptions: ReaderErrorException,
	 *             CommunicationException
	 */
	public static CommandAnswerInfo bleSetLinkParameter(
			CommunicationInterface oInterface, boolean bUseLegicDataframe,
			byte[] arrOsCmdData)
			throws MssException
	{
		byte[] arrLegicCmdBranch = null;
		byte[] arrSendBuffer = null;
		byte[] arrReceiveBuffer = null;

		// The link parameter array is sent as given. No layout or length check happens here.
		arrSendBuffer = RFIDFunctions_LEGIC.mProtocol_LEGIC
				.getCommandToSend(
						(byte) 72,
						arrLegicCmdBranch, arrOsCmdData, null);
		if (bUseLegicDataframe)
		{
			arrReceiveBuffer = oInterface
					.sendAndReceive(
							RFIDFunctions_v4.mProtocol_v4
									.getCommandToSend(
											(byte) 112,
											CMDList_v4.LEGIC_Transparent,
											StdParams_v4.GET, arrSendBuffer),
							oInterface.isBtInterface(), false);
			// A null answer is thrown as CommunicationException.
			if (arrReceiveBuffer == null)
			{
				throw new CommunicationException();
			}

			// A nonzero v4 result is thrown.
			if (RFIDFunctions_v4.mProtocol_v4.getResultByte(arrReceiveBuffer) != 0)
			{
				throw new ReaderErrorException(
						RFIDFunctions_v4.mProtocol_v4
								.getResultByte(arrReceiveBuffer));
			}
			byte[] arrLegicAnswer = RFIDFunctions_v4.mProtocol_v4
					.getDataBytes(arrReceiveBuffer);

			// The nested LEGIC result is returned.
			return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC
					.getResultByte(arrLegicAnswer),
					RFIDFunctions_LEGIC.mProtocol_LEGIC
							.getDataBytes(arrLegicAnswer));
		}
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(oInterface,
				arrSendBuffer);
	}

	public static CommandAnswerInfo bleServer(
			CommunicationInterface oInterface, byte[] arrOsCmdData)
			throws MssException
	{
		// Defaults to the plain data path.
		return bleServer(oInterface, false, arrOsCmdData);
	}

	/**
	 * 
	 * @param oInterface Tx/RxInterface
	 * @param bUseLegicDataframe 
	 * false = send byte array via Pro#2/MR data.
	 * true = send byte array via Pro#2/MR LegicDataframe.
	 * @param arrOsCmdData LE-Server parameter
	 * @return CommandAnswerInfo
	 * @throws MssException
	 *             Thrown exceptions: ReaderErrorException,
	 *             CommunicationException
	 */
	public static CommandAnswerInfo bleServer(
			CommunicationInterface oInterface, boolean bUseLegicDataframe,
			byte[] arrOsCmdData)
			throws MssException
	{
		byte[] arrLegicCmdBranch = null;
		byte[] arrSendBuffer = null;
		byte[] arrReceiveBuffer = null;

		// The server parameters are passed verbatim as command data.
		arrSendBuffer = RFIDFunctions_LEGIC.mProtocol_LEGIC
				.getCommandToSend(
						(byte) 91,
						arrLegicCmdBranch, arrOsCmdData, null);
		if (bUseLegicDataframe)
		{
			arrReceiveBuffer = oInterface
					.sendAndReceive(
							RFIDFunctions_v4.mProtocol_v4
									.getCommandToSend(
											(byte) 112,
											CMDList_v4.LEGIC_Transparent,
											StdParams_v4.GET, arrSendBuffer),
							oInterface.isBtInterface(), false);
			// A null answer is thrown as CommunicationException.
			if (arrReceiveBuffer == null)
			{
				throw new CommunicationException();
			}

			// A nonzero v4 result is thrown.
			if (RFIDFunctions_v4.mProtocol_v4.getResultByte(arrReceiveBuffer) != 0)
			{
				throw new ReaderErrorException(
						RFIDFunctions_v4.mProtocol_v4
								.getResultByte(arrReceiveBuffer));
			}
			byte[] arrLegicAnswer = RFIDFunctions_v4.mProtocol_v4
					.getDataBytes(arrReceiveBuffer);

			// The nested LEGIC result and data are returned.
			return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC
					.getResultByte(arrLegicAnswer),
					RFIDFunctions_LEGIC.mProtocol_LEGIC
							.getDataBytes(arrLegicAnswer));
		}
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(oInterface,
				arrSendBuffer);
	}

	public static CommandAnswerInfo blePollEvent(
			CommunicationInterface oInterface)
			throws MssException
	{
		// Defaults to the plain data path.
		return blePollEvent(oInterface, false);
	}

	/**
	 * 
	 * @param oInterface Tx/RxInterface
	 * @param bUseLegicDataframe 
	 * false = send byte array via Pro#2/MR data.
	 * true = send byte array via Pro#2/MR LegicDataframe.
	 * @return CommandAnswerInfo
	 * @throws MssException
	 *             Thrown exceptions: ReaderErrorException,
	 *             CommunicationException
	 */
	public static CommandAnswerInfo blePollEvent(
			CommunicationInterface oInterface, boolean bUseLegicDataframe)
			throws MssException
	{
		byte[] arrLegicCmdBranch = null;
		byte[] arrSendBuffer = null;
		byte[] arrReceiveBuffer = null;

		// A poll carries no data. Both data arguments are null.
		arrSendBuffer = RFIDFunctions_LEGIC.mProtocol_LEGIC
				.getCommandToSend(
						(byte) 92,
						arrLegicCmdBranch, null, null);
		if (bUseLegicDataframe)
		{
			arrReceiveBuffer = oInterface
					.sendAndReceive(
							RFIDFunctions_v4.mProtocol_v4
									.getCommandToSend(
											(byte) 112,
											CMDList_v4.LEGIC_Transparent,
											StdParams_v4.GET, arrSendBuffer),
							oInterface.isBtInterface(), false);
			// A null answer is thrown as CommunicationException.
			if (arrReceiveBuffer == null)
			{
				throw new CommunicationException();
			}

			// A nonzero v4 result is thrown.
			if (RFIDFunctions_v4.mProtocol_v4.getResultByte(arrReceiveBuffer) != 0)
			{
				throw new ReaderErrorException(
						RFIDFunctions_v4.mProtocol_v4
								.getResultByte(arrReceiveBuffer));
			}
			byte[] arrLegicAnswer = RFIDFunctions_v4.mProtocol_v4
					.getDataBytes(arrReceiveBuffer);

			// Any event is reported through the returned LEGIC data bytes.
			return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC
					.getResultByte(arrLegicAnswer),
					RFIDFunctions_LEGIC.mProtocol_LEGIC
							.getDataBytes(arrLegicAnswer));
		}
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(oInterface,
				arrSendBuffer);
	}

	public static CommandAnswerInfo bleEnvelope(
			CommunicationInterface oInterface, byte[] arrConnectionHandle)
			throws MssException
	{
		// Defaults to the plain data path.
		return bleEnvelope(oInterface, false, arrConnectionHandle);
	}

	/**
	 * 
	 * @param oInterface Tx/RxInterface
	 * @param bUseLegicDataframe 
	 * false = send byte array via Pro#2/MR data.
	 * true = send byte array via Pro#2/MR LegicDataframe.
	 * @param arrConnectionHandle Connection handle
	 * @return CommandAnswerInfo
	 * @throws MssException
	 *             Thrown exceptions: ReaderErrorException,
	 *             CommunicationException
	 */
	public static CommandAnswerInfo bleEnvelope(
			CommunicationInterface oInterface, boolean bUseLegicDataframe,
			byte[] arrConnectionHandle)
			throws MssException
	{
		byte[] arrLegicCmdBranch = null;
		byte[] arrSendBuffer = null;
		byte[] arrReceiveBuffer = null;

		// The connection handle array is sent verbatim as command data.
		arrSendBuffer = RFIDFunctions_LEGIC.mProtocol_LEGIC
				.getCommandToSend(
						(byte) 73,
						arrLegicCmdBranch, arrConnectionHandle, null);
		if (bUseLegicDataframe)
		{
			arrReceiveBuffer = oInterface
					.sendAndReceive(
							RFIDFunctions_v4.mProtocol_v4
									.getCommandToSend(
											(byte) 112,
											CMDList_v4.LEGIC_Transparent,
											StdParams_v4.GET, arrSendBuffer),
							oInterface.isBtInterface(), false);
			// A null answer is thrown as CommunicationException.
			if (arrReceiveBuffer == null)
			{
				throw new CommunicationException();
			}

			// A nonzero v4 result is thrown.
			if (RFIDFunctions_v4.mProtocol_v4.getResultByte(arrReceiveBuffer) != 0)
			{
				throw new ReaderErrorException(
						RFIDFunctions_v4.mProtocol_v4
								.getResultByte(arrReceiveBuffer));
			}
			byte[] arrLegicAnswer = RFIDFunctions_v4.mProtocol_v4
					.getDataBytes(arrReceiveBuffer);

			// The nested LEGIC result and data are returned.
			return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC
					.getResultByte(arrLegicAnswer),
					RFIDFunctions_LEGIC.mProtocol_LEGIC
							.getDataBytes(arrLegicAnswer));
		}
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(oInterface,
				arrSendBuffer);
	}

	public static CommandAnswerInfo bleTerminateLink(
			CommunicationInterface oInterface)
			throws MssException
	{
		// Defaults to the plain data path.
		return bleTerminateLink(oInterface, false);
	}

	/**
	 * 
	 * @param oInterface Tx/RxInterface
	 * @param bUseLegicDataframe 
	 * false = send byte array via Pro#2/MR data.
	 * true = send byte array via Pro#2/MR LegicDataframe.
	 * @return CommandAnswerInfo
	 * @throws MssException
	 *             Thrown exceptions: ReaderErrorException,
	 *             CommunicationException
	 */
	public static CommandAnswerInfo bleTerminateLink(
			CommunicationInterface oInterface, boolean bUseLegicDataframe)
			throws MssException
	{
		byte[] arrLegicCmdBranch = null;
		byte[] arrSendBuffer = null;
		byte[] arrReceiveBuffer = null;

		// Terminating the link takes no data. Both data arguments are null.
		arrSendBuffer = RFIDFunctions_LEGIC.mProtocol_LEGIC
				.getCommandToSend(
						(byte) 74,
						arrLegicCmdBranch, null, null);
		if (bUseLegicDataframe)
		{
			arrReceiveBuffer = oInterface
					.sendAndReceive(
							RFIDFunctions_v4.mProtocol_v4
									.getCommandToSend(
											(byte) 112,
											CMDList_v4.LEGIC_Transparent,
											StdParams_v4.GET, arrSendBuffer),
							oInterface.isBtInterface(), false);
			// A null answer is thrown as CommunicationException.
			if (arrReceiveBuffer == null)
			{
				throw new CommunicationException();
			}

			// A nonzero v4 result is thrown.
			if (RFIDFunctions_v4.mProtocol_v4.getResultByte(arrReceiveBuffer) != 0)
			{
				throw new ReaderErrorException(
						RFIDFunctions_v4.mProtocol_v4
								.getResultByte(arrReceiveBuffer));
			}
			byte[] arrLegicAnswer = RFIDFunctions_v4.mProtocol_v4
					.getDataBytes(arrReceiveBuffer);

			// The nested LEGIC result is returned.
			return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC
					.getResultByte(arrLegicAnswer),
					RFIDFunctions_LEGIC.mProtocol_LEGIC
							.getDataBytes(arrLegicAnswer));
		}
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(oInterface,
				arrSendBuffer);
	}

	public static CommandAnswerInfo bleSecurity(
			CommunicationInterface oInterface, byte[] arrOsCmdData)
			throws MssException
	{
		// Defaults to the plain data path.
		return bleSecurity(oInterface, false, arrOsCmdData);
	}

	/**
	 * 
	 * @param oInterface Tx/RxInterface
	 * @param bUseLegicDataframe 
	 * false = send byte array via Pro#2/MR data.
	 * true = send byte array via Pro#2/MR LegicDataframe.
	 * @param arrOsCmdData LE-keys & options
	 * @return CommandAnswerInfo
	 * @throws MssException
	 *             Thrown exceptions: ReaderErrorException,
	 *             CommunicationException
	 */
	public static CommandAnswerInfo bleSecurity(
			CommunicationInterface oInterface, boolean bUseLegicDataframe,
			byte[] arrOsCmdData)
			throws MssException
	{
		byte[] arrLegicCmdBranch = null;
		byte[] arrSendBuffer = null;
		byte[] arrReceiveBuffer = null;

		// Keys and options are sent verbatim in the caller's layout. This method neither checks
		// nor copies them.
		arrSendBuffer = RFIDFunctions_LEGIC.mProtocol_LEGIC
				.getCommandToSend(
						(byte) 87,
						arrLegicCmdBranch, arrOsCmdData, null);
		if (bUseLegicDataframe)
		{
			arrReceiveBuffer = oInterface
					.sendAndReceive(
							RFIDFunctions_v4.mProtocol_v4
									.getCommandToSend(
											(byte) 112,
											CMDList_v4.LEGIC_Transparent,
											StdParams_v4.GET, arrSendBuffer),
							oInterface.isBtInterface(), false);
			// A null answer is thrown as CommunicationException.
			if (arrReceiveBuffer == null)
			{
				throw new CommunicationException();
			}

			// A nonzero v4 result is thrown.
			if (RFIDFunctions_v4.mProtocol_v4.getResultByte(arrReceiveBuffer) != 0)
			{
				throw new ReaderErrorException(
						RFIDFunctions_v4.mProtocol_v4
								.getResultByte(arrReceiveBuffer));
			}
			byte[] arrLegicAnswer = RFIDFunctions_v4.mProtocol_v4
					.getDataBytes(arrReceiveBuffer);

			// The nested LEGIC result is returned.
			return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC
					.getResultByte(arrLegicAnswer),
					RFIDFunctions_LEGIC.mProtocol_LEGIC
							.getDataBytes(arrLegicAnswer));
		}
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(oInterface,
				arrSendBuffer);
	}

	public static CommandAnswerInfo setIDB(CommunicationInterface oInterface,
			byte ucIdbID, byte[] arrIdbData)
			throws MssException
	{
		// Defaults to the plain data path.
		return setIDB(oInterface, false, ucIdbID, arrIdbData);
	}

	/**
	 * 
	 * @param oInterface Tx/RxInterface
	 * @param bUseLegicDataframe 
	 * false = send byte array via Pro#2/MR data.
	 * true = send byte array via Pro#2/MR LegicDataframe.
	 * @param ucIdbID IDB number 
	 * @param arrIdbData Input data to be written into the IDB
	 * @return CommandAnswerInfo
	 * @throws MssException
	 *             Thrown exceptions: ReaderErrorException,
	 *             CommunicationException
	 */
	public static CommandAnswerInfo setIDB(CommunicationInterface oInterface,
			boolean bUseLegicDataframe, byte ucIdbID, byte[] arrIdbData)
			throws MssException
	{
		byte[] arrLegicCmdBranch = null;
		// Command data is two bytes: IDB number and data length. The IDB bytes follow as the extra
		// part.
		byte[] arrLegicCmdData = new byte[2];

		arrLegicCmdData[0] = ucIdbID;
		// A null arrIdbData throws NullPointerException here before sending. A length above 255
		// wraps, so 256 is sent as 0.
		arrLegicCmdData[1] = (byte) arrIdbData.length;

		byte[] arrSendBuffer = null;
		byte[] arrReceiveBuffer = null;

		arrSendBuffer = RFIDFunctions_LEGIC.mProtocol_LEGIC
				.getCommandToSend(
						(byte) 9,
						arrLegicCmdBranch, arrLegicCmdData, arrIdbData);
		if (bUseLegicDataframe)
		{
			arrReceiveBuffer = oInterface
					.sendAndReceive(
							RFIDFunctions_v4.mProtocol_v4
									.getCommandToSend(
											(byte) 112,
											CMDList_v4.LEGIC_Transparent,
											StdParams_v4.GET, arrSendBuffer),
							oInterface.isBtInterface(), false);
			// A null answer is thrown as CommunicationException.
			if (arrReceiveBuffer == null)
			{
				throw new CommunicationException();
			}

			// A nonzero v4 result is thrown.
			if (RFIDFunctions_v4.mProtocol_v4.getResultByte(arrReceiveBuffer) != 0)
			{
				throw new ReaderErrorException(
						RFIDFunctions_v4.mProtocol_v4
								.getResultByte(arrReceiveBuffer));
			}
			byte[] arrLegicAnswer = RFIDFunctions_v4.mProtocol_v4
					.getDataBytes(arrReceiveBuffer);

			// The nested LEGIC result is returned.
			return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC
					.getResultByte(arrLegicAnswer),
					RFIDFunctions_LEGIC.mProtocol_LEGIC
							.getDataBytes(arrLegicAnswer));
		}
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(oInterface,
				arrSendBuffer);
	}

	public static CommandAnswerInfo getIDB(CommunicationInterface oInterface,
			byte ucIdbID)
			throws MssException
	{
		// Defaults to the plain data path.
		return getIDB(oInterface, false, ucIdbID);
	}

	/**
	 * 
	 * @param oInterface Tx/RxInterface
	 * @param bUseLegicDataframe 
	 * false = send byte array via Pro#2/MR data.
	 * true = send byte array via Pro#2/MR LegicDataframe.
	 * @param ucIdbID IDB Number 
	 * @return CommandAnswerInfo
	 * @throws MssException
	 *             Thrown exceptions: ReaderErrorException,
	 *             CommunicationException
	 */
	public static CommandAnswerInfo getIDB(CommunicationInterface oInterface,
			boolean bUseLegicDataframe, byte ucIdbID)
			throws MssException
	{
		byte[] arrLegicCmdBranch = null;
		byte[] arrSendBuffer = null;
		byte[] arrReceiveBuffer = null;

		// The IDB number is wrapped inline as one command data byte.
		arrSendBuffer = RFIDFunctions_LEGIC.mProtocol_LEGIC
				.getCommandToSend(
						(byte) 10,
						arrLegicCmdBranch, new byte[]{ucIdbID}, null);
		if (bUseLegicDataframe)
		{
			arrReceiveBuffer = oInterface
					.sendAndReceive(
							RFIDFunctions_v4.mProtocol_v4
									.getCommandToSend(
											(byte) 112,
											CMDList_v4.LEGIC_Transparent,
											StdParams_v4.GET, arrSendBuffer),
							oInterface.isBtInterface(), false);
			// A null answer is thrown as CommunicationException.
			if (arrReceiveBuffer == null)
			{
				throw new CommunicationException();
			}

			// A nonzero v4 result is thrown.
			if (RFIDFunctions_v4.mProtocol_v4.getResultByte(arrReceiveBuffer) != 0)
			{
				throw new ReaderErrorException(
						RFIDFunctions_v4.mProtocol_v4
								.getResultByte(arrReceiveBuffer));
			}
			byte[] arrLegicAnswer = RFIDFunctions_v4.mProtocol_v4
					.getDataBytes(arrReceiveBuffer);

			// The IDB contents arrive as LEGIC data bytes.
			return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC
					.getResultByte(arrLegicAnswer),
					RFIDFunctions_LEGIC.mProtocol_LEGIC
							.getDataBytes(arrLegicAnswer));
		}
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(oInterface,
				arrSendBuffer);
	}

	public static CommandAnswerInfo setUserKey(
			CommunicationInterface oInterface, byte ucKeyNumber, byte ucKeyId,
			byte ucWriteLock, byte[] arrKeyValue)
			throws MssException
	{
		// Defaults to the plain data path.
		return setUserKey(oInterface, false, ucKeyNumber, ucKeyId, ucWriteLock,
				arrKeyValue);
	}

	/**
	 * 
	 * @param oInterface Tx/RxInterface
	 * @param bUseLegicDataframe 
	 * false = send byte array via Pro#2/MR data.
	 * true = send byte array via Pro#2/MR LegicDataframe.
	 * @param ucKeyNumber Key number
	 * @param ucKeyId Key Id displayd in MAD Key structure
	 * @param ucWriteLock write permission to MAD
	 * @param arrKeyValue User key value
	 * @return CommandAnswerInfo
	 * @throws MssException
	 *             Thrown exceptions: ReaderErrorException,
	 *             CommunicationException
	 */
	public static CommandAnswerInfo setUserKey(
			CommunicationInterface oInterface, boolean bUseLegicDataframe,
			byte ucKeyNumber, byte ucKeyId, byte ucWriteLock, byte[] arrKeyValue)
			throws MssException
	{
		byte[] arrLegicCmdBranch = null;
		// Command data is three bytes: key number, key id, write lock. The key value follows as
		// the extra part with no length byte added here.
		byte[] arrLegicCmdData = new byte[3];

		arrLegicCmdData[0] = ucKeyNumber;
		arrLegicCmdData[1] = ucKeyId;
		arrLegicCmdData[2] = ucWriteLock;

		byte[] arrSendBuffer = null;
		byte[] arrReceiveBuffer = null;

		arrSendBuffer = RFIDFunctions_LEGIC.mProtocol_LEGIC
				.getCommandToSend(
						(byte) 26,
						arrLegicCmdBranch, arrLegicCmdData, arrKeyValue);
		if (bUseLegicDataframe)
		{
			arrReceiveBuffer = oInterface
					.sendAndReceive(
							RFIDFunctions_v4.mProtocol_v4
									.getCommandToSend(
											(byte) 112,
											CMDList_v4.LEGIC_Transparent,
											StdParams_v4.GET, arrSendBuffer),
							oInterface.isBtInterface(), false);
			// A null answer is thrown as CommunicationException.
			if (arrReceiveBuffer == null)
			{
				throw new CommunicationException();
			}

			// A nonzero v4 result is thrown.
			if (RFIDFunctions_v4.mProtocol_v4.getResultByte(arrReceiveBuffer) != 0)
			{
				throw new ReaderErrorException(
						RFIDFunctions_v4.mProtocol_v4
								.getResultByte(arrReceiveBuffer));
			}
			byte[] arrLegicAnswer = RFIDFunctions_v4.mProtocol_v4
					.getDataBytes(arrReceiveBuffer);

			// The nested LEGIC result is returned.
			return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC
					.getResultByte(arrLegicAnswer),
					RFIDFunctions_LEGIC.mProtocol_LEGIC
							.getDataBytes(arrLegicAnswer));
		}
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(oInterface,
				arrSendBuffer);
	}

	public static CommandAnswerInfo getUserKey(
			CommunicationInterface oInterface, byte ucKeyNumber)
			throws MssException
	{
		// Defaults to the plain data path.
		return getUserKey(oInterface, false, ucKeyNumber);
	}

	/**
	 * 
	 * @param oInterface Tx/RxInterface
	 * @param bUseLegicDataframe 
	 * false = send byte array via Pro#2/MR data.
	 * true = send byte array via Pro#2/MR LegicDataframe.
	 * @param ucKeyNumber Key number
	 * @return CommandAnswerInfo
	 * @throws MssException
	 *             Thrown exceptions: ReaderErrorException,
	 *             CommunicationException
	 */
	public static CommandAnswerInfo getUserKey(
			CommunicationInterface oInterface, boolean bUseLegicDataframe,
			byte ucKeyNumber)
			throws MssException
	{
		byte[] arrLegicCmdBranch = null;
		byte[] arrSendBuffer = null;
		byte[] arrReceiveBuffer = null;

		// The key number is wrapped inline as one command data byte.
		arrSendBuffer = RFIDFunctions_LEGIC.mProtocol_LEGIC
				.getCommandToSend(
						(byte) 27,
						arrLegicCmdBranch, new byte[]
						{ ucKeyNumber }, null);

		if (bUseLegicDataframe)
		{
			arrReceiveBuffer = oInterface
					.sendAndReceive(
							RFIDFunctions_v4.mProtocol_v4
									.getCommandToSend(
											(byte) 112,
											CMDList_v4.LEGIC_Transparent,
											StdParams_v4.GET, arrSendBuffer),
							oInterface.isBtInterface(), false);
			// A null answer is thrown as CommunicationException.
			if (arrReceiveBuffer == null)
			{
				throw new CommunicationException();
			}

			// A nonzero v4 result is thrown.
			if (RFIDFunctions_v4.mProtocol_v4.getResultByte(arrReceiveBuffer) != 0)
			{
				throw new ReaderErrorException(
						RFIDFunctions_v4.mProtocol_v4
								.getResultByte(arrReceiveBuffer));
			}
			byte[] arrLegicAnswer = RFIDFunctions_v4.mProtocol_v4
					.getDataBytes(arrReceiveBuffer);

			// The key information arrives as LEGIC data bytes.
			return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC
					.getResultByte(arrLegicAnswer),
					RFIDFunctions_LEGIC.mProtocol_LEGIC
							.getDataBytes(arrLegicAnswer));
		}
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(oInterface,
				arrSendBuffer);
	}

	public static CommandAnswerInfo getChipID(
			CommunicationInterface oInterface)
			throws MssException
	{
		// Defaults to the plain data path.
		return getChipID(oInterface, false);
	}

	/**
	 * 
	 * @param oInterface Tx/RxInterface
	 * @param bUseLegicDataframe 
	 * false = send byte array via Pro#2/MR data.
	 * true = send byte array via Pro#2/MR LegicDataframe.
	 * @return CommandAnswerInfo
	 * @throws MssException
	 *             Thrown exceptions: ReaderErrorException,
	 *             CommunicationException
	 */
	public static CommandAnswerInfo getChipID(
			CommunicationInterface oInterface, boolean bUseLegicDataframe)
			throws MssException
	{
		byte[] arrLegicCmdBranch = null;
		byte[] arrSendBuffer = null;
		byte[] arrReceiveBuffer = null;

		// The negative literal is a command code above 127 written as a signed byte. The cast
		// keeps its 8-bit pattern, and no data is sent.
		arrSendBuffer = RFIDFunctions_LEGIC.mProtocol_LEGIC
				.getCommandToSend(
						(byte) -13,
						arrLegicCmdBranch, null, null);
		if (bUseLegicDataframe)
		{
			arrReceiveBuffer = oInterface
					.sendAndReceive(
							RFIDFunctions_v4.mProtocol_v4
									.getCommandToSend(
											(byte) 112,
											CMDList_v4.LEGIC_Transparent,
											StdParams_v4.GET, arrSendBuffer),
							oInterface.isBtInterface(), false);
			// A null answer is thrown as CommunicationException.
			if (arrReceiveBuffer == null)
			{
				throw new CommunicationException();
			}

			// A nonzero v4 result is thrown.
			if (RFIDFunctions_v4.mProtocol_v4.getResultByte(arrReceiveBuffer) != 0)
			{
				throw new ReaderErrorException(
						RFIDFunctions_v4.mProtocol_v4
								.getResultByte(arrReceiveBuffer));
			}
			byte[] arrLegicAnswer = RFIDFunctions_v4.mProtocol_v4
					.getDataBytes(arrReceiveBuffer);

			// The chip id arrives as LEGIC data bytes.
			return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC
					.getResultByte(arrLegicAnswer),
					RFIDFunctions_LEGIC.mProtocol_LEGIC
							.getDataBytes(arrLegicAnswer));
		}
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(oInterface,
				arrSendBuffer);
	}

	public static CommandAnswerInfo vcpLoadParse(
			CommunicationInterface oInterface, byte ucTagType,
			byte[] arrVcpConfigData)
			throws MssException
	{
		// Defaults to the plain data path.
		return vcpLoadParse(oInterface, false, ucTagType, arrVcpConfigData);
	}

	/**
	 * 
	 * @param oInterface Tx/RxInterface
	 * @param bUseLegicDataframe 
	 * false = send byte array via Pro#2/MR data.
	 * true = send byte array via Pro#2/MR LegicDataframe.
	 * @param ucTagType Phone tag type identifier
	 * @param arrVcpConfigData Received configuration data
	 * @return CommandAnswerInfo
	 * @throws MssException
	 *             Thrown exceptions: ReaderErrorException,
	 *             CommunicationException
	 */
	public static CommandAnswerInfo vcpLoadParse(
			CommunicationInterface oInterface, boolean bUseLegicDataframe,
			byte ucTagType, byte[] arrVcpConfigData)
			throws MssException
	{
		byte[] arrLegicCmdBranch = null;
		// Command data is two bytes: tag type and config length. The config bytes follow as the
		// extra part.
		byte[] arrLegicCmdData = new byte[2];

		arrLegicCmdData[0] = ucTagType;

		// With null config data the length byte stays at Java's default 0 and null is passed on as
		// the extra part.
		if (arrVcpConfigData != null)
		{
			// A length above 255 wraps in the cast, so 256 becomes 0 while the full array is still
			// passed.
			arrLegicCmdData[1] = (byte) arrVcpConfigData.length;
		}

		byte[] arrSendBuffer = null;
		byte[] arrReceiveBuffer = null;

		arrSendBuffer = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(
				(byte) 67,
				arrLegicCmdBranch, arrLegicCmdData, arrVcpConfigData);
		if (bUseLegicDataframe)
		{
			arrReceiveBuffer = oInterface
					.sendAndReceive(
							RFIDFunctions_v4.mProtocol_v4
									.getCommandToSend(
											(byte) 112,
											CMDList_v4.LEGIC_Transparent,
											StdParams_v4.GET, arrSendBuffer),
							oInterface.isBtInterface(), false);
			// A null answer is thrown as CommunicationException.
			if (arrReceiveBuffer == null)
			{
				throw new CommunicationException();
			}

			// A nonzero v4 result is thrown.
			if (RFIDFunctions_v4.mProtocol_v4.getResultByte(arrReceiveBuffer) != 0)
			{
				throw new ReaderErrorException(
						RFIDFunctions_v4.mProtocol_v4
								.getResultByte(arrReceiveBuffer));
			}
			byte[] arrLegicAnswer = RFIDFunctions_v4.mProtocol_v4
					.getDataBytes(arrReceiveBuffer);

			// The nested LEGIC result and data are returned.
			return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC
					.getResultByte(arrLegicAnswer),
					RFIDFunctions_LEGIC.mProtocol_LEGIC
							.getDataBytes(arrLegicAnswer));
		}
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(oInterface,
				arrSendBuffer);
	}

	public static CommandAnswerInfo vcpGetTag(CommunicationInterface oInterface,
			byte[] arrVcpData)
			throws MssException
	{
		// Defaults to the plain data path.
		return vcpGetTag(oInterface, false, arrVcpData);
	}

	/**
	 * 
	 * @param oInterface Tx/RxInterface
	 * @param bUseLegicDataframe 
	 * false = send byte array via Pro#2/MR data.
	 * true = send byte array via Pro#2/MR LegicDataframe.
	 * @return CommandAnswerInfo
	 * @throws MssException
	 *             Thrown exceptions: ReaderErrorException,
	 *             CommunicationException
	 */
	public static CommandAnswerInfo vcpGetTag(CommunicationInterface oInterface,
			boolean bUseLegicDataframe, byte[] arrVcpData)
			throws MssException
	{
		byte[] arrLegicCmdBranch = null;
		byte[] arrSendBuffer = null;
		byte[] arrReceiveBuffer = null;

		// The VCP data is sent verbatim as command data with no length prefix.
		arrSendBuffer = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(
				(byte) 88,
				arrLegicCmdBranch, arrVcpData, null);
		if (bUseLegicDataframe)
		{
			arrReceiveBuffer = oInterface
					.sendAndReceive(
							RFIDFunctions_v4.mProtocol_v4
									.getCommandToSend(
											(byte) 112,
											CMDList_v4.LEGIC_Transparent,
											StdParams_v4.GET, arrSendBuffer),
							oInterface.isBtInterface(), false);
			// A null answer is thrown as CommunicationException.
			if (arrReceiveBuffer == null)
			{
				throw new CommunicationException();
			}

			// A nonzero v4 result is thrown.
			if (RFIDFunctions_v4.mProtocol_v4.getResultByte(arrReceiveBuffer) != 0)
			{
				throw new ReaderErrorException(
						RFIDFunctions_v4.mProtocol_v4
								.getResultByte(arrReceiveBuffer));
			}
			byte[] arrLegicAnswer = RFIDFunctions_v4.mProtocol_v4
					.getDataBytes(arrReceiveBuffer);

			// The tag data arrives as LEGIC data bytes.
			return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC
					.getResultByte(arrLegicAnswer),
					RFIDFunctions_LEGIC.mProtocol_LEGIC
							.getDataBytes(arrLegicAnswer));
		}
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(oInterface,
				arrSendBuffer);
	}

	public static CommandAnswerInfo vcpAcceptTag(
			CommunicationInterface oInterface, int nEnvelopeNumber,
			byte[] arrVcpConfigData)
			throws MssException
	{
		// Defaults to the plain data path.
		return vcpAcceptTag(oInterface, false, nEnvelopeNumber,
				arrVcpConfigData);
	}

	/**
	 * 
	 * @param oInterface Tx/RxInterface
	 * @param bUseLegicDataframe 
	 * false = send byte array via Pro#2/MR data.
	 * true = send byte array via Pro#2/MR LegicDataframe.
	 * @param nEnvelopeNumber issuer identifier
	 * @param arrVcpConfigData Response configuration data
	 * @return CommandAnswerInfo
	 * @throws MssException
	 *             Thrown exceptions: ReaderErrorException,
	 *             CommunicationException
	 */
	public static CommandAnswerInfo vcpAcceptTag(
			CommunicationInterface oInterface, boolean bUseLegicDataframe,
			int nEnvelopeNumber, byte[] arrVcpConfigData)
			throws MssException
	{
		byte[] arrLegicCmdBranch = null;
		// Command data is three bytes: envelope number high, envelope number low, config length.
		// The config bytes follow as the extra part.
		byte[] arrLegicCmdData = new byte[3];

		// The envelope number is split big-endian to 16 bits. For example, 258 gives 0x01 0x02,
		// and bits above 16 are dropped.
		arrLegicCmdData[0] = (byte) (nEnvelopeNumber >> 8);
		arrLegicCmdData[1] = (byte) nEnvelopeNumber;

		// Null config data leaves the length byte at 0 and passes null as the extra part.
		if (arrVcpConfigData != null)
		{
			arrLegicCmdData[2] = (byte) arrVcpConfigData.length;
		}

		byte[] arrSendBuffer = null;
		byte[] arrReceiveBuffer = null;

		arrSendBuffer = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(
				(byte) 67,
				arrLegicCmdBranch, arrLegicCmdData, arrVcpConfigData);
		if (bUseLegicDataframe)
		{
			arrReceiveBuffer = oInterface
					.sendAndReceive(
							RFIDFunctions_v4.mProtocol_v4
									.getCommandToSend(
											(byte) 112,
											CMDList_v4.LEGIC_Transparent,
											StdParams_v4.GET, arrSendBuffer),
							oInterface.isBtInterface(), false);
			// A null answer is thrown as CommunicationException.
			if (arrReceiveBuffer == null)
			{
				throw new CommunicationException();
			}

			// A nonzero v4 result is thrown.
			if (RFIDFunctions_v4.mProtocol_v4.getResultByte(arrReceiveBuffer) != 0)
			{
				throw new ReaderErrorException(
						RFIDFunctions_v4.mProtocol_v4
								.getResultByte(arrReceiveBuffer));
			}
			byte[] arrLegicAnswer = RFIDFunctions_v4.mProtocol_v4
					.getDataBytes(arrReceiveBuffer);

			// The nested LEGIC result is returned.
			return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC
					.getResultByte(arrLegicAnswer),
					RFIDFunctions_LEGIC.mProtocol_LEGIC
							.getDataBytes(arrLegicAnswer));
		}
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(oInterface,
				arrSendBuffer);
	}

	public static CommandAnswerInfo hstAuth_A(CommunicationInterface oInterface)
			throws MssException
	{
		// Defaults to the plain data path.
		return hstAuth_A(oInterface, false);
	}

	/**
	 * 
	 * @param oInterface Tx/RxInterface
	 * @param bUseLegicDataframe 
	 * false = send byte array via Pro#2/MR data.
	 * true = send byte array via Pro#2/MR LegicDataframe.
	 * @return CommandAnswerInfo
	 * @throws MssException
	 *             Thrown exceptions: ReaderErrorException,
	 *             CommunicationException
	 */
	public static CommandAnswerInfo hstAuth_A(CommunicationInterface oInterface,
			boolean bUseLegicDataframe)
			throws MssException
	{
		byte[] arrLegicCmdBranch = null;
		byte[] arrSendBuffer = null;
		byte[] arrReceiveBuffer = null;

		// The first authentication step sends only a negative-literal command code, whose 8-bit
		// pattern is kept, with no data.
		arrSendBuffer = RFIDFunctions_LEGIC.mProtocol_LEGIC
				.getCommandToSend(
						(byte) -16,
						arrLegicCmdBranch, null, null);
		if (bUseLegicDataframe)
		{
			arrReceiveBuffer = oInterface
					.sendAndReceive(
							RFIDFunctions_v4.mProtocol_v4
									.getCommandToSend(
											(byte) 112,
											CMDList_v4.LEGIC_Transparent,
											StdParams_v4.GET, arrSendBuffer),
							oInterface.isBtInterface(), false);
			// A null answer is thrown as CommunicationException.
			if (arrReceiveBuffer == null)
			{
				throw new CommunicationException();
			}

			// A nonzero v4 result is thrown.
			if (RFIDFunctions_v4.mProtocol_v4.getResultByte(arrReceiveBuffer) != 0)
			{
				throw new ReaderErrorException(
						RFIDFunctions_v4.mProtocol_v4
								.getResultByte(arrReceiveBuffer));
			}
			byte[] arrLegicAnswer = RFIDFunctions_v4.mProtocol_v4
					.getDataBytes(arrReceiveBuffer);

			// The data bytes returned here are what the caller works on before calling hstAuth_B.
			return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC
					.getResultByte(arrLegicAnswer),
					RFIDFunctions_LEGIC.mProtocol_LEGIC
							.getDataBytes(arrLegicAnswer));
		}
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(oInterface,
				arrSendBuffer);
	}

	public static CommandAnswerInfo hstAuth_B(CommunicationInterface oInterface,
			byte[] arrCardNumber)
			throws MssException
	{
		// Defaults to the plain data path.
		return hstAuth_B(oInterface, false, arrCardNumber);
	}

	/**
	 * 
	 * @param oInterface Tx/RxInterface
	 * @param bUseLegicDataframe 
	 * false = send byte array via Pro#2/MR data.
	 * true = send byte array via Pro#2/MR LegicDataframe.
	 * @param arrCardNumber HAMAC-SHA encrypted step A data bytes
	 * @return CommandAnswerInfo
	 * @throws MssException
	 *             Thrown exceptions: ReaderErrorException,
	 *             CommunicationException
	 */
	public static CommandAnswerInfo hstAuth_B(CommunicationInterface oInterface,
			boolean bUseLegicDataframe, byte[] arrCardNumber)
			throws MssException
	{
		byte[] arrLegicCmdBranch = null;
		byte[] arrSendBuffer = null;
		byte[] arrReceiveBuffer = null;

		// Command data is null and the step A bytes travel as the extra part. This is the reverse
		// of mifare, which sends its array as command data.
		arrSendBuffer = RFIDFunctions_LEGIC.mProtocol_LEGIC
				.getCommandToSend(
						(byte) -15,
						arrLegicCmdBranch, null, arrCardNumber);
		if (bUseLegicDataframe)
		{
			arrReceiveBuffer = oInterface
					.sendAndReceive(
							RFIDFunctions_v4.mProtocol_v4
									.getCommandToSend(
											(byte) 112,
											CMDList_v4.LEGIC_Transparent,
											StdParams_v4.GET, arrSendBuffer),
							oInterface.isBtInterface(), false);
			// A null answer is thrown as CommunicationException.
			if (arrReceiveBuffer == null)
			{
				throw new CommunicationException();
			}

			// A nonzero v4 result is thrown.
			if (RFIDFunctions_v4.mProtocol_v4.getResultByte(arrReceiveBuffer) != 0)
			{
				throw new ReaderErrorException(
						RFIDFunctions_v4.mProtocol_v4
								.getResultByte(arrReceiveBuffer));
			}
			byte[] arrLegicAnswer = RFIDFunctions_v4.mProtocol_v4
					.getDataBytes(arrReceiveBuffer);

			// The nested LEGIC result is returned.
			return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC
					.getResultByte(arrLegicAnswer),
					RFIDFunctions_LEGIC.mProtocol_LEGIC
							.getDataBytes(arrLegicAnswer));
		}
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(oInterface,
				arrSendBuffer);
	}

	public static CommandAnswerInfo hstEncrypted(
			CommunicationInterface oInterface, byte[] arrHstPayloadData)
			throws MssException
	{
		// Defaults to the plain data path.
		return hstEncrypted(oInterface, false, arrHstPayloadData);
	}

	/**
	 * 
	 * @param oInterface Tx/RxInterface
	 * @param bUseLegicDataframe 
	 * false = send byte array via Pro#2/MR data.
	 * true = send byte array via Pro#2/MR LegicDataframe.
	 * @param arrHstPayloadData HST Payload data bytes
	 * @return CommandAnswerInfo
	 * @throws MssException
	 *             Thrown exceptions: ReaderErrorException,
	 *             CommunicationException
	 */
	public static CommandAnswerInfo hstEncrypted(
			CommunicationInterface oInterface, boolean bUseLegicDataframe,
			byte[] arrHstPayloadData)
			throws MssException
	{
		byte[] arrLegicCmdBranch = null;
		// A single length byte precedes the payload. A null payload throws NullPointerException
		// here, and a length above 255 wraps, so 256 becomes 0.
		byte[] arrLegicCmdData = new byte[]{(byte) arrHstPayloadData.length};

		byte[] arrSendBuffer = null;
		byte[] arrReceiveBuffer = null;

		arrSendBuffer = RFIDFunctions_LEGIC.mProtocol_LEGIC
				.getCommandToSend(
						(byte) -14,
						arrLegicCmdBranch, arrLegicCmdData, arrHstPayloadData);
		if (bUseLegicDataframe)
		{
			arrReceiveBuffer = oInterface
					.sendAndReceive(
							RFIDFunctions_v4.mProtocol_v4
									.getCommandToSend(
											(byte) 112,
											CMDList_v4.LEGIC_Transparent,
											StdParams_v4.GET, arrSendBuffer),
							oInterface.isBtInterface(), false);
			// A null answer is thrown as CommunicationException.
			if (arrReceiveBuffer == null)
			{
				throw new CommunicationException();
			}

			// A nonzero v4 result is thrown.
			if (RFIDFunctions_v4.mProtocol_v4.getResultByte(arrReceiveBuffer) != 0)
			{
				throw new ReaderErrorException(
						RFIDFunctions_v4.mProtocol_v4
								.getResultByte(arrReceiveBuffer));
			}
			byte[] arrLegicAnswer = RFIDFunctions_v4.mProtocol_v4
					.getDataBytes(arrReceiveBuffer);

			// The nested LEGIC result and data are returned.
			return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC
					.getResultByte(arrLegicAnswer),
					RFIDFunctions_LEGIC.mProtocol_LEGIC
							.getDataBytes(arrLegicAnswer));
		}
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(oInterface,
				arrSendBuffer);
	}

	public static CommandAnswerInfo setPort(CommunicationInterface oInterface,
			byte[] arrOsPortCommand)
			throws MssException
	{
		// Defaults to the plain data path.
		return setPort(oInterface, false, arrOsPortCommand);
	}

	/**
	 * 
	 * @param oInterface Tx/RxInterface
	 * @param bUseLegicDataframe 
	 * false = send byte array via Pro#2/MR data.
	 * true = send byte array via Pro#2/MR LegicDataframe.
	 * @param arrOsPortCommand H = Select high frequency port
	 *  L = Select low frequency port
	 *  S = Power supply off
	 * @return CommandAnswerInfo
	 * @throws MssException
	 *             Thrown exceptions: ReaderErrorException,
	 *             CommunicationException
	 */
	public static CommandAnswerInfo setPort(CommunicationInterface oInterface,
			boolean bUseLegicDataframe, byte[] arrOsPortCommand)
			throws MssException
	{
		byte[] arrLegicCmdBranch = null;
		byte[] arrSendBuffer = null;
		byte[] arrReceiveBuffer = null;

		// The port command bytes are sent as the caller gives them. This method does no mapping
		// from the H, L or S choices.
		arrSendBuffer = RFIDFunctions_LEGIC.mProtocol_LEGIC
				.getCommandToSend(
						(byte) 11,
						arrLegicCmdBranch, arrOsPortCommand, null);
		if (bUseLegicDataframe)
		{
			arrReceiveBuffer = oInterface
					.sendAndReceive(
							RFIDFunctions_v4.mProtocol_v4
									.getCommandToSend(
											(byte) 112,
											CMDList_v4.LEGIC_Transparent,
											StdParams_v4.GET, arrSendBuffer),
							oInterface.isBtInterface(), false);
			// A null answer is thrown as CommunicationException.
			if (arrReceiveBuffer == null)
			{
				throw new CommunicationException();
			}

			// A nonzero v4 result is thrown.
			if (RFIDFunctions_v4.mProtocol_v4.getResultByte(arrReceiveBuffer) != 0)
			{
				throw new ReaderErrorException(
						RFIDFunctions_v4.mProtocol_v4
								.getResultByte(arrReceiveBuffer));
			}
			byte[] arrLegicAnswer = RFIDFunctions_v4.mProtocol_v4
					.getDataBytes(arrReceiveBuffer);

			// The nested LEGIC result is returned.
			return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC
					.getResultByte(arrLegicAnswer),
					RFIDFunctions_LEGIC.mProtocol_LEGIC
							.getDataBytes(arrLegicAnswer));
		}
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(oInterface,
				arrSendBuffer);
	}

	public static CommandAnswerInfo getPort(CommunicationInterface oInterface)
			throws MssException
	{
		// Defaults to the plain data path.
		return getPort(oInterface, false);
	}

	/**
	 * 
	 * @param oInterface Tx/RxInterface
	 * @param bUseLegicDataframe 
	 * false = send byte array via Pro#2/MR data.
	 * true = send byte array via Pro#2/MR LegicDataframe.
	 * @return CommandAnswerInfo
	 * @throws MssException
	 *             Thrown exceptions: ReaderErrorException,
	 *             CommunicationException
	 */
	public static CommandAnswerInfo getPort(CommunicationInterface oInterface,
			boolean bUseLegicDataframe)
			throws MssException
	{
		byte[] arrLegicCmdBranch = null;
		byte[] arrSendBuffer = null;
		byte[] arrReceiveBuffer = null;

		// The port query takes no data. Both data arguments are null.
		arrSendBuffer = RFIDFunctions_LEGIC.mProtocol_LEGIC
				.getCommandToSend(
						(byte) 12,
						arrLegicCmdBranch, null, null);
		if (bUseLegicDataframe)
		{
			arrReceiveBuffer = oInterface
					.sendAndReceive(
							RFIDFunctions_v4.mProtocol_v4
									.getCommandToSend(
											(byte) 112,
											CMDList_v4.LEGIC_Transparent,
											StdParams_v4.GET, arrSendBuffer),
							oInterface.isBtInterface(), false);
			// A null answer is thrown as CommunicationException.
			if (arrReceiveBuffer == null)
			{
				throw new CommunicationException();
			}

			// A nonzero v4 result is thrown.
			if (RFIDFunctions_v4.mProtocol_v4.getResultByte(arrReceiveBuffer) != 0)
			{
				throw new ReaderErrorException(
						RFIDFunctions_v4.mProtocol_v4
								.getResultByte(arrReceiveBuffer));
			}
			byte[] arrLegicAnswer = RFIDFunctions_v4.mProtocol_v4
					.getDataBytes(arrReceiveBuffer);

			// The current port setting arrives as LEGIC data bytes.
			return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC
					.getResultByte(arrLegicAnswer),
					RFIDFunctions_LEGIC.mProtocol_LEGIC
							.getDataBytes(arrLegicAnswer));
		}
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(oInterface,
				arrSendBuffer);
	}

	public static CommandAnswerInfo testMode(CommunicationInterface oInterface,
			byte[] arrOsTestCode)
			throws MssException
	{
		// Defaults to the plain data path.
		return testMode(oInterface, false, arrOsTestCode);
	}

	/**
	 * 
	 * @param oInterface Tx/RxInterface
	 * @param bUseLegicDataframe 
	 * false = send byte array via Pro#2/MR data.
	 * true = send byte array via Pro#2/MR LegicDataframe.
	 * @param arrOsTestCode Test Code
	 * @return CommandAnswerInfo
	 * @throws MssException
	 *             Thrown exceptions: ReaderErrorException,
	 *             CommunicationException
	 */
	public static CommandAnswerInfo testMode(CommunicationInterface oInterface,
			boolean bUseLegicDataframe, byte[] arrOsTestCode)
			throws MssException
	{
		byte[] arrLegicCmdBranch = null;
		byte[] arrSendBuffer = null;
		byte[] arrReceiveBuffer = null;

		// The test code array is sent verbatim as command data.
		arrSendBuffer = RFIDFunctions_LEGIC.mProtocol_LEGIC
				.getCommandToSend(
						(byte) 66,
						arrLegicCmdBranch, arrOsTestCode, null);
		if (bUseLegicDataframe)
		{
			arrReceiveBuffer = oInterface
					.sendAndReceive(
							RFIDFunctions_v4.mProtocol_v4
									.getCommandToSend(
											(byte) 112,
											CMDList_v4.LEGIC_Transparent,
											StdParams_v4.GET, arrSendBuffer),
							oInterface.isBtInterface(), false);
			// A null answer is thrown as CommunicationException.
			if (arrReceiveBuffer == null)
			{
				throw new CommunicationException();
			}

			// A nonzero v4 result is thrown.
			if (RFIDFunctions_v4.mProtocol_v4.getResultByte(arrReceiveBuffer) != 0)
			{
				throw new ReaderErrorException(
						RFIDFunctions_v4.mProtocol_v4
								.getResultByte(arrReceiveBuffer));
			}
			byte[] arrLegicAnswer = RFIDFunctions_v4.mProtocol_v4
					.getDataBytes(arrReceiveBuffer);

			// The nested LEGIC result and data are returned.
			return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC
					.getResultByte(arrLegicAnswer),
					RFIDFunctions_LEGIC.mProtocol_LEGIC
							.getDataBytes(arrLegicAnswer));
		}
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(oInterface,
				arrSendBuffer);
	}

	public static CommandAnswerInfo twiTransferData(
			CommunicationInterface oInterface, byte ucSlaveAddress,
			byte[] arrMasterWriteData, byte ucReadLength)
			throws MssException
	{
		// Defaults to the plain data path.
		return twiTransferData(oInterface, false, ucSlaveAddress,
				arrMasterWriteData, ucReadLength);
	}

	/**
	 * 
	 * @param oInterface Tx/RxInterface
	 * @param bUseLegicDataframe 
	 * false = send byte array via Pro#2/MR data.
	 * true = send byte array via Pro#2/MR LegicDataframe.
	 * @param ucSlaveAddress Slave Address
	 * @param arrMasterWriteData 0..60 byte data to write
	 * @param ucReadLength Read length
	 * @return CommandAnswerInfo
	 * @throws MssException
	 *             Thrown exceptions: ReaderErrorException,
	 *             CommunicationException
	 */
	public static CommandAnswerInfo twiTransferData(
			CommunicationInterface oInterface, boolean bUseLegicDataframe,
			byte ucSlaveAddress, byte[] arrMasterWriteData, byte ucReadLength)
			throws MssException
	{
		byte[] arrLegicCmdBranch = null;
		// Command data is three bytes: slave address, write length, read length. The write bytes
		// follow as the extra part.
		byte[] arrLegicCmdData = new byte[3];

		arrLegicCmdData[0] = ucSlaveAddress;

		// A null write array leaves the write length at 0 and passes null on, which allows a
		// read-only transfer.
		if (arrMasterWriteData != null)
		{
			// A length above 255 wraps in the cast, so 256 becomes 0 while all bytes are still
			// passed.
			arrLegicCmdData[1] = (byte) arrMasterWriteData.length;
		}

		// The read length is set whether or not write data is present.
		arrLegicCmdData[2] = ucReadLength;

		byte[] arrSendBuffer = null;
		byte[] arrReceiveBuffer = null;

		arrSendBuffer = RFIDFunctions_LEGIC.mProtocol_LEGIC.getCommandToSend(
				(byte) 76,
				arrLegicCmdBranch, arrLegicCmdData, arrMasterWriteData);
		if (bUseLegicDataframe)
		{
			arrReceiveBuffer = oInterface
					.sendAndReceive(
							RFIDFunctions_v4.mProtocol_v4
									.getCommandToSend(
											(byte) 112,
											CMDList_v4.LEGIC_Transparent,
											StdParams_v4.GET, arrSendBuffer),
							oInterface.isBtInterface(), false);
			// A null answer is thrown as CommunicationException.
			if (arrReceiveBuffer == null)
			{
				throw new CommunicationException();
			}

			// A nonzero v4 result is thrown.
			if (RFIDFunctions_v4.mProtocol_v4.getResultByte(arrReceiveBuffer) != 0)
			{
				throw new ReaderErrorException(
						RFIDFunctions_v4.mProtocol_v4
								.getResultByte(arrReceiveBuffer));
			}
			byte[] arrLegicAnswer = RFIDFunctions_v4.mProtocol_v4
					.getDataBytes(arrReceiveBuffer);

			// Any bytes read back from the slave arrive as LEGIC data bytes.
			return new CommandAnswerInfo(RFIDFunctions_LEGIC.mProtocol_LEGIC
					.getResultByte(arrLegicAnswer),
					RFIDFunctions_LEGIC.mProtocol_LEGIC
							.getDataBytes(arrLegicAnswer));
		}
		return RFIDFunctions_LEGIC.mProtocol_LEGIC.sendAndReceive(oInterface,
				arrSendBuffer);
	}
}
