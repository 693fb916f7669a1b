// Stand-in for the vendor Fresco fork's decode-config strategy (absent from the registry's Fresco):
// which bitmap config images are decoded with.
package com.facebook.imagepipeline.common;

public final class ImageDecodeBitmapConfigStrategy {
    /** Decode as the request says. */
    public static final int DEFAULT = 0;
    /** Decode with the smallest config that keeps the image's quality. */
    public static final int MEMORY_AT_LEAST = 1;

    private static volatile int strategy = DEFAULT;

    private ImageDecodeBitmapConfigStrategy() {
    }

    public static void setStrategy(int newStrategy) {
        strategy = newStrategy;
    }

    public static int getStrategy() {
        return strategy;
    }
}
