/*
 * Keeps actors packed at the front of a 1000-slot array, with count marking the end of the filled
 * part. add takes the first free slot, remove closes the gap behind it, and draw paints from the
 * last index down, so index 0 lands on top.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EntityList extends Actor {
  private Actor[] items = new Actor[1000];
  public int count;
  private int lastIndex = -1;

  public final Actor get(int index) {
    return index >= this.count?null:this.items[index];
  }

  public final int copyTo(Actor[] target, int startIndex) {
    System.arraycopy(this.items, 0, target, startIndex, this.count);
    return startIndex + this.count;
  }

  // 从后往前绘制所有对象
  public final void draw(Graphics g) {
    for (int i = count - 1; i >= 0; i--) {
      if (items[i] != null) {
        items[i].draw(g);
      }
    }
  }

  /**
   * When all 1000 slots are taken, the entity is dropped without notice.
   */
  public final void add(Actor entity) {
    synchronized (this.items) {
      for (int i = 0; i < this.items.length; i++) {
        if (this.items[i] == null) {
          this.items[i] = entity;
          ++this.count;
          return;
        }
      }
    }
  }

  // 移除对象，并把其后的元素依次前移
  public final void remove(Actor entity) {
    synchronized (items) {
      int i = 0;

      while (i < items.length) {
        if (items[i] == entity) {
          count--;
          if (i == lastIndex) {
            lastIndex = -1;
          }
          break;
        }

        i++;
      }

      // Shifting stops at the first null, which is the end of the packed run. Slot count is
      // cleared afterwards because the last entry has moved down one place.
      while (i + 1 < items.length && items[i] != null) {
        items[i] = items[i + 1];
        i++;
      }
      items[count] = null;
      if (count == 0) {
        lastIndex = -1;
      }
    }

    System.gc();
  }
}
