package com.talrerel.collection;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Custom data handling class. Almost same as ArrayList core implementation, with some additionals features :
 *  - Writing an array into this one.
 *  - Creating an array from this one.
 *  - Appending particulary ranges of element.
 */

public class InnerArray<DataType> implements Collection<DataType>
{
    //	Attributes.

    protected DataType[] elements;
    protected int count;

    //	Core.

    public InnerArray()
    {
        // Default capacity of 16 slots; the array still grows on demand once full.
        this(16);
    }

    /**
     * Generic arrays cannot be created directly, so an Object[] is cast; callers must never expose
     * it as a concrete DataType[] type.
     */
    @SuppressWarnings("unchecked")
    public InnerArray(int capacity)
    {   this.elements = (DataType[]) new Object[capacity]; }

    //	Static methods.

    private static void checkRange(int size, int startIndex, int count)
    {
        // Rejects a start past the source size, a count larger than the source, or a start beyond
        // count; count is treated as an end index, not a length.
        if (startIndex > size ||
            count > size ||
            startIndex > count)
            throw new IndexOutOfBoundsException("[InnerArray] : elements are outside of the copied array capacity.");
    }

    //	Adding.

    @Override
    public boolean add(DataType element)
    {
        // Grows by 1.75x, with a floor of 8 so an empty zero-capacity array can still grow: count
        // 16 gives 28 slots.
        if (count == elements.length)
            setCapacity(Math.max(8, (int) (count * 1.75f)));
        elements[count++] = element;
        return true;
    }

    //	Removing.

    @Override
    public boolean remove(Object data)
    {
        // Removal is unordered: the last element fills the hole, so indices of other elements may
        // change after a remove.
        int index = indexOf(data);

        if (index != -1)
        {
            //	Put last array's element to the one we just deleted.
            elements[index] = elements[count - 1];
            --count;
            return true;
        }
        return false;
    }

    //	Inserting.

    @Override
    public boolean containsAll(Collection<?> data)
    {
        for (Object d : data)
            if (indexOf(d) == -1)
                return false;
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends DataType> elements)
    {   return addRange(elements, 0, elements.size()); }

    public final boolean addRange(Collection<? extends DataType> elements, int startIndex, int count)
    {
        //	Check if count elements exist.
        int size = elements.size();
        // The range is checked; the loop below adds only the count elements from startIndex.
        InnerArray.checkRange(size, startIndex, startIndex + count);

        //	Check if the array capacity can support new elements.
        if (this.count + (count - startIndex) > this.elements.length)
            setCapacity(this.count + this.count);

        // Each add may grow the array again, so the pre-growth above is only an estimate.
        int i = 0;
        for (DataType element : elements)
        {
            if (i >= startIndex && i < startIndex + count)
                add(element);
            ++i;
        }
        return true;
    }

    public final void appendArray(DataType[] array)
    {
        int startIndex, count;
        startIndex = 0;
        count = array.length;

        // 	Check validity of the array to append.
        int size = array.length;
        // With start 0 and count equal to the length this check always passes.
        InnerArray.checkRange(size, startIndex, count);

        //	Check if the array capacity can support new elements.
        if (this.count + count > elements.length)
            setCapacity(this.count + count);

        for (int i = startIndex; i < count; ++i)
            add(array[i]);
    }

    //	Search features.

    /**
     * Find the index of a corresponding element's value.
     */
    private int indexOf(Object data)
    {
        // Null needs its own branch because calling equals on a null argument's owner is not
        // possible; stored nulls are matched by identity.
        if (data != null)
        {
            //  Search from the beginning to the end if the element is in there.
            for (int i = 0; i < count; ++i)
            {   if (data.equals(elements[i])) return i; }
        }
        else for (int i = 0; i < count; ++i)
        {   if (elements[i] == null) return i; }
        return -1;
    }

    @Override
    public int size()
    {   return count; }

    @Override
    public boolean contains(Object data)
    {   return indexOf(data) != -1; }

