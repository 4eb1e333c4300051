/*
 * Reads the encryption AlgorithmIdentifier and then the encrypted OCTET STRING, each parse
 * starting where the last one stopped; checkEnd receives the position after the octet string.
 */
package RalneMex;

/**
 * PKCS8ShroudedKeyBag ::= SEQUENCE { encryptionAlgorithm AlgorithmIdentifier, encryptedData OCTET
 * STRING }.
 */
class ShroudedKeyBag extends Asn1Element {
    AlgorithmIdentifier encryptionAlgorithm = new AlgorithmIdentifier();
    OctetString encryptedData = new OctetString();

    ShroudedKeyBag() {
        tag = 48;
    }

    @Override
    protected int parseContent(byte[] b, int p) {
        p = encryptionAlgorithm.parse(b, p);
        return checkEnd(b, encryptedData.parse(b, p));
    }
}
