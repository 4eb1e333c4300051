package RalneMex;

/**
 * Holds one key-bag entry of the store (shrouded or unencrypted), starting from empty strings and nulls.
 */
class ParseState {
   String localKeyId = "";
   String friendlyName = "";
   ShroudedKeyBag keyBag = null;
   DefaultState keyInfo = null;
}
