/*
 * XML event handler that flattens each row element into one record of path-keyed values.
 * startElement and endElement build an ElementTree under the row path. Each row element gets a
 * child tree, and nested elements, attributes and text are recorded on the current one. emitRow
 * and endDocument call flushRecords, which writes buffered row trees once bufferLimit of them
 * collect at the top, or always at document end. writeCursor turns each tree into a row. Repeated
 * elements are joined into one column and, when maxRepeat is non-zero, also written as indexed
 * columns such as a[0], a[1].
 */
package RalneMex;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class XmlFlattenStream extends XmlStreamBase {
   /**
    * 0 writes no indexed repeat columns, a negative value allows any number of them, and a
    * positive n writes indexes 0 to n-1.
    */
   protected int maxRepeat = 0;
   /**
    * Indexed repeat columns are written only for nesting levels below this, so with 1 only the
    * outermost repeated elements get them.
    */
   private int maxDepth = 1;
   protected boolean useArrayStyle = true;
   /**
    * Number of buffered top-level row trees that triggers a write before the document ends.
    */
   protected int bufferLimit = 100;
   protected boolean trackPaths = false;
   protected int repeatCount;
   protected TextCollector listener;
   private boolean multiLine;
   protected ElementTree cursor;
   /**
    * Paths written as one combined value (nested elements without array style, and repeated
    * elements), each mapped to an empty string.
    */
   private Hashtable<String, String> emptyElements;
   private boolean nullifyEmpty;
   /**
    * When trackPaths is set, maps each current path to the path built from the raw element names.
    */
   private Hashtable<String, String> pathAliases;

   public XmlFlattenStream(DriverConnection connection) throws CoreException {
      super(connection);
      this.repeatCount = 0;
      this.listener = new TextCollector();
      this.multiLine = true;
      this.cursor = new ElementTree(true);
      this.emptyElements = new Hashtable();
      this.nullifyEmpty = false;
      this.pathAliases = new Hashtable();
      this.rowBuilder.setFlatten(true);
   }

   @Override
   public void endDocument() throws CoreException {
      // With a wrapping root over a row path, the cursor moves up to its parent so the final flush
      // runs on the top tree that holds the rows.
      if (this.wrapRoot && this.rowBuilder.hasRowPath() && this.cursor.getParent() != null) {
         this.cursor = this.cursor.getParent();
      }

      this.flushRecords(true);
      this.cursor.close();
      super.endDocument();
   }

   @Override
   public Hashtable<String, String> getValues() throws CoreException {
      return this.rowBuilder.getValues();
   }

   @Override
   public Hashtable<String, String> getEmptyElements() throws CoreException {
      return this.emptyElements;
   }

   @Override
   public Hashtable<String, String> getPathAliases() throws CoreException {
      return this.pathAliases;
   }

   public void setMaxRepeat(int value) {
      this.maxRepeat = value;
   }

   public void setUseArrayStyle(boolean value) {
      this.useArrayStyle = value;
   }

   public void setMultiLine(boolean value) {
      this.multiLine = value;
      this.cursor.setMultiLine(this.multiLine);
      this.listener.setMultiLine(this.multiLine);
   }

   public void setBufferLimit(int value) {
      this.bufferLimit = value;
   }

   public void setNullifyEmpty(boolean value) {
      this.nullifyEmpty = value;
   }

   public void setTrackPaths(boolean value) {
      this.trackPaths = value;
   }

   @Override
   public void setElementMap(Hashtable arrayMap) throws CoreException {
      throw new CoreException("XmlStreamFlatten", "ElementMap is not available here.  Please use XmlStream, XmlStreamIndexed or XmlStreamAggregates");
   }

   @Override
   public void startElement(String namespaceURI, String sName, String sQName, boolean bAttributes) {
      if (this.error == null) {
         // A parse starts from an empty row tree.
         if (this.currentPath.length() == 0) {
            this.cursor = new ElementTree(this.multiLine);
         }

         // Without a row path, a wrapping root adds one child named "/" and moves the cursor into
         // it.
         if (this.wrapRoot && !this.rowBuilder.hasRowPath() && this.currentPath.length() == 0) {
            this.cursor = this.cursor.addChild("/", "");
         }

         String oldPath = null;
         String oldRealPath = null;
         // The parent path and its alias are captured before super.startElement extends
         // currentPath, so each alias is the parent alias plus the raw name, e.g. parent alias /r
         // and raw name ns:x give /r/ns:x.
         if (this.trackPaths) {
            oldPath = this.currentPath.toString();
            oldRealPath = this.pathAliases.containsKey(oldPath) ? this.pathAliases.get(oldPath) : oldPath;
         }

         super.startElement(namespaceURI, sName, sQName, bAttributes);
         if (this.trackPaths) {
            this.pathAliases.put(oldPath + "/" + this.currentName, oldRealPath + "/" + sName);
         }

         if (this.rowBuilder.hasRowPath()) {
            try {
               // An element at the row path starts a new row node; other elements are added to
               // the current row.
               if (this.rowBuilder.getRowPath().contentEquals(this.currentPath)) {
                  this.cursor = this.cursor.addChild(this.currentPath.toString(), this.currentName);
               } else if (!bAttributes || StringUtil.isNullOrEmpty(this.prefix)) {
                  this.cursor.addElement(this.currentPath.toString(), this.currentName);
               }

               if (this.includeAttributes) {
                  int size = this.attributes.count();

                  for(int index = 0; index < size; ++index) {
                     this.cursor.addAttribute(this.attributes.getName(index), this.attributes.getValue(index));
                  }
               }
            } catch (Exception ex) {
               this.error = ex;
            }

         }
      }
   }

   @Override
   public void endElement(String namespaceURI, String sName, String sQName, boolean bAttributes) {
      if (this.error == null) {
         try {
            if (this.rowBuilder.hasRowPath()) {
               // A row element with text of its own is also recorded as an element of its row
               // node, under its local name.
               if (this.text.length() > 0 && this.rowBuilder.getRowPath().contentEquals(this.currentPath)) {
                  // strip a namespace prefix from the element name
                  this.cursor.addElement(this.currentPath.toString(), sName.indexOf(':') > 0 ? sName.substring(sName.indexOf(':') + 1) : sName);
               }

               if (!bAttributes || StringUtil.isNullOrEmpty(this.prefix)) {
                  // With nullifyEmpty set, a nil element's text is stored as null instead of its
                  // text.
                  this.cursor.setText(this.currentPath.toString(), !this.nullifyEmpty || !this.isNil ? this.text.toString() : null);
               }

               // Leaving a row element moves the cursor back to the parent tree, matching the
               // addChild in startElement.
               if (this.rowBuilder.getRowPath().contentEquals(this.currentPath)) {
                  this.cursor = this.cursor.getParent();
               }
            }

            super.endElement(namespaceURI, sName, sQName, bAttributes);
         } catch (Exception ex) {
            this.error = ex;
         }

      }
   }

   @Override
   protected void onComplete() throws CoreException {
   }

   @Override
   protected void emitRow() throws CoreException {
      this.flushRecords(false);
   }

   /**
    * Writes every buffered row tree and empties the top tree, either when forced or when the
    * cursor is at the top with at least bufferLimit children; with the default of 100, a
    * non-forced call writes nothing until 100 row trees are held.
    */
   protected void flushRecords(boolean flush) throws CoreException {
      if (flush || this.cursor.getParent() == null && this.cursor.hasChildren() && this.cursor.getChildren().size() >= this.bufferLimit) {
         this.repeatCount = 0;
         if (this.cursor.hasChildren()) {
            Vector children = this.cursor.getChildren();

            for(int i = 0; i < children.size(); ++i) {
               this.writeCursor((ElementTree)children.get(i));
            }
         }

         this.cursor.clearChildren();
      }
   }

   /**
    * Builds one row from a tree: the root's attributes, then each node through writeNamedNode,
    * then the joined text of repeated elements. Child trees go through this same method before
    * this row is counted, cleared and handed to the base emitRow.
    */
   protected void writeCursor(ElementTree cursor) throws CoreException {
      this.rowBuilder.beginRow(cursor.getPath());
      // occurMap classifies each node path, iterationMap counts occurrences per path for indexes,
      // and bufferMap gathers repeated-element text so each path becomes one value.
      Hashtable<String, Integer> occurMap = cursor.getOccurrences();
      Hashtable<String, Integer> iterationMap = new Hashtable();
      Hashtable bufferMap = new Hashtable();
      this.writeAttributes(cursor.getPath(), cursor.getRoot());

      int row;
      for(row = 0; row < cursor.getNodeCount(); ++row) {
         this.writeNode(cursor.getNode(row), occurMap, iterationMap, bufferMap, 0);
      }

      if (bufferMap.size() > 0) {
         Enumeration i = bufferMap.keys();

         while(i.hasMoreElements()) {
            String key = (String)i.nextElement();
            this.putValue(key, ((StringBuilder)bufferMap.get(key)).toString());
         }
      }

      if (cursor.hasChildren()) {
         Vector children = cursor.getChildren();

         for(row = 0; row < children.size(); ++row) {
            this.writeCursor((ElementTree)children.get(row));
         }
      }

      if (this.rowBuilder.hasValues()) {
         ++this.repeatCount;
      }

      this.rowBuilder.clear();
      super.emitRow();
   }

   private void writeNode(ElementNode node, Hashtable<String, Integer> occurMap, Hashtable<String, Integer> iterationMap, Hashtable<String, StringBuilder> bufferMap, int level) throws CoreException {
      this.writeNamedNode(node.getPath(), node, occurMap, iterationMap, bufferMap, level);
   }

   protected void writeNamedNode(String elementName, ElementNode node, Hashtable<String, Integer> occurMap, Hashtable<String, Integer> iterationMap, Hashtable<String, StringBuilder> bufferMap, int level) throws CoreException {
      // 0: single value, 1: nested element, 2: repeated element, -1: unknown
      int elementType = occurMap.containsKey(node.getPath()) ? occurMap.get(node.getPath()) : -1;
      if (elementType == 0) {
         // A single value exactly at the row path's length goes through putValueTyped with the
         // node name; deeper ones are plain values.
         if (this.rowBuilder.hasRowPath() && this.rowBuilder.getRowPath().length() == elementName.length()) {
            this.putValueTyped(elementName, node.getName(), node.getText());
         } else {
            this.putValue(elementName, node.getText());
         }

         this.writeAttributes(elementName, node);
      } else if (elementType == 1) {
         // With array style, a nested element contributes its attributes and each child under
         // elementName/childName; otherwise the whole element becomes one value and is listed in
         // emptyElements.
         if (this.useArrayStyle) {
            this.writeAttributes(elementName, node);
            if (node.hasChildren()) {
               ItemList l = node.getChildren();
               Iterator childIterator = l.iterator();

               while(childIterator.hasNext()) {
                  ElementNode child = (ElementNode)childIterator.next();
                  this.writeNamedNode(elementName + "/" + child.getName(), child, occurMap, iterationMap, bufferMap, level);
               }
            }
         } else {
            this.emptyElements.put(elementName, "");
            this.putValue(elementName, node.getText());
         }
      } else if (elementType == 2) {
         // Each occurrence of a repeated element is appended to that path's buffer, separated by
         // CRLF in multi-line mode, so occurrences a, b and c give a, CRLF, b, CRLF, c.
         this.emptyElements.put(elementName, "");
         if (!bufferMap.containsKey(elementName)) {
            bufferMap.put(elementName, new StringBuilder());
         }

         StringBuilder buffer = bufferMap.get(elementName);
         if (this.multiLine && buffer.length() > 0) {
            buffer.append("\r\n");
         }

         buffer.append(node.getText());
         if (this.hasRepeatLimit() && level < this.maxDepth) {
            int rowIteration = 0;
            // The first occurrence of a path gets index 0 and each later one the next number, e.g.
            // a third /r/a with maxRepeat 2 gets index 2, past the limit, so nothing indexed is
            // written.
            if (!iterationMap.containsKey(elementName)) {
               iterationMap.put(elementName, 0);
            } else {
               rowIteration = iterationMap.get(elementName) + 1;
               iterationMap.put(elementName, rowIteration);
            }

            if (this.isWithinLimit(rowIteration)) {
               String rowName = elementName + "[" + rowIteration + "]";
               // A leaf writes its first value as elementName[i]; an element with children writes
               // either one joined value or, in array style, its children one level deeper.
               if (!node.hasChildren()) {
                  this.putValue(rowName, node.getValues().get(0));
                  this.writeAttributes(rowName, node);
               } else if (!this.useArrayStyle) {
                  this.emptyElements.put(rowName, "");
                  this.putValue(rowName, node.getText());
               } else {
                  this.writeAttributes(rowName, node);
                  ItemList l = node.getChildren();
                  Iterator childIterator = l.iterator();

                  while(childIterator.hasNext()) {
                     ElementNode child = (ElementNode)childIterator.next();
                     this.writeNamedNode(rowName + "/" + child.getName(), child, occurMap, iterationMap, bufferMap, level + 1);
                  }
               }

            }
         }
      }
   }

   @Override
   protected void processElement(String namespaceURI, String sName, String sQName, boolean bAttributes) throws CoreException {
   }

   @Override
   protected void onText(String value) throws CoreException {
   }

   protected void handleValue(String key, String value) throws CoreException {
   }

   protected void putValue(String key, String value) throws CoreException {
      this.rowBuilder.put(key, value);
   }

   protected void putValueTyped(String key, String name, String text) throws CoreException {
      this.rowBuilder.putTyped(key, name, text);
   }

   /**
    * Attribute columns are named path@attribute, e.g. path /r/a with id="7" gives /r/a@id = 7, and
    * are written only when includeAttributes is set.
    */
   protected void writeAttributes(String name, ElementNode node) throws CoreException {
      if (this.includeAttributes && node.hasAttributes()) {
         int length = node.getAttributeNames().size();

         for(int index = 0; index < length; ++index) {
            this.putValue(name + "@" + node.getAttributeNames().get(index), node.getAttributeValues().get(index));
         }

      }
   }

   private boolean hasRepeatLimit() {
      return this.maxRepeat != 0;
   }

   private boolean isWithinLimit(int iterationNumber) {
      return this.maxRepeat < 0 || iterationNumber < this.maxRepeat;
   }
}
