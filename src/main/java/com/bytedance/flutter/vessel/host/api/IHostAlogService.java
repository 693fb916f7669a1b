/*
 * Five leveled log calls, each taking a tag and a message; the host decides where they go.
 */
package com.bytedance.flutter.vessel.host.api;

/**
 * The host's log.
 */
public interface IHostAlogService {

    void debug(String tag, String msg);

    void info(String tag, String msg);

    void warn(String tag, String msg);

    void error(String tag, String msg);

    void verbose(String tag, String msg);
}
