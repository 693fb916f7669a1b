// Stand-in for the vendor's Fresco network fetcher over TTNet: Fresco's own HttpURLConnection fetcher
// does that work.
package com.facebook.net;

import com.facebook.imagepipeline.producers.HttpUrlConnectionNetworkFetcher;

public class FrescoTTNetFetcher extends HttpUrlConnectionNetworkFetcher {
}
