package RalneMex;

/**
 * Attribute ::= SEQUENCE { type OBJECT IDENTIFIER, values SET OF ANY }.
 */
class Pkcs9Attribute extends Asn1Element {
    ObjectIdElement type = new ObjectIdElement();
    ElementList<ByteStringElement> values = new ElementList<>(49, () -> new ByteStringElement(-1));

    Pkcs9Attribute() {
        tag = 48;
    }

    @Override
    protected int parseContent(byte[] b, int p) {
        p = type.parse(b, p);
        return checkEnd(b, values.parse(b, p));
    }
}
