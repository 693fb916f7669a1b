// Stand-in for the video engine SDK's play-info hooks of a vid task.
package com.ss.ttvideoengine.download;

import java.util.Map;

public interface IDownloadVidTaskListener {
    /** The URL of the play-info API for these query parameters. */
    String apiString(Map<String, String> queryParams, String itag, int subDivision);

    String authString(String hostname, int subDivision);
}
