/*
 * Checks SmartCardReader without a device: its reader name, how it picks protocols from an ATR,
 * and how Instruction_Byte packs an instruction into bits 7-5 and a status into bits 4-0.
 */
package ro.norsazo.comsmartcardio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fazecast.jSerialComm.SerialPort;

import org.junit.jupiter.api.Test;

import ro.norsazo.comsmartcardio.SmartCardReader.Instruction;
import ro.norsazo.comsmartcardio.SmartCardReader.Instruction_Byte;
import ro.norsazo.comsmartcardio.SmartCardReader.Reader_Status;

class SmartCardReaderTest {

    @Test
    void atrNamesTheProtocols() {
        // The port wraps /dev/null and is never opened; reader number 7 appears in the name.
        SmartCardReader reader = new SmartCardReader(new jSerialComm(SerialPort.getCommPort("/dev/null"), jSerialComm.Reader_Type.LISLE), 7);
        assertEquals("Lisle Smart Card Reader 7", reader.getReaderName());
        // TD1 names T=0, which becomes current, and TD2 adds T=15
        reader.setRgbAtr(new byte[]{0x3B, (byte) 0x80, (byte) 0x80, 0x1F, 0x01});
        // Protocols add up as bit values: T=0 is 1 and T=15 adds 8, so 1 + 8 = 9.
        assertEquals(1, reader.getCurrentProtocol());
        assertEquals(9, reader.getAvailableProtocols());
        // TA2 names a specific mode, which overrides the protocols of the TD bytes
        reader.setRgbAtr(new byte[]{0x3B, (byte) 0x80, (byte) 0x90, 0x11, 0x00});
        // The low nibble of TA2 (0x11) is 1, so only T=1, value 2, remains.
        assertEquals(2, reader.getCurrentProtocol());
        assertEquals(2, reader.getAvailableProtocols());
    }

    @Test
    void instructionByteSplitsInstructionAndStatus() {
        Instruction_Byte received = new Instruction_Byte((byte) 0x45);
        // 0x45 is 010 00101, which gives instruction 2 (SEND_DATA) and status 5
        // (CARD_PRESENT_RESPONSE).
        assertEquals(Instruction.SEND_DATA, received.instruction);
        assertEquals(Reader_Status.CARD_PRESENT_RESPONSE, received.reader_status);
        assertEquals((byte) 0x45, received.getValue());
        // 0x5C carries status 28 in its low five bits, which counts as an error.
        assertTrue(new Instruction_Byte((byte) 0x5C).isError());
        // SET_TIME (3) gives 3 << 5 = 0x60, and NOT_SET adds nothing; LED_CONTROL with RED_ON
        // gives 0x89, which is 100 01001.
        assertEquals((byte) 0x60, new Instruction_Byte(Instruction.SET_TIME, SmartCardReader.Led_Control_Status.NOT_SET).getValue());
        assertEquals((byte) 0x89, new Instruction_Byte(Instruction.LED_CONTROL, SmartCardReader.Led_Control_Status.RED_ON).getValue());
    }
}
