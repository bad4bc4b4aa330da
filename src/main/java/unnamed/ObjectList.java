/*
 * Growable array of non-null objects. add appends and, when the array is full, enlarges the
 * backing array by growthPercent of its length. get returns null for any index outside 0 to size -
 * 1.
 */
package unnamed;

/**
 * 通用对象列表。
 */
public final class ObjectList {
    public Object[] elements;
    private int growthPercent;
    public int size;

    /**
     * 按默认容量创建对象列表。
     */
    public ObjectList() {
        this(10, 75);
    }

    /**
     * 按指定容量和扩容比例创建对象列表。
     *
     * @param capacity      初始容量
     * @param growthPercent 扩容百分比
     */
    private ObjectList(int capacity, int growthPercent) {
        elements = new Object[capacity];
        this.growthPercent = growthPercent;
    }

    /**
     * 获取指定索引的元素。
     *
     * @param index 索引
     * @return 对应元素，越界时返回空
     */
    public final Object get(int index) {
        if (index >= 0 && index < size)
            return elements[index];
        return null;
    }

    /**
     * 向列表追加一个对象。
     *
     * @param element 对象
     */
    public final void add(Object element) {
        if (element == null)
            throw new IllegalArgumentException("ArrayList cannot contain null.");
        if (size >= elements.length) {
            int previousSize = elements.length;
            // With the defaults of 10 and 75%, capacity grows from 10 to 17 (10 * 75 / 100 = 7),
            // then from 17 to 29.
            int newSize = previousSize + previousSize * growthPercent / 100;
            // For capacity 1, 75% rounds down to 0, so one slot is added to make sure the array
            // grows.
            if (newSize == previousSize)
                newSize++;
            Object[] newArray = new Object[newSize];
            System.arraycopy(elements, 0, newArray, 0, size);
            elements = newArray;
        }
        elements[size] = element;
        size++;
    }
}
