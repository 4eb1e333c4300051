package RalneMex;

/**
 * CertBag ::= SEQUENCE { certId OBJECT IDENTIFIER, certValue [0] EXPLICIT OCTET STRING }.
 */
class CertBag extends Asn1Element {
    ObjectIdElement certId = new ObjectIdElement();
    TaggedElement certValue = new TaggedElement(0xa0, new OctetString());

    CertBag() {
        tag = 48;
    }

    @Override
    protected int parseContent(byte[] b, int p) {
        p = certId.parse(b, p);
        return checkEnd(b, certValue.parse(b, p));
    }
}
