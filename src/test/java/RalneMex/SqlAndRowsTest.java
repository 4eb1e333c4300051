/*
 * Tests a mixed set of driver pieces, each by building its inputs directly and asserting on what
 * comes back. The pieces are a fixed character-set table read through ResultSetReader, class
 * registration with a custom loader, COPY statement text, the DefaultColumnAdder visitor, char and
 * property helpers, SQL exception and warning helpers, the IF-to-CASE rewrite, a growable name
 * stack, a result set that nulls non-finite numbers, and StoreOptions bits. The columns and query
 * helpers build the shared fixtures. The one test that changes the global DriverSettings.current
 * restores it in a finally block, so other tests still see the default URL pattern.
 */
package RalneMex;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.net.URLClassLoader;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class SqlAndRowsTest {

   /**
    * Builds one ColumnInfo per name, all with the flag false. In the DefaultColumnAdder test a
    * true flag marks the column it picks as the key, so these columns are all non-key.
    */
   private static ColumnInfo[] columns(String... names) {
      ColumnInfo[] c = new ColumnInfo[names.length];
      for (int i = 0; i < names.length; i++) {
         c[i] = new ColumnInfo(names[i], false);
      }
      return c;
   }

   @Test
   void characterSetTableGivesEveryRowInOrderWithTheProjectedColumns() throws Exception {
      // The reader returns columns in the order they were asked for, and every value comes back as
      // a String, MAXLEN included.
      ResultSetReader all = new CharacterSetTable(columns("CHARACTER_SET_NAME", "DEFAULT_COLLATE_NAME", "DESCRIPTION", "MAXLEN")).execute();
      assertEquals(41, all.getRowCount());
      assertTrue(all.next());
      assertEquals("big5", all.getValue(0));
      assertEquals("big5_chinese_ci", all.getValue(1));
      assertEquals("Big5 Traditional Chinese", all.getValue(2));
      assertEquals("2", all.getValue(3));
      // Starts at 1 because the next() call above has already consumed the first row.
      int rows = 1;
      String last = null;
      while (all.next()) {
         rows++;
         if ("utf8mb4".equals(all.getValue(0))) {
            assertEquals("4", all.getValue(3));
         }
         last = (String) all.getValue(0);
      }
      assertEquals(41, rows);
      // The last row is gb18030 although utf8mb4 comes earlier at index 29, so rows keep the
      // table's own order rather than being sorted by name.
      assertEquals("gb18030", last);

      // The projection is reversed, so getValueAt(29, 0) is MAXLEN and getValueAt(29, 1) is the
      // name. Row 29 is zero-based and is the same utf8mb4 row checked above.
      ResultSetReader two = new CharacterSetTable(columns("MAXLEN", "CHARACTER_SET_NAME")).execute();
      assertEquals(2, two.getColumns().length);
      assertEquals("4", two.getValueAt(29, 0));
      assertEquals("utf8mb4", two.getValueAt(29, 1));
   }

   @Test
   void registeredLoaderLoadsTheClass() throws Exception {
      // The loader has a null parent and points at ProductInfo's own code source, so it defines a
      // second copy of the class instead of delegating; that is why the looked-up class differs
      // from ProductInfo.class.
      ClassLoader loader = new URLClassLoader(new URL[] { ProductInfo.class.getProtectionDomain().getCodeSource().getLocation() }, null);
      ClassLoaderHelper.registerWithLoader("RalneMex.ProductInfo", loader);
      Class<?> c = ClassRegistry.lookup("RalneMex.ProductInfo");
      assertSame(loader, c.getClassLoader());
      assertNotSame(ProductInfo.class, c);
   }

   @Test
   void copyInStatementText() {
      // The table name holds a double quote, which the statement text doubles inside the quoted
      // name: my"t becomes "my""t".
      SqlTable table = new SqlTable("my\"t");
      SqlNodeList<SqlColumn> cols = new SqlNodeList<SqlColumn>();
      cols.add(new SqlColumn("a"));
      cols.add(new SqlColumn("b"));
      CopyInStatement s = new CopyInStatement(table, cols, "COPY", "(FORMAT csv)", new SqlConfig());
      // Column names follow the table unquoted in parentheses with no space, and the options text
      // follows "WITH ". The clone renders the same text, and getColumns returns the very list
      // passed in.
      assertEquals("COPY \"my\"\"t\"(a, b) FROM STDIN WITH (FORMAT csv)", s.toString());
      assertEquals(s.toString(), s.clone().toString());
      assertEquals("COPY", s.getCommandTag());
      assertSame(cols, s.getColumns());

      // A null column list and an empty one both leave out the parentheses.
      assertEquals("COPY \"x\" FROM STDIN WITH BINARY", new CopyInStatement(new SqlTable("x"), null, "COPY", "BINARY", null).toString());
      assertEquals("COPY \"x\" FROM STDIN WITH BINARY", new CopyInStatement(new SqlTable("x"), new SqlNodeList<SqlColumn>(), "COPY", "BINARY", null).toString());
      // A list containing a wildcard column also drops the column list, even though an explicit
      // column follows the wildcard.
      SqlNodeList<SqlColumn> wild = new SqlNodeList<SqlColumn>();
      wild.add(new SqlWildcardColumn());
      wild.add(new SqlColumn("a"));
      assertEquals("COPY \"x\" FROM STDIN WITH BINARY", new CopyInStatement(new SqlTable("x"), wild, "COPY", "BINARY", null).toString());
   }

   /**
    * Builds a query with the given top-level columns, FROM the given table, and one ORDER BY item;
    * the tests check that the visitor leaves that ORDER BY item alone.
    */
   private static SelectQuery query(TableRef table, SqlElement... cols) {
      ItemList<SqlElement> list = new ItemList<SqlElement>();
      list.addAll(Arrays.asList(cols));
      ItemList<SqlElement> order = new ItemList<SqlElement>();
      order.add(new SelectColumn("o", new Literal(ValueType.NUMBER, "2")));
      return new SelectQuery(list, new FromClause(table), order);
   }

   @Test
   void defaultColumnAdderKeepsOneColumnInTheTopLevelList() throws Exception {
      TableRef t = new TableRef("c", "s", "t");
      ColumnRef kept = new ColumnRef(t, "x", "x");
      SelectQuery q = query(t, new SelectColumn("h", kept), kept);
      // With hidden columns not shown and no metadata, the SelectColumn "h" wrapping kept is
      // removed and the bare ColumnRef stays, so only [kept] remains.
      new DefaultColumnAdder(q, false, null).visit(q);
      assertEquals(List.of(kept), q.getColumns());
      assertEquals(1, q.getOrderBy().size());

      // a list left empty takes the key column, else the first, else COLUMN0 = 1
      MetadataSource keyed = (cat, sch, name) -> new ColumnInfo[] { new ColumnInfo("a", false), new ColumnInfo("id", true) };
      q = query(t, new SelectColumn("h", kept));
      new DefaultColumnAdder(q, false, keyed).visit(q);
      assertEquals("id", q.getColumns().get(0).getName());
      // A query with no columns at all is filled the same way as one the visitor empties.
      q = query(t);
      new DefaultColumnAdder(q, false, (cat, sch, name) -> new ColumnInfo[] { new ColumnInfo("a", false) }).visit(q);
      assertEquals("a", q.getColumns().get(0).getName());
      q = query(t, new SelectColumn("h", kept));
      // An empty metadata array and a null source, at 109, both fall through to COLUMN0.
      new DefaultColumnAdder(q, false, (cat, sch, name) -> new ColumnInfo[0]).visit(q);
      assertEquals("COLUMN0", q.getColumns().get(0).getName());
      q = query(t, new SelectColumn("h", kept));
      new DefaultColumnAdder(q, false, null).visit(q);
      assertEquals("COLUMN0", q.getColumns().get(0).getName());
      // Without a FROM clause there is no table to look up, so even keyed metadata yields COLUMN0.
      q = new SelectQuery(query(t, new SelectColumn("h", kept)).getColumns(), null, new ItemList<SqlElement>());
      new DefaultColumnAdder(q, false, keyed).visit(q);
      assertEquals("COLUMN0", q.getColumns().get(0).getName());

      // shown hidden columns and a FROM without a table name keep SelectColumns
      q = query(t, new SelectColumn("h", kept));
      // Passing true for the second argument keeps the SelectColumn "h".
      new DefaultColumnAdder(q, true, null).visit(q);
      assertEquals("h", q.getColumns().get(0).getName());
      q = query(new TableRef(null, null, ""), new SelectColumn("h", kept));
      new DefaultColumnAdder(q, false, null).visit(q);
      assertEquals("h", q.getColumns().get(0).getName());

      // a subquery's column list is nested and stays
      SelectQuery sub = query(t, new SelectColumn("inner", kept));
      // The top-level "h" is still removed, leaving only the subquery, so the list is not empty
      // and no default column is added. The visitor does not touch the subquery's own "inner"
      // column.
      q = query(t, sub, new SelectColumn("h", kept));
      new DefaultColumnAdder(q, false, null).visit(q);
      assertEquals(List.of(sub), q.getColumns());
      assertEquals("inner", sub.getColumns().get(0).getName());
   }

   @Test
   void delegatingCharHandlerPassesCalls() throws Exception {
      StringBuilder seen = new StringBuilder();
      CharHandler inner = new CharHandler() {
         public void handleChars(char[] c) { seen.append(c); }
         public void handleCharRange(char[] c, int s, int l) { seen.append(c, s, l); }
         public void flush() { seen.append('|'); }
         public void finish() { }
      };
      DelegatingCharHandler h = new DelegatingCharHandler(inner);
      h.handleChars("ab".toCharArray());
      // Offset 1 and length 2 of "xcdx" pass "cd", and flush shows up as the '|' marker, giving
      // "abcd|".
      h.handleCharRange("xcdx".toCharArray(), 1, 2);
      h.flush();
      assertEquals("abcd|", seen.toString());
   }

   @Test
   void sqlExceptionUtil() throws Exception {
      SQLException held = new SQLException("held", "42000", 7);
      // The holder sits as the cause of a plain Exception; toSqlException finds it in the cause
      // chain and returns its exact SQLException instance.
      class Holder extends RuntimeException implements SqlErrorHolder {
         Holder(Throwable cause) { super(cause); }
         public SQLException toSqlException() { return held; }
      }
      assertSame(held, SqlExceptionUtil.toSqlException(new Exception(new Holder(null))));
      // The message comes from the outer exception, while the error code 34 comes from the inner
      // exception's first argument and not the outer "12". The SQL state falls back to HY000.
      SQLException e = SqlExceptionUtil.toSqlException(new DriverException("12", "outer", new CoreException("34", "inner")));
      assertEquals("HY000", e.getSQLState());
      assertEquals(34, e.getErrorCode());
      assertEquals("outer", e.getMessage());
      // A first argument that is not numeric, such as "XmlStream", yields error code 0.
      assertEquals(0, SqlExceptionUtil.toSqlException(new CoreException("XmlStream", "x")).getErrorCode());
      assertNull(SqlExceptionUtil.toSqlException(null));
      assertEquals(5, SqlExceptionUtil.createErrorWithCode("m", 5).getErrorCode());
      assertEquals("HY000", SqlExceptionUtil.createError("m").getSQLState());

      // The WarningInfo entries are appended in order after the existing two-link chain and the
      // same head is returned, so "fourth" sits four links deep.
      SQLWarning chain = new SQLWarning("first");
      chain.setNextWarning(new SQLWarning("second"));
      List<WarningInfo> w = List.of(new WarningInfo("third", "01000", 3, null), new WarningInfo("fourth", "01000", 4, null));
      assertSame(chain, SqlExceptionUtil.appendWarnings(chain, w));
      assertEquals("fourth", chain.getNextWarning().getNextWarning().getNextWarning().getMessage());
      // With a null head, the first WarningInfo becomes the new head.
      SQLWarning fresh = SqlExceptionUtil.appendWarnings(null, w);
      assertEquals("third", fresh.getMessage());
      assertEquals("fourth", fresh.getNextWarning().getMessage());

      // Without a pattern, the Server, Port and Database pairs are combined as host:port/database.
      assertEquals("db1:5432/sales", SqlExceptionUtil.normalizeUrl("Server=db1;Port=5432;Database=sales"));
      DriverSettings.current.set(SettingKey.JdbcDbUrlPattern, "jdbc:x://${SERVER}/${Database}");
      try {
         // Placeholder and key case differ here ("${SERVER}" against "server"), yet the values are
         // filled in. The finally block resets the pattern to null.
         assertEquals("jdbc:x://db1/sales", SqlExceptionUtil.normalizeUrl("server=db1;database=sales"));
      } finally {
         DriverSettings.current.set(SettingKey.JdbcDbUrlPattern, null);
      }
   }

   @Test
   void ifToCaseRewriter() throws Exception {
      IfToCaseRewriter r = new IfToCaseRewriter();
      ItemList<Object> args = new ItemList<Object>();
      Literal a = new Literal(ValueType.NUMBER, "1");
      Literal b = new Literal(ValueType.NUMBER, "2");
      args.add(a);
      args.add(b);
      Object ctx = new Object();
      SqlFunction f = new SqlFunction("iF", ctx, args);
      // "iF" is accepted in mixed case, while "IFNULL" and a Literal are both rejected, so the
      // match is on the whole function name.
      assertTrue(r.canRewrite(f));
      assertFalse(r.canRewrite(new SqlFunction("IFNULL", ctx, args)));
      assertFalse(r.canRewrite(new Literal(ValueType.NUMBER, "IF")));
      // The rewrite returns a new function named CASE with the same context object and the
      // original arguments preceded by a null entry.
      SqlFunction c = (SqlFunction) r.rewriteIfAsCase(f);
      assertEquals("CASE", c.getName());
      assertSame(ctx, c.getContext());
      assertEquals(Arrays.asList(null, a, b), c.getArguments());
   }

   @Test
   void italicFormatter() throws Exception {
      ItalicFormatter f = new ItalicFormatter();
      // The text is wrapped in <i> tags exactly as given, and a null second argument is accepted.
      assertEquals("<i>a&b</i>", f.format("a&b", null));
      assertTrue(f.getDocumentation().startsWith("<rsb:info title='[rss:attr | ItalicFormatter()]'"));
   }

   @Test
   void nestedNameStackGrowsPastSixteen() {
      NestedNameStack s = new NestedNameStack();
      // Twenty pushes go past sixteen entries, so the stack's storage must grow. Each level's
      // count is set to its index, giving 0 through 19.
      for (int i = 0; i < 20; i++) {
         s.push("n" + i);
         s.setCountAtTop(i);
      }
      // Raises the top count from 19 to 20. setLevel is separate from the push and pop depth.
      s.incrementCountAtTop();
      s.setLevel(3);
      assertEquals(20, s.size());
      assertEquals("n19", s.peek());
      // nameAt and getCountAt index from the bottom starting at zero, so index 3 gives "n3" with
      // count 3.
      assertEquals("n3", s.nameAt(3));
      assertEquals(3, s.getCountAt(3));
      assertEquals(20, s.getCountAtTop());
      s.pop();
      assertEquals("n18", s.peek());
      // A fresh push starts its count at 0, and the level set earlier stays 3 across pop and push.
      s.push("new");
      assertEquals(0, s.getCountAtTop());
      assertEquals(3, s.getLevel());
      s.clear();
      assertEquals(0, s.size());
   }

   @Test
   void nonBlankPropertyCollector() throws Exception {
      DataItem item = DataItems.newItem();
      item.setAttribute("a", "1");
      item.setAttribute("b", "");
      item.setAttribute("skip", "x");
      item.setAttribute("c", "3");
      item.setAttribute("c", "4");
      // The collector drops the blank "b" and the excluded "skip", and "c" reports "3" although it
      // was set again to "4". Names and values alternate in one flat list.
      NonBlankPropertyCollector c = new NonBlankPropertyCollector(new String[] { "skip" });
      List<String> first = c.collectProperties(item);
      assertEquals(List.of("a", "1", "c", "3"), first);
      // An item without attributes gives null rather than an empty list, and the earlier result is
      // not changed by that later call.
      assertNull(c.collectProperties(DataItems.newItem()));
      assertEquals(List.of("a", "1", "c", "3"), first);
   }

   @Test
   void sanitizingResultSetNullsNonFiniteNumbers() throws Exception {
      // Overrides getValue so that columns 0 to 4 return NaN, float negative infinity, 1.5, "t"
      // and null, over a single row.
      ResultSetReader values = new ListResultSetReader(null, List.of(DataItems.newItem()), columns("x")) {
         public Object getValue(int column) {
            return new Object[] { Double.NaN, Float.NEGATIVE_INFINITY, 1.5d, "t", null }[column];
         }
      };
      SanitizingResultSet s = new SanitizingResultSet(values);
      assertTrue(s.next());
      // Both the double NaN and the float infinity become null, while the finite number, the
      // string and the null pass through unchanged.
      assertNull(s.getValue(0));
      assertNull(s.getValue(1));
      assertEquals(1.5d, s.getValue(2));
      assertEquals("t", s.getValue(3));
      assertNull(s.getValue(4));
      // The row index is zero-based after the first next(), and a single row leaves hasNext false.
      assertEquals(0, s.getRowIndex());
      assertFalse(s.hasNext());
   }

   @Test
   void storeOptionsDefaultsBitsAndClone() {
      StoreOptions o = new StoreOptions();
      assertEquals(3, o.flags);
      assertEquals(58, o.handling);
      // The combined mask passes even though TERTIARY alone fails, so a mask does not need all of
      // its bits set in flags; a mask of 0 never passes.
      assertTrue(o.hasFlag(StoreOptions.FLAG_PRIMARY | StoreOptions.FLAG_TERTIARY));
      assertFalse(o.hasFlag(StoreOptions.FLAG_TERTIARY));
      assertFalse(o.hasFlag(0));
      assertFalse(o.hasHandling(StoreOptions.HANDLE_BIT_1));
      assertTrue(o.hasHandling(StoreOptions.HANDLE_BIT_6));
      assertFalse(o.hasOption(1));
      o.extras = 4;
      assertTrue(o.hasExtra(4));
      o.label = "l";
      o.batchSize = 7;
      o.listener = new ProgressListener() { };
      // The clone copies label, batchSize and extras, and holds the same listener instance as the
      // original.
      StoreOptions c = o.clone();
      assertEquals(7, c.batchSize);
      assertEquals("l", c.label);
      assertSame(o.listener, c.listener);
      assertEquals(4, c.extras);
   }
}
