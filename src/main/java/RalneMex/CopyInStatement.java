/*
 * Represents a COPY ... FROM STDIN command whose text is built once in the constructor from the
 * table, an optional column list and an options string; toString returns that text and prepare
 * does nothing.
 */
package RalneMex;

public class CopyInStatement extends SqlStatement {

	private SqlNodeList<SqlColumn> columns;
	private String commandTag;
	private String options;
	private String sql;

	public CopyInStatement(SqlTable table, SqlNodeList<SqlColumn> columns, String commandTag, String options, SqlConfig cfg) {
		super(cfg);
		this.table = table;
		this.columns = columns;
		this.commandTag = commandTag;
		this.options = options;
		this.sql = buildSql();
	}

	@Override
	public void prepare(DbConnection conn) throws Exception {
	}

	@Override
	public Object clone() {
		return new CopyInStatement(table, columns, commandTag, options, config);
	}

	public String getCommandTag() {
		return commandTag;
	}

	private String buildSql() {
		
		StringBuilder sql = new StringBuilder();
		sql.append( "COPY ").append(table.getQuotedName( '"'));	
		// No list, an empty list or a leading wildcard column leaves out the parentheses; columns
		// a and b give COPY <table>(a, b) FROM STDIN WITH <options>.
		if (columns == null || columns.size() <= 0 || columns.get(0) instanceof SqlWildcardColumn) {
			
		} else {			
			sql.append("(");
			for (int i = 0; i < columns.size(); i++) {
				sql.append( columns.get(i).getColumnName());
				
				if (i != columns.size()-1) {
					sql.append(", ");
				}
			}		
			sql.append(")");
		}
		
		sql.append(" FROM STDIN WITH "+options);
		return sql.toString();
	}

	@Override
	public SqlNodeList<SqlColumn> getColumns() {
		return columns;
	}

	@Override
	public String toString() {
		return sql;
	}
}
