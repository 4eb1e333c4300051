package RalneMex;

import java.math.BigInteger;

/**
 * An INTEGER: its octets in value, and as an int in intValue, which encoding writes.
 */
class IntegerElement extends Asn1Element {
    int intValue;

    IntegerElement() {
        tag = 2;
    }

    @Override
    protected int parseContent(byte[] b, int p) {
        intValue = new BigInteger(value).intValue();
        return end;
    }

    @Override
    void encode(DerStream s) {
        s.write(DerStream.tlv(tag, BigInteger.valueOf(intValue).toByteArray()));
    }
}
