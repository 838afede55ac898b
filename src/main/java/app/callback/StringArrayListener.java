/*
 * Fixes ValueListener's type argument to String[] and declares nothing more.
 */
package app.callback;

import listener.ValueListener;

public interface StringArrayListener extends ValueListener<String[]>{
}
