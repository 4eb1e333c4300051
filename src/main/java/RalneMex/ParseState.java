package RalneMex;

/**
 * Holds the working values of one parse step, starting from empty strings and nulls.
 */
class ParseState {
   String lastToken = "";
   String tokenBuffer = "";
   ValueNode parsedValue = null;
   DefaultState stackEntry = null;
}
