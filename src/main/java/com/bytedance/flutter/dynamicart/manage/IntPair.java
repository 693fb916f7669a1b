/*
 * Mutable pair of two public int fields, with no behavior.
 */
package com.bytedance.flutter.dynamicart.manage;

public class IntPair {
    public int first;
    public int second;
}
