/*
 * Four load states; ordinals run 0 to 3 in declaration order.
 */
package app.state;

/**
 * 状态
 *
 */
public enum LoadState{
    Complete,Loading,Fail,End
}
