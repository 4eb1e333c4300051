package RalneMex;

/**
 * An explicitly tagged element: the tag wraps one inner element, whose type the holder sets
 * before parsing.
 */
class TaggedElement extends Asn1Element {
    Asn1Element inner;

    TaggedElement(int tag, Asn1Element inner) {
        this.tag = tag;
        this.inner = inner;
    }

    @Override
    protected int parseContent(byte[] b, int p) {
        return checkEnd(b, inner.parse(b, p));
    }
}
