/*
 * Flattens a DataItem's attributes into a list that alternates name and first value, skipping
 * empty names, names in the excluded set and empty values. One internal list is reused across
 * calls; the caller gets a copy of it, or null when nothing qualifies.
 */
package RalneMex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class NonBlankPropertyCollector {

	private List<String> pairs;
	private static String[] EMPTY_ARRAY = new String[0];
	private String[] excludedNames;

	public NonBlankPropertyCollector(String[] excludedNames) {
		this.excludedNames = excludedNames;
	}

	public List<String> collectProperties(DataItem props) throws ProcessingException {
		if (pairs == null) {
			pairs = new ArrayList<>(30);
		} else {
			pairs.clear();
		}
		if (props.hasAttributeMap()) {
			for (Object key : props.getAttributeMap().keySet()) {
				String name = (String) key;
				addPropertyIfPresent(pairs, props, name, excludedNames);
			}
		} else {

			String[] names = props.getAttributeNames();
			for (int n = 0; n < names.length; n++) {
				addPropertyIfPresent(pairs, props, names[n], excludedNames);
			}
		}
		if (pairs.size() > 0) {
			// Copying to an array detaches the result from the reused list, so the next call's
			// clear does not empty it; for example {a=1, b=""} gives [a, 1].
			return Arrays.asList(pairs.toArray(EMPTY_ARRAY));
		}
		return null;
	}

	private static void addPropertyIfPresent(List<String> pairs, DataItem props, String propName, String[] excludedNames)
			throws ProcessingException {
		if(StringUtil.isNullOrEmpty(propName)) return;
		if(StringUtil.contains(excludedNames, propName)) return;
		
		String val = props.getAttribute(propName, 0);
		if (StringUtil.isNullOrEmpty(val)) {
			return;
		}
		pairs.add(propName);
		pairs.add(val);
	}
}
