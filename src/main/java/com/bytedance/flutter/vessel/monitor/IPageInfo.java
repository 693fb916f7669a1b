/*
 * Supplies the page id that PageLaunchMonitor puts into each launch event's category.
 */
package com.bytedance.flutter.vessel.monitor;

/**
 * A Flutter page as the launch monitor sees it.
 */
public interface IPageInfo {

    String getPageId();
}
