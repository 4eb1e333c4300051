package RalneMex;

import java.util.ArrayList;

/**
 * Ordered list of the nodes of a statement.
 */
public class SqlNodeList<T> extends ArrayList<T> {
}
