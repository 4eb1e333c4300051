package RalneMex;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * Reads and writes DER. Made over some content, it reads the elements of that content one after
 * the other; made empty, it collects encoded elements.
 */
class DerStream {
    private final byte[] data;
    private int pos;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * Makes an empty stream to write to.
     */
    DerStream() {
        this(Constants.NO_DATA);
    }

    /**
     * Makes a stream that reads the elements of the given content.
     */
    DerStream(byte[] content) {
        data = content;
    }

    /**
     * Reads the header of the element at p.
     *
     * @return its tag, the start of its content and the content length
     */
    static int[] header(byte[] b, int p) {
        if (p + 2 > b.length) {
            throw new DropboxException("Invalid DER data: truncated element.");
        }
        int tag = b[p] & 0xff;
        int len = b[p + 1] & 0xff;
        int start = p + 2;
        if (len > 0x80) {
            int n = len - 0x80;
            if (n > 3 || start + n > b.length) {
                throw new DropboxException("Invalid DER data: bad length.");
            }
            len = 0;
            for (int i = 0; i < n; i++) {
                len = (len << 8) | (b[start++] & 0xff);
            }
        } else if (len == 0x80) {
            throw new DropboxException("Invalid DER data: indefinite length.");
        }
        if (start + len > b.length) {
            throw new DropboxException("Invalid DER data: truncated element.");
        }
        return new int[] {tag, start, len};
    }

    /**
     * True when the bytes hold exactly one complete DER element.
     */
    static boolean isValid(byte[] b) {
        try {
            int[] h = header(b, 0);
            return h[1] + h[2] == b.length;
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /**
     * Encodes an element with the given tag whose content is the parts, one after the other.
     */
    static byte[] tlv(int tag, byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            content.writeBytes(part);
        }
        int len = content.size();
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        s.write(tag);
        if (len < 0x80) {
            s.write(len);
        } else {
            byte[] l = BigInteger.valueOf(len).toByteArray();
            int skip = l[0] == 0 ? 1 : 0;
            s.write(0x80 + l.length - skip);
            s.write(l, skip, l.length - skip);
        }
        s.writeBytes(content.toByteArray());
        return s.toByteArray();
    }

    /**
     * The content octets of an OBJECT IDENTIFIER in dotted form.
     */
    static byte[] encodeOid(String id) {
        String[] arcs = id.split("\\.");
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        for (int i = 1; i < arcs.length; i++) {
            long arc = Long.parseLong(arcs[i]) + (i == 1 ? 40 * Long.parseLong(arcs[0]) : 0);
            for (int shift = (63 - Long.numberOfLeadingZeros(arc | 1)) / 7 * 7; shift > 0; shift -= 7) {
                s.write((int) (0x80 | (arc >> shift)));
            }
            s.write((int) (arc & 0x7f));
        }
        return s.toByteArray();
    }

    /**
     * The dotted form of the content octets of an OBJECT IDENTIFIER.
     */
    static String decodeOid(byte[] b) {
        StringBuilder sb = new StringBuilder();
        long arc = 0;
        for (byte x : b) {
            arc = (arc << 7) | (x & 0x7f);
            if ((x & 0x80) == 0) {
                if (sb.length() == 0) {
                    int first = (int) Math.min(arc / 40, 2);
                    sb.append(first).append('.').append(arc - 40 * first);
                } else {
                    sb.append('.').append(arc);
                }
                arc = 0;
            }
        }
        return sb.toString();
    }

    /**
     * Reads the next element and gives its tag, content start and length.
     */
    private int[] next() {
        int[] h = header(data, pos);
        pos = h[1] + h[2];
        return h;
    }

    private byte[] contentOf(int[] h) {
        return Arrays.copyOfRange(data, h[1], h[1] + h[2]);
    }

    /**
     * A stream over the content of the element at the given index, counted from the start.
     */
    DerStream element(int index) {
        int saved = pos;
        pos = 0;
        try {
            int[] h = next();
            for (int i = 0; i < index; i++) {
                h = next();
            }
            return new DerStream(contentOf(h));
        } finally {
            pos = saved;
        }
    }

    /**
     * A stream over the content of the next constructed element, skipping the primitive ones
     * before it (optional fields such as a key length).
     */
    DerStream nextElement() {
        int[] h = next();
        while ((h[0] & 0x20) == 0) {
            h = next();
        }
        return new DerStream(contentOf(h));
    }

    /**
     * The content of the next element, such as the octets of an OCTET STRING.
     */
    byte[] getOctets() {
        return contentOf(next());
    }

    /**
     * The next element, an INTEGER, as an int.
     */
    int getInt() {
        return new BigInteger(getOctets()).intValue();
    }

    /**
     * The next element, an OBJECT IDENTIFIER, in dotted form.
     */
    String getOid() {
        int[] h = next();
        if (h[0] != 6) {
            throw new DropboxException("Invalid DER data: object identifier expected.");
        }
        return decodeOid(contentOf(h));
    }

    /**
     * Writes encoded bytes.
     */
    void write(byte[] b) {
        out.writeBytes(b);
    }

    /**
     * Turns what was written into the content of one element with the given tag.
     */
    void wrap(int tag) {
        byte[] content = out.toByteArray();
        out.reset();
        write(tlv(tag, content));
    }

    /**
     * Writes a BIT STRING of whole bytes under the given tag.
     */
    void writeTagged(byte[] bits, int tag) {
        write(tlv(tag, new byte[1], bits));
    }

    byte[] toByteArray() {
        return out.toByteArray();
    }
}
