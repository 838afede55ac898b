package sorting;

import java.util.Comparator;

/**
 * Sorts objects by the order value that subclasses read from each object: lower values first,
 * equal values keep their relative position in a stable sort.
 */
public abstract class BaseOrderComparator implements Comparator<Object> {

    public abstract int getOrder(Object obj);

    @Override
    public int compare(Object o1, Object o2) {
        return Integer.compare(getOrder(o1), getOrder(o2));
    }
}
