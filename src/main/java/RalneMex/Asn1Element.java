package RalneMex;

import java.util.Arrays;

/**
 * One DER element of the PKCS#12 model: its tag, whether parsing found it, and its content.
 * Subclasses read their fields from the content and write them back.
 */
abstract class Asn1Element {
    /**
     * The tag parsing expects and encoding writes; -1 accepts any tag, which parsing then keeps.
     */
    int tag = -1;
    /**
     * Set by parse when the element stands at the position.
     */
    boolean present;
    /**
     * The content octets.
     */
    byte[] value = Constants.NO_DATA;
    /**
     * The end of the content last parsed.
     */
    protected int end;

    /**
     * Parses the element at p when its tag matches.
     *
     * @return the position after the element, or p when it is not there
     */
    int parse(byte[] b, int p) {
        present = false;
        if (p >= b.length || (tag >= 0 && (b[p] & 0xff) != tag)) {
            return p;
        }
        int[] h = DerStream.header(b, p);
        tag = h[0];
        end = h[1] + h[2];
        value = Arrays.copyOfRange(b, h[1], end);
        present = true;
        parseContent(b, h[1]);
        return end;
    }

    /**
     * Reads the fields of the content that starts at p and gives the position after them.
     */
    protected int parseContent(byte[] b, int p) {
        return end;
    }

    /**
     * Checks that the fields read fill the content exactly.
     */
    protected int checkEnd(byte[] b, int p) {
        if (p != end) {
            throw new DropboxException("Invalid DER data: unexpected content in " + getClass().getSimpleName() + ".");
        }
        return p;
    }

    /**
     * Parses the element from the start of the bytes; missing or malformed data fails.
     */
    void decode(byte[] b) throws DropboxException {
        try {
            parse(b, 0);
        } catch (DropboxException ex) {
            throw ex;
        } catch (RuntimeException ex) {
            throw new DropboxException(ex, "Invalid DER data.");
        }
        if (!present) {
            throw new DropboxException("Invalid DER data: " + getClass().getSimpleName() + " expected.");
        }
    }

    /**
     * Writes the element; by default its tag and content as they are.
     */
    void encode(DerStream s) throws DropboxException {
        s.write(DerStream.tlv(tag, value));
    }

    byte[] getEncoded() throws DropboxException {
        DerStream s = new DerStream();
        encode(s);
        return s.toByteArray();
    }
}
