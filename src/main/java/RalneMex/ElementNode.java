package RalneMex;

/**
 * One element inside a row of the cursor tree: its path, name, text, attributes and child
 * elements.
 */
public class ElementNode {
   private String path;
   private String name;
   private String text = "";
   private ItemList<String> values = new ItemList<String>();
   private ItemList<ElementNode> children = new ItemList<ElementNode>();
   private ItemList<String> attributeNames = new ItemList<String>();
   private ItemList<String> attributeValues = new ItemList<String>();

   public ElementNode(String path, String name) {
      this.path = path;
      this.name = name;
   }

   public String getPath() {
      return this.path;
   }

   public String getName() {
      return this.name;
   }

   public String getText() {
      return this.text;
   }

   /**
    * Sets the text; each text set is also kept, in order, among the values.
    */
   public void setText(String text) {
      this.text = text;
      this.values.add(text);
   }

   public ItemList<String> getValues() {
      return this.values;
   }

   public void addChild(ElementNode child) {
      this.children.add(child);
   }

   public boolean hasChildren() {
      return !this.children.isEmpty();
   }

   public ItemList<ElementNode> getChildren() {
      return this.children;
   }

   public void addAttribute(String name, String value) {
      this.attributeNames.add(name);
      this.attributeValues.add(value);
   }

   public boolean hasAttributes() {
      return !this.attributeNames.isEmpty();
   }

   public ItemList<String> getAttributeNames() {
      return this.attributeNames;
   }

   public ItemList<String> getAttributeValues() {
      return this.attributeValues;
   }
}
