package RalneMex;

/**
 * An OBJECT IDENTIFIER, in dotted form in id.
 */
class ObjectIdElement extends Asn1Element {
    String id = "";

    ObjectIdElement() {
        tag = 6;
    }

    @Override
    protected int parseContent(byte[] b, int p) {
        id = DerStream.decodeOid(value);
        return end;
    }

    @Override
    void encode(DerStream s) {
        s.write(DerStream.tlv(tag, DerStream.encodeOid(id)));
    }
}
