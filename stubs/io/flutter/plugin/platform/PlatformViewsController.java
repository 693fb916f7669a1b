// Stand-in for the Flutter engine's platform-view controller: this module embeds no platform views.
package io.flutter.plugin.platform;

/**
 * Empty, unlike Flutter's controller.
 */
public class PlatformViewsController {
}
