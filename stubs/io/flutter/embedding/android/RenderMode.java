// Stand-in for the Flutter engine's render modes (this module's engine adds functor).
package io.flutter.embedding.android;

public enum RenderMode {
    surface,
    texture,
    image,
    functor
}
