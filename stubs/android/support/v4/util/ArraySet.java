/*
 * Stand-in for the support library's ArraySet, which no registry here serves: the framework's
 * android.util.ArraySet does the work.
 */
package android.support.v4.util;

public final class ArraySet<E> extends java.util.AbstractSet<E> {
    /**
     * Needs API 23, unlike the support ArraySet.
     */
    private final android.util.ArraySet<E> set = new android.util.ArraySet<>();

    @Override
    public boolean add(E e) {
        return set.add(e);
    }

    @Override
    public boolean remove(Object o) {
        return set.remove(o);
    }

    @Override
    public boolean contains(Object o) {
        return set.contains(o);
    }

    @Override
    public java.util.Iterator<E> iterator() {
        return set.iterator();
    }

    @Override
    public int size() {
        return set.size();
    }
}
