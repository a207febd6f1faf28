/*
 * Three alignment choices, declared in the order left, center, right.
 */
package unnamed;

public enum Align {
    Left,
    Center,
    Right
}
