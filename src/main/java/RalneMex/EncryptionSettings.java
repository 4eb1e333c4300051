/*
 * Cipher settings for encryption. The algorithm id is kept through CipherSettings, and changing it
 * resets state and picks a matching key size. config handles a TeaAlgorithm option and passes
 * every other option name up to the superclass.
 */
package RalneMex;

public class EncryptionSettings extends CipherSettings {
   public EncryptionSettings(Object owner, Object parent) {
      super(owner, parent, 0);
   }

   public void setAlgorithm(int value) {
      // Setting the same id again does nothing, so state is not reset.
      if (this.getAlgorithmId() != value) {
         this.setAlgorithmId(value);
         this.resetState();
         this.updateKeySize();
      }

   }

   public int getAlgorithm() {
      return this.getAlgorithmId();
   }

   @Override
   protected String config(ArgumentReader reader) throws DropboxException {
      if (reader.isNamed("TeaAlgorithm")) {
         if (reader.isGet()) {
            return this.getTeaAlgorithm() + "";
         }

         this.setTeaAlgorithm(reader.getString());
         return "";
      } else {
         return super.config(reader);
      }
   }

   public void updateKeySize() {
      // Ids 1, 5, 6 and 8 set key sizes of 448, 128, 2048 and 192 bits; any other id keeps the
      // current key size.
      switch (this.getAlgorithm()) {
         case 1:
            this.setKeySize(448);
            break;
         case 5:
            this.setKeySize(128);
            break;
         case 6:
            this.setKeySize(2048);
            break;
         case 8:
            this.setKeySize(192);
      }

   }
}
