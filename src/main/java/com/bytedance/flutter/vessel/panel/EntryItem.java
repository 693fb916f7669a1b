package com.bytedance.flutter.vessel.panel;

/**
 * A custom entry of the debug panel.
 */
public class EntryItem {
}
