/*
 * Declares an empty final class with no fields or methods.
 */
package fileops;

public final class Placeholder {
}
