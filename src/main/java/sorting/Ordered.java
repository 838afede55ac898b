package sorting;

/**
 * An object that tells its own sort position: lower values sort first.
 */
public interface Ordered {

    int getOrder();
}
