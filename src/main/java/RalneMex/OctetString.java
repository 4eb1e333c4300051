package RalneMex;

/**
 * An OCTET STRING.
 */
class OctetString extends ByteStringElement {
}
