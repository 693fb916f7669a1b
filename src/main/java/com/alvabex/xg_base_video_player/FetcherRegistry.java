/*
 * Maps itag strings to Fetcher callbacks in a concurrent map, so registration and lookup can
 * happen on different threads.
 */
package com.alvabex.xg_base_video_player;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The play-info fetchers of video tasks, by itag.
 */
public class FetcherRegistry {

    /** Builds the URL of the play-info API for a video's query parameters. */
    public interface Fetcher {
        String apiForFetcher(Map<String, String> queryParams, int subDivision);
    }

    private final Map<String, Fetcher> fetchers = new ConcurrentHashMap<>();

    public void register(String itag, Fetcher fetcher) {
        // A second register for the same itag replaces the first. A null itag or fetcher throws,
        // because ConcurrentHashMap rejects nulls.
        fetchers.put(itag, fetcher);
    }

    /** The fetcher of itag, or null. */
    public Fetcher lookup(String itag) {
        return fetchers.get(itag);
    }
}
