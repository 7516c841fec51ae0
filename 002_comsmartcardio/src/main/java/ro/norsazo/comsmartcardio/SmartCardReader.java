/*
 * Describes one smart card reader or card hotel reached through a serial port, as a JNA structure
 * that also owns the reader's socket and terminal objects. A reader number or name sets the socket
 * address, and the serial reader type picks the display name. Status bytes from the reader are
 * split into a 3-bit instruction and a 5-bit reader status or LED code. Storing a card ATR decodes
 * it into a bitmask of available protocols and a current protocol.
 */
package ro.norsazo.comsmartcardio;

import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class SmartCardReader extends Structure
{
	private static final String LISLEREADERNAME = "Lisle Smart Card Reader";
	private static final String TACHOSAFEREADERNAME = "Tachosafe Smart Card Reader";
	private static final String LISLEHOTELNAME = "Lisle Smart Card Hotel";
	private static final String TACHOSAFEHOTELNAME = "Tachosafe Smart Card Hotel";
	/**
	 * JNA alignment type: 1 selects no padding on macOS, and 0 the platform default.
	 */
	private static final int ALIGN = (Platform.isMac() ? 1 : 0);
	public String szReaderName;
	public int ReaderNumber;
	private Reader_Status CurrentState;
	private int CurrentStateCount;
	private Reader_Status EventState;
	private int EventStateCount;
	public jSerialComm.Dword cbAtr;
	/**
	 * Holds an ATR of up to 33 bytes; the decoder stops once its read position passes 33.
	 */
	public byte[] rgbAtr = new byte[33];
	private Socket socket;
	private final jSerialComm CommPort;
	private Smartcardio.comCardTerminal CardTerminal;
	private int availableProtocols;
	private int currentProtocol;

	public SmartCardReader(jSerialComm commport)
	{
		super((Pointer) null, ALIGN);

		this.CommPort = commport;
		this.CurrentState = this.EventState = Reader_Status.UNUSED;
		this.EventStateCount = 0;
		this.CurrentStateCount = 0;
		this.cbAtr = new jSerialComm.Dword(0L);

		// Created before any address is known; the two other constructors set the address after
		// naming the reader, while this one leaves CardTerminal null.
		socket = new Socket(this);
	}

	public SmartCardReader(jSerialComm commport, int sno)
	{
		this(commport);

		SetReaderNumber(sno);
		socket.setAddress(ReaderNumber);

		CardTerminal = new Smartcardio.comCardTerminal(this);
	}

	public SmartCardReader(jSerialComm commport, String readername)
	{
		this(commport);

		SetReaderName(readername);
		socket.setAddress(ReaderNumber);

		CardTerminal = new Smartcardio.comCardTerminal(this);
	}

	public static enum Instruction
	{
		STATUS_REQUEST(0), RESET_CARD(1), SEND_DATA(2), SET_TIME(3), LED_CONTROL(4), LED_STATUS(
				5), GLOBAL_READER_STATUS(6), FW_VERSION_REQUEST(7),
		// Shares the 3-bit code of GLOBAL_READER_STATUS; its data names the command to execute.
		EXECUTE_COMMAND(6);

		private final byte value;

		Instruction(int value)
		{
			this.value = (byte) value;
		}

		public byte getValue()
		{
			return value;
		}

		/**
		 * Masks to 3 bits, so callers may pass a status byte already shifted right, sign bits
		 * included; it returns null when no constant matches.
		 */
		public static Instruction fromId(int b)
		{
			int id = b & 0x07;
			for (Instruction type : values())
			{
				if (type.getValue() == id)
				{
					return type;
				}
			}
			return null;
		}
	}

	public static enum Led_Control_Status
	{
		NOT_SET(0), GREEN_OFF(4), GREEN_ON(5), GREEN_FLASHING(6), GREEN_RAPID_FLASH(7), RED_OFF(
				8), RED_ON(9), RED_FLASHING(10);

		private final byte value;

		Led_Control_Status(int value)
		{
			this.value = (byte) value;
		}

		public byte getValue()
		{
			return value;
		}

		/**
		 * Keeps the low 5 bits; returns null for codes such as 1 to 3 that have no constant.
		 */
		public static Led_Control_Status fromId(byte b)
		{
			int id = b & 0x1F;
			for (Led_Control_Status type : values())
			{
				if (type.getValue() == id)
				{
					return type;
				}
			}
			return null;
		}
	}

	public static enum Reader_Status
	{
		NO_CARD_READER_AT_ADDRESS(0), NO_CARD_IN_READER(1), CARD_PRESENT_IDLE(2),
		CARD_PRESENT_INITIALISATION_FAILED(3), CARD_PRESENT_BUSY(4), CARD_PRESENT_RESPONSE(5),
		INSTRUCTION_ACCEPTED(6), NAK_INSTRUCTION_NOT_SUPPORTED(24), NAK_INVALID_MESSAGE(
				25), NAK_MESSAGE_TO_SHORT(26), NAK_MESSAGE_TO_LONG(27), NAK_WRONG_CHECKSUM(
						28), NAK_CARD_COMMUNICATION_TIMEOUT(29), UNUSED(31);

		private final int value;

		Reader_Status(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}

		/**
		 * Keeps the low 5 bits, so 0x45 maps to 5 (CARD_PRESENT_RESPONSE); unlisted codes such as
		 * 7 give null.
		 */
		public static Reader_Status fromId(byte b)
		{
			int id = b & 0x1F;
			for (Reader_Status type : values())
			{
				if (type.getValue() == id)
				{
					return type;
				}
			}
			return null;
		}

		public boolean isCardPresent()
		{
			return (this == CARD_PRESENT_BUSY || this == CARD_PRESENT_IDLE
					|| this == CARD_PRESENT_INITIALISATION_FAILED || this == CARD_PRESENT_RESPONSE);
		}
	}

	/**
	 * Models the one-byte frame header: bits 7 to 5 carry the instruction and bits 4 to 0 carry
	 * either a reader status or an LED code.
	 */
	public static class Instruction_Byte
	{
		Instruction instruction;
		public Reader_Status reader_status = Reader_Status.UNUSED;
		Led_Control_Status led_control_status = Led_Control_Status.NOT_SET;

		Instruction_Byte(Instruction inst, Led_Control_Status led_control)
		{
			this.instruction = inst;
			this.led_control_status = led_control;
			// Outgoing commands carry no status, so getValue writes only the instruction bits
			// unless this is LED_CONTROL.
			this.reader_status = null;
		}

		Instruction_Byte(Instruction inst, Led_Control_Status led_control, Reader_Status status)
		{
			this.instruction = inst;
			this.led_control_status = led_control;
			this.reader_status = status;
		}

		Instruction_Byte(byte data)
		{
			// For 0x45 (binary 010 00101) this gives SEND_DATA, and the else branch gives
			// CARD_PRESENT_RESPONSE.
			this.instruction = Instruction.fromId(data >> 5);
			if (this.instruction == Instruction.LED_STATUS)
			{
				this.led_control_status = Led_Control_Status.fromId(data);
				this.reader_status = null;
			}
			else
			{
				this.reader_status = Reader_Status.fromId(data);
				this.led_control_status = null;
			}
		}

		public byte getValue()
		{
			if (this.instruction == Instruction.LED_CONTROL)
				return (byte) ((instruction.getValue() & 0x07) << 5
						| led_control_status.getValue() & 0x1F);

			if (this.reader_status == null)
				return (byte) ((instruction.getValue() & 0x07) << 5);
			return (byte) ((instruction.getValue() & 0x07) << 5 | reader_status.getValue() & 0x1F);
		}

		public boolean isError()
		{
			return (this.reader_status == Reader_Status.NAK_INSTRUCTION_NOT_SUPPORTED
					|| this.reader_status == Reader_Status.NAK_INVALID_MESSAGE
					|| this.reader_status == Reader_Status.NAK_MESSAGE_TO_SHORT
					|| this.reader_status == Reader_Status.NAK_MESSAGE_TO_LONG
					|| this.reader_status == Reader_Status.NAK_WRONG_CHECKSUM
					|| this.reader_status == Reader_Status.NAK_CARD_COMMUNICATION_TIMEOUT);

		}

		@Override
		public String toString()
		{
			if (this.instruction == Instruction.LED_CONTROL)
				return "Instruction: " + this.instruction.toString() + " Led control: "
						+ this.led_control_status.toString();

			if (this.reader_status == null)
				return "Instruction: " + this.instruction.toString();
			else
				return "Instruction: " + this.instruction.toString() + " Reader Status: "
						+ this.reader_status.toString();
		}
	}

	public final void SetReaderNumber(int nr)
	{
		this.ReaderNumber = nr;

		switch (CommPort.getType())
		{
		case LISLE:
			// Address 0 names the card hotel and any other address names a reader, e.g. LISLE with
			// 2 gives "Lisle Smart Card Reader 2".
			if (nr == 0)
				this.szReaderName = LISLEHOTELNAME;
			else
				this.szReaderName = LISLEREADERNAME;
			break;
		case TACHOSAFE:
			if (nr == 0)
				this.szReaderName = TACHOSAFEHOTELNAME;
			else
				this.szReaderName = TACHOSAFEREADERNAME;
			break;
		// For any other type the current name is kept and the number is still appended.
		default:
			break;

		}
		szReaderName += " " + Integer.toString(nr);
	}

	public final void SetReaderName(String szReader)
	{
		// Only reader names are parsed, so hotel names and unknown names change nothing and
		// ReaderNumber keeps its value.
		if (szReader.startsWith(LISLEREADERNAME) || szReader.startsWith(TACHOSAFEREADERNAME))
		{
			// Takes the first run of digits, e.g. "Tachosafe Smart Card Reader 3" gives 3; a name
			// without digits makes parseInt throw NumberFormatException.
			this.ReaderNumber = Integer
					.parseInt(szReader.replaceFirst(".*?(\\d+).*", "$1"));
			this.szReaderName = szReader;
		}
	}

	public String getReaderName()
	{
		return szReaderName;
	}

	public int getReaderNumber()
	{
		return ReaderNumber;
	}

	public void setReaderNumber(int ReaderNumber)
	{
		this.ReaderNumber = ReaderNumber;
	}

	public jSerialComm.Dword getCbAtr()
	{
		return cbAtr;
	}

	public void setCbAtr(jSerialComm.Dword cbAtr)
	{
		this.cbAtr = cbAtr;
	}

	public byte[] getRgbAtr()
	{
		return rgbAtr;
	}

	public void setRgbAtr(byte[] rgbatr)
	{
		rgbAtr = new byte[rgbatr.length];
		System.arraycopy(rgbatr, 0, rgbAtr, 0, rgbatr.length);
		// Decoding follows every copy, so the protocol fields always match the ATR last set.
		ATRDecode();
	}

	// Parses the ATR to find the available protocols and the current protocol
	private void ATRDecode()
	{
		// i is the 1-based index of the interface byte group TAi..TDi being read, and p is the
		// read position in the ATR.
		int i = 1;
		short p, TAi, TBi, TCi, TDi;
		byte T, Y1i;

		if (rgbAtr.length < 2)
			return;

		availableProtocols = 0;
		currentProtocol = 0;

		// Analyze
		if (rgbAtr[0] != (byte) 0x3F && rgbAtr[0] != (byte) 0x3B)
			return;

		// The high nibble of T0 flags which of TA1, TB1, TC1 and TD1 follow; the sign bits from
		// the shift fall outside the 0x0F flags tested.
		Y1i = (byte) (rgbAtr[1] >> 4);
		p = 2;
		do
		{
			if ((Y1i & 0x01) == 0x01)
			{
				TAi = (short) (rgbAtr[p++] & 0xff);
			}
			else
				TAi = -1;

			if ((Y1i & 0x02) == 0x02)
			{
				TBi = (short) (rgbAtr[p++] & 0xff);
			}
			else
				TBi = -1;

			if ((Y1i & 0x04) == 0x04)
			{
				TCi = (short) (rgbAtr[p++] & 0xff);
			}
			else
				TCi = -1;

			if ((Y1i & 0x08) == 0x08)
			{
				TDi = (short) (rgbAtr[p++] & 0xff);
			}
			else
				TDi = -1;

			// The TDi high nibble flags the next group, and its low nibble names a protocol T;
			// e.g. TD1 0x80 gives T=0 (current 1, mask 1), then TD2 0x1F adds T=15 (mask 9) and
			// flags TA3.
			if (TDi >= 0)
			{
				Y1i = (byte) (TDi >> 4);
				T = (byte) (TDi & 0xF);

				// The first protocol named in a TD byte becomes current, 1 for T=0 and 2 for T=1;
				// any other first protocol ends decoding with current 0, so the type-based default
				// below is skipped.
				if (currentProtocol == 0)
				{
					switch (T)
					{

						case 0:
							currentProtocol = 1;
							break;
						case 1:
							currentProtocol = 2;
							break;
						default:
							return;
					}
				}

				switch (T)
				{
					case 0:
						availableProtocols |= 1;
						break;
					case 1:
						availableProtocols |= 2;
						break;
					case 15:
						availableProtocols |= 8;
						break;
				}
			}
			else
			{
				Y1i = 0;
			}

			// When present, TA2's low nibble sets a specific mode, and its protocol replaces the
			// mask and current value outright; other values end decoding.
			if (2 == i)
			{
				if (TAi >= 0)
				{
					T = (byte) (TAi & 0xF);
					switch (T)
					{
						case 0:
							availableProtocols = 1;
							currentProtocol = 1;
							break;

						case 1:
							availableProtocols = 2;
							currentProtocol = 2;
							break;

						default:
							return;
					}
				}
			}

			if (p > 33)
			{
				return;
			}

			i++;
		}
		while (Y1i != 0);

		// If the ATR named no protocol, TACHOSAFE readers default to T=1 and all others to T=0.
		if (currentProtocol == 0)
		{
			if (CommPort.getType() == jSerialComm.Reader_Type.TACHOSAFE)
			{
				currentProtocol = 2;
				availableProtocols |= 2;
			}
			else
			{
				currentProtocol = 1;
				availableProtocols |= 1;
			}
		}
	}

	public boolean CardInserted()
	{
		return !CurrentState.isCardPresent() && EventState.isCardPresent();
	}

	public boolean CardRemoved()
	{
		return CurrentState.isCardPresent() && EventState == Reader_Status.NO_CARD_IN_READER;
	}

	public boolean CardReaderConnected()
	{
		return (CurrentState == Reader_Status.NO_CARD_READER_AT_ADDRESS
				|| CurrentState == Reader_Status.UNUSED)
				&& EventState != Reader_Status.NO_CARD_READER_AT_ADDRESS
				&& EventState != Reader_Status.UNUSED;
	}

	public boolean CardReaderDisconnected()
	{
		return CurrentState != Reader_Status.NO_CARD_READER_AT_ADDRESS
				&& EventState == Reader_Status.NO_CARD_READER_AT_ADDRESS;
	}

	public int getAvailableProtocols()
	{
		return availableProtocols;
	}

	public int getCurrentProtocol()
	{
		return currentProtocol;
	}

	/**
	 * @return the CurrentState
	 */
	public Reader_Status getCurrentState()
	{
		return CurrentState;
	}

	/**
	 * @param CurrentState
	 *            the CurrentState to set
	 */
	public void setCurrentState(Reader_Status CurrentState)
	{
		this.CurrentState = CurrentState;
	}

	/**
	 * @return the EventState
	 */
	public Reader_Status getEventState()
	{
		return EventState;
	}

	/**
	 * @param EventState
	 *            the EventState to set
	 */
	public void setEventState(Reader_Status EventState)
	{
		this.EventState = EventState;
	}

	/**
	 * @return the CurrentStateCount
	 */
	public int getCurrentStateCount()
	{
		return CurrentStateCount;
	}

	/**
	 * @param CurrentStateCount
	 *            the CurrentStateCount to set
	 */
	public void setCurrentStateCount(int CurrentStateCount)
	{
		this.CurrentStateCount = CurrentStateCount;
	}

	/**
	 * @return the EventStateCount
	 */
	public int getEventStateCount()
	{
		return EventStateCount;
	}

	/**
	 * @param EventStateCount
	 *            the EventStateCount to set
	 */
	public void setEventStateCount(int EventStateCount)
	{
		this.EventStateCount = EventStateCount;
	}

	/**
	 * Adds one to the event counter without touching EventState.
	 */
	public void increaseEventStateCount()
	{
		this.EventStateCount++;
	}

	@Override
	protected List<String> getFieldOrder()
	{
		// Sets the native memory order of the JNA structure.
		return Arrays.asList("szReaderName", "ReaderNumber", "CurrentState", "EventState",
				"cbAtr", "rgbAtr");
	}

	public Socket getSocket()
	{
		return socket;
	}

	public jSerialComm getCommPort()
	{
		return CommPort;
	}

	public Smartcardio.comCardTerminal getCardTerminal()
	{
		return CardTerminal;
	}

	/**
	 * Delegates to the serial port.
	 */
	public SmartCardReader getMaster()
	{
		return CommPort.getMaster();
	}
}
