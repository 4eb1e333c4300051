/*
 * Parses the version and the EncryptedContentInfo of an EncryptedData sequence, and throws when
 * the latter is absent.
 */
package RalneMex;

/**
 * EncryptedData ::= SEQUENCE { version INTEGER, encryptedContentInfo EncryptedContentInfo, ... }.
 */
class EncryptedDataContent extends Asn1Element {
    IntegerElement version = new IntegerElement();
    EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo();

    EncryptedDataContent() {
        tag = 48;
    }

    @Override
    protected int parseContent(byte[] b, int p) {
        p = version.parse(b, p);
        // The returned position is not kept, because parsing resumes at end.
        encryptedContentInfo.parse(b, p);
        if (!encryptedContentInfo.present) {
            throw new DropboxException("Invalid DER data: EncryptedContentInfo expected.");
        }
        // Any fields after encryptedContentInfo are skipped unread.
        return end;
    }
}
