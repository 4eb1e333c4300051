package RalneMex;

import java.util.ArrayList;

/** Holds an ordered list of texts. */
public class StringList extends ArrayList<String> {
	
}
