package listener;

/**
 * A listener typed by the value it is about; app.callback.StringArrayListener fixes the type to
 * String[]. No file calls a member of it, so it declares none.
 */
public interface ValueListener<T> {
}
