package RalneMex;

/**
 * The content of a data ContentInfo: an OCTET STRING that holds DER.
 */
class DataContent extends OctetString {
}
