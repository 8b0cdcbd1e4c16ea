/*
 * Keeps key-value pairs in an unbalanced binary search tree of HeapItem nodes ordered by the
 * supplied comparator, and serves them largest key first. push walks down from the root and links
 * a new leaf; pop finds the rightmost key and hands it to remove, which searches for that key
 * again and unlinks the node through deleteHeapItem. The root and the size counter are the state
 * that push, deleteHeapItem and clear keep in step.
 */
package daltazo.quantization;

import java.util.Comparator;


// Unbalanced binary search tree ordered by the comparator; pop() removes the largest key
public class CustomHeap
{

    /**
     * Every search and insertion goes through compare to this comparator, so all keys must be of
     * the type it casts to.
     */
    private Comparator comparator = null;
    private int size = 0;

    private HeapItem root = null;

    public CustomHeap(Comparator c) {
        comparator=c;
    }

    public int size() {

      return size;

    }

    /**
     * Returns the value of the first node on the path from the root whose key compares equal, or
     * null when none does, so a stored null value looks the same as a missing key.
     */
    public Object get(Object key) {
        HeapItem p = getHeapItem(key);
        return (p==null ? null : p.value);
    }

    private Object firstKey() {
        return key(firstHeapItem());
    }

    private Object lastKey() {
        return key(lastHeapItem());
    }

    private HeapItem getHeapItem(Object key) {

      HeapItem p = root;

      while (p != null) {

        int cmp = compare(key, p.key);

        if (cmp == 0)

          return p;

        else if (cmp < 0)

          p = p.left;

        else

          p = p.right;

      }

      return null;

    }

    private static Object key(HeapItem e) {
        return (e==null ? null : e.key);
    }


    /**
     * There is no rebalancing, so keys pushed in sorted order form a chain and each push then
     * costs time proportional to the number of items.
     */
    public void push(Object key, Object value){

      if (root == null) {

        size++;

        root = new HeapItem(key, value, null);

        return;

      }

      HeapItem t = root;

      HeapItem parent;

      int cmp;

      // Equal keys go to the left subtree
      do {
        parent = t;
        cmp = compare(key, t.key);
        if (cmp <= 0)
          t = t.left;
        else
          t = t.right;
      } while (t != null);

      size++;

      // cmp still holds the comparison with the last node visited, which tells which child slot of
      // parent is the empty one.
      if (cmp <= 0)
        parent.left = new HeapItem(key, value, parent);
      else
        parent.right = new HeapItem(key, value, parent);

    }

    /**
     * The rightmost node holds the largest key, but it is found again by key, so with equal keys
     * the first match reached from the root is the node removed and its value returned.
     */
    public Object pop(){
        return remove(lastKey());
    }

    public Object remove(Object key){

      HeapItem p = getHeapItem(key);

      if (p == null)
        return null;

      Object oldValue = p.value;

      deleteHeapItem(p);

      return oldValue;

    }

    public void clear() {
        size=0;
        root=null;
    }

    private int compare(Object k1, Object k2) {
        return comparator.compare(k1, k2);
    }

    private HeapItem firstHeapItem() {

        HeapItem p = root;

        if (p != null)
        {
            while (p.left != null)
                p = p.left;
        }

        return p;

    }

    private HeapItem lastHeapItem() {

        HeapItem p = root;

        if (p != null)
        {
            while (p.right != null)
                p = p.right;
        }

        return p;

    }

    /**
     * Returns the next node in key order: the leftmost node of the right subtree, or else the
     * nearest ancestor reached by climbing out of a left child; null after the last node.
     */
    private HeapItem successor(HeapItem heapItem)
    {

        if (heapItem == null)

          return null;

        else if (heapItem.right != null) {

          HeapItem p = heapItem.right;

          while (p.left != null)

            p = p.left;

          return p;

        } else {



          HeapItem p = heapItem.parent;

          HeapItem ch = heapItem;

          while (p != null && ch == p.right) {

            ch = p;

            p = p.parent;

          }

          return p;

        }

    }

    private void deleteHeapItem(HeapItem p)
    {

      size--;




      // With two children, copy the successor in and delete the successor instead
      if (p.left != null && p.right != null) {

        // p has a right child here, so its successor is the leftmost node of that subtree and has
        // no left child, which leaves at most one child to splice out below.
        HeapItem s = successor (p);

        p.key = s.key;

        p.value = s.value;

        p = s;

      }




      // After any swap p has at most one child, and that child takes p's place under p's parent.
      HeapItem replacement = (p.left != null ? p.left : p.right);



      if (replacement != null) {


        replacement.parent = p.parent;

        if (p.parent == null)

           root = replacement;

        else if (p == p.parent.left)

           p.parent.left  = replacement;

        else

           p.parent.right = replacement;


        p.left = p.right = p.parent = null;




      } else if (p.parent == null) {

        root = null;

      } else if (p.parent != null){

        // p is a leaf, so only the parent's link to it needs clearing.
        if (p == p.parent.left)

           p.parent.left = null;

        else if (p == p.parent.right)

           p.parent.right = null;


        p.parent = null;

      }

    }


}
