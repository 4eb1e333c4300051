/*
 * Reads the DSA domain parameters p, q and g, in that order, from the content of a DER SEQUENCE.
 */
package RalneMex;

/**
 * Dss-Parms ::= SEQUENCE { p INTEGER, q INTEGER, g INTEGER }.
 */
class DsaParameters extends Asn1Element {
    IntegerElement p = new IntegerElement();
    IntegerElement q = new IntegerElement();
    IntegerElement g = new IntegerElement();

    DsaParameters() {
        // 48 is 0x30, the DER SEQUENCE tag.
        tag = 48;
    }

    @Override
    protected int parseContent(byte[] b, int pos) {
        pos = p.parse(b, pos);
        pos = q.parse(b, pos);
        return checkEnd(b, g.parse(b, pos));
    }
}
