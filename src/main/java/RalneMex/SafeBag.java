package RalneMex;

/**
 * SafeBag ::= SEQUENCE { bagId OBJECT IDENTIFIER, bagValue [0] EXPLICIT ANY, bagAttributes SET OF
 * Attribute OPTIONAL }; the value is a CertBag, ShroudedKeyBag or DefaultState (the unencrypted
 * key bag) by its id, else kept as it is.
 */
class SafeBag extends Asn1Element {
    ObjectIdElement bagId = new ObjectIdElement();
    TaggedElement bagValue = new TaggedElement(0xa0, null);
    ElementList<Pkcs9Attribute> bagAttributes = new ElementList<>(49, Pkcs9Attribute::new);

    SafeBag() {
        tag = 48;
    }

    @Override
    protected int parseContent(byte[] b, int p) {
        p = bagId.parse(b, p);
        if (bagId.id.equals(Constants.CERT_BAG_OID)) {
            bagValue.inner = new CertBag();
        } else if (bagId.id.equals(Constants.SHROUDED_KEY_BAG_OID)) {
            bagValue.inner = new ShroudedKeyBag();
        } else if (bagId.id.equals(Constants.KEY_BAG_OID)) {
            bagValue.inner = new DefaultState();
        } else {
            bagValue.inner = new ByteStringElement(-1);
        }
        p = bagValue.parse(b, p);
        return checkEnd(b, bagAttributes.parse(b, p));
    }
}
