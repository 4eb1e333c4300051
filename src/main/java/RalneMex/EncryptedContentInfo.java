/*
 * Parses the three fields in order, each parse returning the position after its field, and passes
 * the position after the encrypted content to checkEnd.
 */
package RalneMex;

/**
 * EncryptedContentInfo ::= SEQUENCE { contentType OBJECT IDENTIFIER, contentEncryptionAlgorithm
 * AlgorithmIdentifier, encryptedContent [0] IMPLICIT OCTET STRING }.
 */
class EncryptedContentInfo extends Asn1Element {
    ObjectIdElement contentType = new ObjectIdElement();
    AlgorithmIdentifier contentEncryptionAlgorithm = new AlgorithmIdentifier();
    /**
     * 0x80 is the context-specific [0] implicit tag.
     */
    ByteStringElement encryptedContent = new ByteStringElement(0x80);

    EncryptedContentInfo() {
        tag = 48;
    }

    @Override
    protected int parseContent(byte[] b, int p) {
        p = contentType.parse(b, p);
        p = contentEncryptionAlgorithm.parse(b, p);
        return checkEnd(b, encryptedContent.parse(b, p));
    }
}
