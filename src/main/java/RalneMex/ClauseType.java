package RalneMex;

/**
 * The clause of a select that a list belongs to; NONE outside any clause.
 */
public enum ClauseType {
   NONE, COLUMNS, ORDER_BY
}
