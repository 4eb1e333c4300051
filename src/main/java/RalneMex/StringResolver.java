/*
 * Single-method contract that maps one string value to another.
 */
package RalneMex;

interface StringResolver {
	String resolve(String value);
}
