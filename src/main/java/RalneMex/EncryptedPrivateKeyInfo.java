package RalneMex;

	/**
	 * PBE parameters SEQUENCE { salt OCTET STRING, iterations INTEGER } used by legacy PKCS#12
	 * encryption; the field names do not match their content.
	 */
	class EncryptedPrivateKeyInfo extends Asn1Element {

	ByteStringElement algorithmId;
	IntegerElement encryptedPayload;

	public EncryptedPrivateKeyInfo() {
		tag = 48;
		algorithmId = new ByteStringElement();
		encryptedPayload = new IntegerElement();
	}

	@Override
	public void encode(DerStream s) throws DropboxException {
		DerStream os = new DerStream();
		algorithmId.encode(os);
		encryptedPayload.encode(os);
		os.wrap(tag);
		s.write(os.toByteArray());
	}

	@Override
	protected int parseContent(byte[] b, int p) {
		// Parsing stops quietly at the first missing field, leaving the remaining fields not
		// present instead of failing.
		p = algorithmId.parse(b, p);
		if (!algorithmId.present)
			return p;
		p = encryptedPayload.parse(b, p);
		if (!encryptedPayload.present)
			return p;

		return checkEnd(b, p);
	}

}
