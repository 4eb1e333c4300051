package RalneMex;

/**
 * Type of a literal value.
 */
public enum ValueType {
   NUMBER
}
