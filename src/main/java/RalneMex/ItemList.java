package RalneMex;

import java.util.ArrayList;

/**
 * Ordered list of the items of a clause.
 */
public class ItemList<T> extends ArrayList<T> {
}