    @Override
    public boolean isEmpty()
    {   return count == 0; }

    //	Getters.

    public final DataType get(int index)
    {
        // Negative indices are not checked here and reach the array access, which then throws
        // ArrayIndexOutOfBoundsException.
        if (index >= count)
            throw new IndexOutOfBoundsException("[InnerArray] : index : " + index + " is out of the array bound : " + count);
        return elements[index];
    }

    //	Removing/Clearing.

    @Override
    public void clear()
    {
        // Clearing the slots drops references so removed elements can be garbage collected;
        // capacity is kept.
        for (int i = 0; i < count; ++i)
            elements[i] = null;
        count = 0;
    }

    /**
     * Writes the first count elements into the given array and returns that same array; it never
     * allocates a larger one.
     */
    private DataType[] copyInto(DataType[] array, int count)
    {
        //	Check if array can contain the array elements with a super-count.
        if (array.length < 0 + count)
            throw new IndexOutOfBoundsException("[InnerArray] : Given array cannot contain InnerArray datas.");

        //	Check validity of the array range to copy.
        final int startIndex = 0;
        int size = InnerArray.this.count;
        InnerArray.checkRange(size, startIndex, count);

        DataType[] ret = array;
        for (int i = startIndex; i < count; ++i)
            ret[i] = elements[i];
        return ret;
    }

    public final void setCapacity(int c)
    {
        // 	Save out the elements of the current array.
        @SuppressWarnings("unchecked")
        DataType[] saveout = (DataType[]) new Object[c];
        // Shrinking below count truncates: elements beyond c are dropped and count is lowered to
        // c.
        for (int i = 0; i < Math.min(count, c); ++i) saveout[i] = elements[i];

        //  Apply modification.
        elements = saveout;
        count = Math.min(count, c);
    }

    /**
     * Creates an public instance of the inner array iterator implementation.
     */
    public final InnerArrayIterator<DataType> createIterator()
    {   return new InnerArrayIterator<>(this); }

    //	Interface implementations.
    @Override
    public Iterator iterator()
    {   return createIterator(); }

    /**
     * The backing Object[] is returned, so its runtime type is Object[] regardless of DataType.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Object[] toArray()
    {   return copyInto((DataType[]) new Object[count], count); }

    /**
     * The given array must hold at least count elements, otherwise IndexOutOfBoundsException is
     * thrown instead of a new array being created.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T[] toArray(T[] array)
    {   return (T[]) copyInto((DataType[]) array, count); }

    //
    //	Innerclasses.
    //

    /**
     * Iterator implementation. Used to manage the given inner array.
     */
    public final static class InnerArrayIterator<DataType> implements Iterator<DataType>
    {
        InnerArray<DataType> array;
        int cIndex;

        //	Constructor.

        protected InnerArrayIterator(InnerArray<DataType> array)
        {
            this.array = array;
            cIndex = 0;
        }

        //	Core.

        @Override
        public final boolean hasNext()
        {   return cIndex < array.count; }

        @Override
        public final DataType next()
        {
            if (cIndex < array.count)
                return array.elements[cIndex++];
            throw new NoSuchElementException("[InnerArrayIterator] : Out of bound next operation.");
        }

        @Override
        public final void remove()
        {
            // Requires a prior next(); removal swaps in the last element and steps the cursor back
            // so that moved element is visited next.
            if (cIndex > array.count || cIndex == 0)
                throw new NoSuchElementException("[InnerArrayIterator] : Out of bound delete operation.");
            array.elements[cIndex - 1] = array.elements[array.count - 1];
            --array.count;
            --cIndex;
        }
    }

    /**
     * Returns false without removing anything, so callers cannot rely on the Collection contract
     * here.
     */
    @Override
    public boolean removeAll(Collection<?> c)
    {
        // Not supported, the array is left unchanged.
        return false;
    }

    @Override
    public boolean retainAll(Collection<?> c)
    {
        // Not supported, the array is left unchanged.
        return false;
    }
}
