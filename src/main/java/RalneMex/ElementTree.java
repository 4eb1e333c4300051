package RalneMex;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Cursor tree of an XML stream. The top tree holds one child tree per row element; a row's tree
 * holds the row element (its root) and the elements inside it as nodes, nested as in the
 * document.
 */
public class ElementTree {
   private ElementTree parent;
   private String path;
   private boolean multiLine;
   private ElementNode root;
   private ElementNode current;
   private ItemList<ElementNode> nodes = new ItemList<ElementNode>();
   private Vector<ElementTree> children = new Vector<ElementTree>();
   // The last node added under each path: the open element when a child of it starts.
   private Hashtable<String, ElementNode> lastByPath = new Hashtable<String, ElementNode>();

   public ElementTree(boolean multiLine) {
      this(null, "", "", multiLine);
   }

   private ElementTree(ElementTree parent, String path, String name, boolean multiLine) {
      this.parent = parent;
      this.path = path;
      this.multiLine = multiLine;
      this.root = new ElementNode(path, name);
      this.current = this.root;
   }

   public ElementTree getParent() {
      return this.parent;
   }

   public String getPath() {
      return this.path;
   }

   /**
    * The node of the tree's own element, holding its attributes.
    */
   public ElementNode getRoot() {
      return this.root;
   }

   /**
    * With multiLine on, an element without text of its own takes its children's texts joined
    * with CRLF; otherwise joined with nothing between.
    */
   public void setMultiLine(boolean multiLine) {
      this.multiLine = multiLine;
   }

   /**
    * Adds and returns the tree of a row element.
    */
   public ElementTree addChild(String path, String name) {
      ElementTree child = new ElementTree(this, path, name, this.multiLine);
      this.children.add(child);
      return child;
   }

   public boolean hasChildren() {
      return !this.children.isEmpty();
   }

   public Vector<ElementTree> getChildren() {
      return this.children;
   }

   public void clearChildren() {
      this.children.clear();
   }

   /**
    * Adds an element below the open element of the parent path, or at the top of the tree.
    */
   public void addElement(String path, String name) {
      ElementNode node = new ElementNode(path, name);
      int slash = path.lastIndexOf('/');
      ElementNode owner = slash > 0 ? this.lastByPath.get(path.substring(0, slash)) : null;
      if (owner == null) {
         this.nodes.add(node);
      } else {
         owner.addChild(node);
      }

      this.lastByPath.put(path, node);
      this.current = node;
   }

   /**
    * Adds the attribute to the element added last, or to the root before any.
    */
   public void addAttribute(String name, String value) {
      this.current.addAttribute(name, value);
   }

   /**
    * Sets the text of the last element added under the path, or of the root when there is none.
    */
   public void setText(String path, String text) {
      ElementNode node = this.lastByPath.containsKey(path) ? this.lastByPath.get(path) : this.root;
      if (text != null && text.length() == 0 && node.hasChildren()) {
         StringBuilder joined = new StringBuilder();
         for (ElementNode child : node.getChildren()) {
            if (this.multiLine && joined.length() > 0) {
               joined.append("\r\n");
            }

            joined.append(child.getText() == null ? "" : child.getText());
         }

         text = joined.toString();
      }

      node.setText(text);
   }

   public int getNodeCount() {
      return this.nodes.size();
   }

   public ElementNode getNode(int index) {
      return this.nodes.get(index);
   }

   /**
    * Maps each node path to its kind: 0 a single value, 1 a nested element, 2 an element repeated
    * under one parent.
    */
   public Hashtable<String, Integer> getOccurrences() {
      Hashtable<String, Integer> occurrences = new Hashtable<String, Integer>();
      this.countOccurrences(this.nodes, occurrences);
      return occurrences;
   }

   private void countOccurrences(ItemList<ElementNode> list, Hashtable<String, Integer> occurrences) {
      Hashtable<String, Integer> counts = new Hashtable<String, Integer>();
      for (ElementNode node : list) {
         counts.merge(node.getPath(), 1, Integer::sum);
      }

      for (ElementNode node : list) {
         int kind = counts.get(node.getPath()) > 1 ? 2 : (node.hasChildren() ? 1 : 0);
         occurrences.merge(node.getPath(), kind, Math::max);
         this.countOccurrences(node.getChildren(), occurrences);
      }
   }

   /**
    * Drops every node and child tree.
    */
   public void close() {
      this.nodes.clear();
      this.children.clear();
      this.lastByPath.clear();
      this.current = this.root;
   }
}
