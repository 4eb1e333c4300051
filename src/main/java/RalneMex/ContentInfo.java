package RalneMex;

/**
 * ContentInfo ::= SEQUENCE { contentType OBJECT IDENTIFIER, content [0] EXPLICIT ANY }; the
 * content is DataContent or EncryptedDataContent by its type, else kept as it is.
 */
class ContentInfo extends Asn1Element {
    ObjectIdElement contentType = new ObjectIdElement();
    TaggedElement content = new TaggedElement(0xa0, null);

    ContentInfo() {
        tag = 48;
    }

    @Override
    protected int parseContent(byte[] b, int p) {
        p = contentType.parse(b, p);
        if (contentType.id.equals(Constants.DATA_OID)) {
            content.inner = new DataContent();
        } else if (contentType.id.equals(Constants.ENCRYPTED_DATA_OID)) {
            content.inner = new EncryptedDataContent();
        } else {
            content.inner = new ByteStringElement(-1);
        }
        return checkEnd(b, content.parse(b, p));
    }
}
