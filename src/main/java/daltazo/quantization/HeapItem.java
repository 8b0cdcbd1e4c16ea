/*
 * One tree node for CustomHeap: key, value, both children and parent link.
 */
package daltazo.quantization;

class HeapItem
{

    Object key;

    Object value;

    HeapItem left = null;

    HeapItem right = null;

    HeapItem parent;



    HeapItem(Object key, Object value, HeapItem parent) {

          this.key = key;

          this.value = value;

          this.parent = parent;

    }

}
