/*
 * Stand-in for a tachograph card, a device that is not rebuilt here. It holds the tachograph
 * application with its application identification (EF 0501) and identification (EF 0520) files,
 * and answers SELECT and READ BINARY on them as a card would. The card hotel stand-in holds it.
 */
package stubs;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Serves two fixed byte files built in the constructor: SELECT of the application must come first,
 * then SELECT of either file by its two-byte identifier, and READ BINARY then reads from the file
 * chosen last, with reset clearing both steps.
 */
public class CompanyCard {

    public static final byte[] ATR = {0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01};
    static final byte[] TACHOGRAPH_AID = {(byte) 0xFF, 0x54, 0x41, 0x43, 0x48, 0x4F};
    public static final int COMPANY = 4;
    public static final int DRIVER = 1;
    private final byte[] applicationIdentification;
    private final byte[] identification;
    private boolean application;
    private byte[] selected;

    // type is the tachograph card type (4 for a company card), expiry in seconds since 1970.
    public CompanyCard(int type, String number, String company, long expiry) {
        applicationIdentification = new byte[]{(byte) type, 0, 1, 0, 10};
        ByteBuffer b = ByteBuffer.allocate(139);
        b.put((byte) 0x25);
        b.put(text(number, 16));
        b.put((byte) 1).put(text("Card issuing authority", 35));
        b.putInt((int) (expiry - 5 * 365 * 86400L)).putInt((int) (expiry - 5 * 365 * 86400L)).putInt((int) expiry);
        b.put((byte) 1).put(text(company, 35));
        b.put((byte) 1).put(text("Main street 1", 35));
        b.put(text("en", 2));
        identification = b.array();
    }

    private static byte[] text(String s, int length) {
        byte[] t = new byte[length];
        Arrays.fill(t, (byte) ' ');
        byte[] v = s.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(v, 0, t, 0, Math.min(v.length, length));
        return t;
    }

    public void reset() {
        application = false;
        selected = null;
    }

    /**
     * The class byte is never checked, whereas an ISO 7816-4 card answers an unsupported class
     * with 6E00.
     */
    public byte[] process(byte[] apdu) {
        if (apdu.length < 4) {
            return new byte[]{0x67, 0x00};
        }
        int p1 = apdu[2] & 0xFF;
        int p2 = apdu[3] & 0xFF;
        switch (apdu[1]) {
            case (byte) 0xA4:
                byte[] name = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
                if (p1 == 4 && Arrays.equals(name, TACHOGRAPH_AID)) {
                    application = true;
                    selected = null;
                    return new byte[]{(byte) 0x90, 0x00};
                }
                if (p1 == 2 && application && name.length == 2 && (name[0] == 0x05)
                        && (name[1] == 0x01 || name[1] == 0x20)) {
                    selected = name[1] == 0x01 ? applicationIdentification : identification;
                    return new byte[]{(byte) 0x90, 0x00};
                }
                return new byte[]{0x6A, (byte) 0x82};
            case (byte) 0xB0:
                if (selected == null) {
                    return new byte[]{0x69, (byte) 0x86};
                }
                int offset = (p1 << 8) | p2;
                int le = apdu.length > 4 ? apdu[4] & 0xFF : 0;
                if (le == 0) {
                    le = 256;
                }
                if (offset >= selected.length) {
                    return new byte[]{0x6B, 0x00};
                }
                // A read past the end returns the shorter data with 9000, whereas an ISO 7816-4
                // card warns with 6282.
                byte[] data = Arrays.copyOfRange(selected, offset, Math.min(selected.length, offset + le));
                byte[] response = Arrays.copyOf(data, data.length + 2);
                response[data.length] = (byte) 0x90;
                return response;
            default:
                return new byte[]{0x6D, 0x00};
        }
    }
}
