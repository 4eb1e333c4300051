package RalneMex;

/**
 * PFX ::= SEQUENCE { version INTEGER, authSafe ContentInfo, macData MacData OPTIONAL }; the MAC
 * is not read.
 */
class PfxData extends Asn1Element {
    IntegerElement version = new IntegerElement();
    ContentInfo authSafe = new ContentInfo();

    PfxData() {
        tag = 48;
    }

    @Override
    protected int parseContent(byte[] b, int p) {
        p = version.parse(b, p);
        authSafe.parse(b, p);
        if (!authSafe.present) {
            throw new DropboxException("Invalid DER data: ContentInfo expected.");
        }
        return end;
    }
}
