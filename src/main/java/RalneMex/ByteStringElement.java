package RalneMex;

/**
 * An element kept as its content octets: an OCTET STRING unless made with another tag, or with
 * -1 for whatever element stands there.
 */
class ByteStringElement extends Asn1Element {
    ByteStringElement() {
        this(4);
    }

    ByteStringElement(int tag) {
        this.tag = tag;
    }
}
