/*
 * Encodes a DER SEQUENCE holding a salt octet string followed by an iterations integer, and parses
 * both fields back in that order.
 */
package RalneMex;

	/**
	 * PBE parameters SEQUENCE { salt OCTET STRING, iterations INTEGER } used by legacy PKCS#12
	 * encryption.
	 */
	class EncryptedPrivateKeyInfo extends Asn1Element {

	ByteStringElement salt;
	IntegerElement iterations;

	public EncryptedPrivateKeyInfo() {
		tag = 48;
		salt = new ByteStringElement();
		iterations = new IntegerElement();
	}

	@Override
	public void encode(DerStream s) throws DropboxException {
		DerStream os = new DerStream();
		salt.encode(os);
		iterations.encode(os);
		// Fields are buffered first so the tag and length can be prefixed once the content size is
		// known.
		os.wrap(tag);
		s.write(os.toByteArray());
	}

	@Override
	protected int parseContent(byte[] b, int p) {
		p = salt.parse(b, p);
		// A missing field returns the current offset early, skipping checkEnd.
		if (!salt.present)
			return p;
		p = iterations.parse(b, p);
		if (!iterations.present)
			return p;

		return checkEnd(b, p);
	}

}
