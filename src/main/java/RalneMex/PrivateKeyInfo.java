package RalneMex;

import java.util.Arrays;

/**
 * PKCS#8 PrivateKeyInfo ::= SEQUENCE { version INTEGER, privateKeyAlgorithm AlgorithmIdentifier,
 * privateKey OCTET STRING, attributes [0] OPTIONAL, publicKey [1] OPTIONAL }. The attributes are
 * skipped; publicKey holds the whole encoded [1] element, or null.
 */
class PrivateKeyInfo extends Asn1Element {
    IntegerElement version = new IntegerElement();
    AlgorithmIdentifier privateKeyAlgorithm = new AlgorithmIdentifier();
    OctetString privateKey = new OctetString();
    byte[] publicKey;

    PrivateKeyInfo() {
        tag = 48;
    }

    @Override
    protected int parseContent(byte[] b, int p) {
        p = version.parse(b, p);
        p = privateKeyAlgorithm.parse(b, p);
        p = privateKey.parse(b, p);
        publicKey = null;
        while (p < end) {
            int[] h = DerStream.header(b, p);
            if ((h[0] & 0x1f) == 1) {
                publicKey = Arrays.copyOfRange(b, p, h[1] + h[2]);
            }
            p = h[1] + h[2];
        }
        return checkEnd(b, p);
    }

    @Override
    void encode(DerStream s) throws DropboxException {
        DerStream os = new DerStream();
        version.encode(os);
        privateKeyAlgorithm.encode(os);
        privateKey.encode(os);
        if (publicKey != null) {
            os.write(publicKey);
        }
        os.wrap(tag);
        s.write(os.toByteArray());
    }
}
