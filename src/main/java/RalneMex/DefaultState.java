/*
 * Subclass of PrivateKeyInfo that adds no fields or methods.
 */
package RalneMex;

class DefaultState extends PrivateKeyInfo {
}
