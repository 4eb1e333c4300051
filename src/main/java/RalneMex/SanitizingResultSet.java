/*
 * Wraps another ResultSetReader and forwards every call to it unchanged, except that values read
 * through getValue and getValueAt pass through a filter that turns NaN or infinite floating-point
 * numbers into null.
 */
package RalneMex;

class SanitizingResultSet implements ResultSetReader {

	private ResultSetReader delegate;

	public SanitizingResultSet(ResultSetReader delegate) {
		this.delegate = delegate;
	}

	@Override
	public boolean hasNext() throws Exception {
		return delegate.hasNext();
	}

	@Override
	public boolean next() throws Exception {
		return delegate.next();
	}

	@Override
	public boolean isNull(int column) throws Exception {
		// isNull is forwarded as is, so it reflects the delegate's value rather than the filtered
		// one.
		return delegate.isNull(column);
	}

	@Override
	public void close() throws Exception {
		delegate.close();
	}

	@Override
	public ColumnInfo[] getColumns() throws Exception {
		return delegate.getColumns();
	}

	@Override
	public Object getValue(int column) throws Exception {
		return nullIfNonFinite(delegate.getValue(column));
	}

	@Override
	public Object getValueAt(int row, int column) throws Exception {
		return nullIfNonFinite(delegate.getValueAt(row, column));
	}

	@Override
	public int getRowIndex() {
		return delegate.getRowIndex();
	}

	@Override
	public int getRowCount() throws Exception {
		return delegate.getRowCount();
	}

	@Override
	public void setWarningHandler(WarningHandler warningHandler) {
		delegate.setWarningHandler(warningHandler);
	}

	/**
	 * Only Double and Float are checked: Double.NaN and Float.POSITIVE_INFINITY become null, while
	 * 1.5, Integer or BigDecimal values and null itself are returned unchanged.
	 */
	private Object nullIfNonFinite(Object val) {
		if (val instanceof Double) {
			Double dbl = (Double) val;
			if (Double.isInfinite(dbl) || Double.isNaN(dbl)) {
				return null;
			}
		} else if (val instanceof Float) {
			Float f = (Float) val;
			if (Float.isInfinite(f) || Float.isNaN(f)) {
				return null;
			}
		}

		return val;
	}
}
