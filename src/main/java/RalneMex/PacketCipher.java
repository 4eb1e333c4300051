/*
 * Encrypts or decrypts length-prefixed packets with AES-GCM or ChaCha20-Poly1305. processPacket
 * reads the 4-byte length header, decrypting it first through processHeader when decrypting with
 * ChaCha. It then sizes a buffer for header, body and tag, and returns 0 until that many bytes are
 * supplied. cryptPacket then uses the header as AAD and transforms the body. It writes the header
 * and body to the output, plus the new tag when encrypting, and increments the nonce. The sized
 * buffer persists across calls until a packet completes.
 */
package RalneMex;

class PacketCipher implements PacketProcessor {
   /**
    * The largest packet length a length header may give.
    */
   private static final int MAX_PACKET_LENGTH = 256 * 1024;
   private AeadCipher cipher = null;
   private boolean encrypting = false;
   private byte[] packetBuffer = null;
   private LengthCipher chachaState = null;
   private byte[] lengthKey = null;

   public PacketCipher(byte[] key, byte[] nonce, int tagLength, boolean encrypt, boolean useChaCha) {
      try {
         if (useChaCha) {
            if (GlobalOptions.fipsMode) {
               throw new DropboxException("Chacha is not supported in FIPS compliance mode.");
            }

            this.cipher = (AeadCipher)CipherFactory.create("CHACHA20-POLY1305");
            ((ChaChaCipher)this.cipher).setSshMode(true);
            // the second 32 bytes key the packet length cipher
            this.lengthKey = ByteUtils.copy(key, 32, 32);
            // The AEAD cipher itself is keyed with only the first 32 bytes, so ChaCha mode expects
            // 64 key bytes.
            key = ByteUtils.copy(key, 0, 32);
            this.chachaState = new LengthCipher();
         } else {
            this.cipher = (AeadCipher)CipherFactory.create("aes-gcm");
         }

         this.cipher.setKey(key);
         this.cipher.setNonce(nonce);
         this.cipher.setTagBits(tagLength);
      } catch (CryptoException ex) {
         throw new DropboxException(ex, 1015, "Packet cipher setup failed: " + DropboxException.describe(ex));
      }

      this.encrypting = encrypt;
   }

   /**
    * Runs the 4-byte length field through the length cipher, keyed by lengthKey with the sequence
    * bytes in nonce as its nonce.
    */
   public int processHeader(byte[] data, int offset, byte[] nonce, byte[] output, int outputOffset) throws CryptoException {
      this.chachaState.reset();
      this.chachaState.init(this.lengthKey, nonce, 0L);
      byte[] buf = ByteUtils.copy(data, offset, 4);
      this.chachaState.process(buf);
      // Writes the result into output when it is given; otherwise returns it as a big or
      // little-endian int, depending on ByteUtils.toInt.
      if (output != null) {
         System.arraycopy(buf, 0, output, outputOffset, 4);
         return 0;
      } else {
         return ByteUtils.toInt(buf, 0, 4);
      }
   }

   public int processPacket(byte[] nonce, byte[] data, int offset, int len, byte[] output, int outputOffset) throws Exception {
      // With no buffer held, a new packet starts; fewer than 4 bytes cannot hold the length, so 0
      // asks for more input.
      if (this.packetBuffer == null) {
         if (len < 4) {
            return 0;
         }

         // Under AES-GCM, or when encrypting, the header is read as a plain int; ChaCha decryption
         // must decrypt it first. The buffer holds 4 + length + tag bytes, e.g. length 32 with a
         // 128-bit tag gives 52.
         if (this.chachaState == null || this.encrypting) {
            this.packetBuffer = new byte[4 + checkLength(ByteUtils.toInt(data, offset, 4)) + this.cipher.getTagBits() / 8];
         } else {
            this.packetBuffer = new byte[4 + checkLength(this.processHeader(data, offset, nonce, null, 0)) + this.cipher.getTagBits() / 8];
         }
      }

      // len is compared with the full packet size, so data must hold the whole packet from offset
      // before anything is processed.
      if (len < this.packetBuffer.length) {
         return 0;
      } else {
         try {
            // With AES-GCM the body between header and tag must be a multiple of 16 bytes, e.g. a
            // 52-byte packet with a 16-byte tag leaves 32 and passes.
            if (this.chachaState == null && (this.getPacketLength() - 4 - this.cipher.getTagBits() / 8) % 16 != 0) {
               throw new DropboxException(1014, "Invalid packet.");
            }

            // When encrypting with ChaCha, the header is encrypted in place inside data before the
            // copy, so the caller's input buffer changes.
            if (this.chachaState != null && this.encrypting) {
               this.processHeader(data, offset, nonce, data, offset);
            }

            System.arraycopy(data, offset, this.packetBuffer, 0, this.packetBuffer.length);
            this.cryptPacket(nonce, this.packetBuffer, output, outputOffset);
         } catch (Exception ex) {
            String msg = "Packet " + (this.encrypting ? "encryption" : "decryption") + " failed: " + DropboxException.describe(ex);
            throw new DropboxException(1015, msg);
         }

         // The buffer is dropped so the next call starts a new packet; the return value is the
         // number of input bytes consumed.
         int bytesRead = this.packetBuffer.length;
         this.packetBuffer = null;
         return bytesRead;
      }
   }

   /**
    * The length of a length header; a negative one, or one above MAX_PACKET_LENGTH, is an invalid
    * packet.
    */
   private static int checkLength(int length) {
      if (length < 0 || length > MAX_PACKET_LENGTH) {
         throw new DropboxException(1014, "Invalid packet.");
      }

      return length;
   }

   /**
    * The header is copied unchanged to result and serves as AAD, and the body between header and
    * tag is encrypted or decrypted. The nonce array is incremented in place, so the caller's nonce
    * follows the packet sequence.
    */
   private void cryptPacket(byte[] nonce, byte[] data, byte[] result, int idx) throws Exception {
      int size = data.length;
      byte[] aad = new byte[4];
      System.arraycopy(data, 0, aad, 0, aad.length);
      System.arraycopy(data, 0, result, idx, 4);
      idx += 4;
      int tagLength = this.cipher.getTagBits() / 8;
      CipherOperation operation = null;
      if (this.encrypting) {
         this.cipher.setAad(aad);
         this.cipher.setNonce(nonce);
         operation = this.cipher.getEncryptor();
      } else {
         this.cipher.setAad(aad);
         this.cipher.setNonce(nonce);
         byte[] tag = new byte[tagLength];
         // For decryption, the trailing tagLength bytes are the expected tag and must be set
         // before the decryptor is obtained.
         System.arraycopy(data, size - tagLength, tag, 0, tagLength);
         this.cipher.setTag(tag);
         operation = this.cipher.getDecryptor();
      }

      byte[] output = operation.doFinal(data, 4, size - 4 - tagLength);
      System.arraycopy(output, 0, result, idx, output.length);
      if (this.encrypting) {
         byte[] tag = operation.getTag();
         System.arraycopy(tag, 0, result, idx + output.length, tag.length);
      }

      NonceUtil.increment(nonce);
   }

   public int getPacketLength() {
      return this.packetBuffer == null ? 0 : this.packetBuffer.length;
   }

   @Override
   public boolean isAead() {
      return true;
   }

   @Override
   public int process(byte[] input, int offset, int len, byte[] output, int outOffset) throws Exception {
      return 0;
   }

   @Override
   public byte[] finish(byte[] input, int offset, int len) throws Exception {
      return null;
   }

   @Override
   public int getBlockSize() {
      return 16;
   }

   @Override
   public int getTagSize() {
      return 16;
   }
}
