/*
 * Supplies each object's order value to BaseOrderComparator through the overridden getOrder.
 */
package app.order;

import sorting.BaseOrderComparator;
import sorting.Ordered;

public class OrderResolver extends BaseOrderComparator {
    // Uses Ordered when implemented, otherwise the @Order annotation on the object's class
    @Override
    public int getOrder(Object obj) {
        if(obj instanceof Ordered) {
            Ordered or = (Ordered)obj;
            return or.getOrder();
        } else {
            // A null object, or a class without @Order, falls through to Integer.MAX_VALUE.
            if(obj != null) {
                Class<?> cls = obj.getClass();
                // Order is not marked @Inherited, so a subclass of an annotated class is not
                // annotated itself and gets Integer.MAX_VALUE.
                Order order = cls.getAnnotation(Order.class);
                if(order != null) {
                    return order.value();
                }
            }

            return Integer.MAX_VALUE;
        }
    }
}
