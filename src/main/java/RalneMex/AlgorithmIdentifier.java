/*
 * Reads and writes the DER SEQUENCE of an algorithm identifier: the object identifier, then
 * whatever element follows inside the content, kept raw with its own tag; encoding nests both and
 * wraps them in tag 48.
 */
package RalneMex;

/**
 * AlgorithmIdentifier ::= SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL };
 * parameters is null when absent.
 */
class AlgorithmIdentifier extends Asn1Element {
    ObjectIdElement algorithm = new ObjectIdElement();
    Asn1Element parameters;

    AlgorithmIdentifier() {
        tag = 48;
    }

    @Override
    protected int parseContent(byte[] b, int p) {
        p = algorithm.parse(b, p);
        // Cleared first so that parsing again without parameters does not keep those of an earlier
        // parse.
        parameters = null;
        if (p < end) {
            parameters = new ByteStringElement(-1);
            p = parameters.parse(b, p);
        }
        return checkEnd(b, p);
    }

    @Override
    void encode(DerStream s) throws DropboxException {
        DerStream os = new DerStream();
        algorithm.encode(os);
        if (parameters != null) {
            parameters.encode(os);
        }
        os.wrap(tag);
        s.write(os.toByteArray());
    }
}
