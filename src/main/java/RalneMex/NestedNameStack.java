/*
 * Stack of names, each paired with a counter that starts at 0 when its name is pushed. The top
 * entry's counter can be set, read or incremented, and lower entries can be read by index. Both
 * arrays start with 16 slots and double together when full. A separate level value is set and read
 * independently of the stack.
 */
package RalneMex;

class NestedNameStack {
   private String[] nameStack = new String[16];
   private int[] countStack = new int[16];
   private int capacity = 16;
   private int depth = 0;
   private int level = 0;

   public void clear() {
      this.depth = 0;
   }

   public void push(String name) {
      // Growth copies only the live entries; for example, a 17th push grows both arrays from 16 to
      // 32 slots.
      if (this.depth == this.capacity) {
         this.capacity *= 2;
         String[] tmp_name_stack = this.nameStack;
         this.nameStack = new String[this.capacity];
         System.arraycopy(tmp_name_stack, 0, this.nameStack, 0, this.depth);
         int[] tmp_count_stack = this.countStack;
         this.countStack = new int[this.capacity];
         System.arraycopy(tmp_count_stack, 0, this.countStack, 0, this.depth);
      }

      this.nameStack[this.depth] = name;
      this.countStack[this.depth] = 0;
      ++this.depth;
   }

   public void pop() {
      --this.depth;
   }

   public void setLevel(int count) {
      this.level = count;
   }

   public int getLevel() {
      return this.level;
   }

   public String peek() {
      return this.nameStack[this.depth - 1];
   }

   public String nameAt(int index) {
      return this.nameStack[index];
   }

   public void setCountAtTop(int count) {
      this.countStack[this.depth - 1] = count;
   }

   public int getCountAtTop() {
      return this.countStack[this.depth - 1];
   }

   public int getCountAt(int index) {
      return this.countStack[index];
   }

   public void incrementCountAtTop() {
      ++this.countStack[this.depth - 1];
   }

   public int size() {
      return this.depth;
   }
}
