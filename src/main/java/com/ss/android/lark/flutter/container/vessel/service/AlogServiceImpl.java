/*
 * Adapts Vessel's host log interface to the app's Log class, forwarding each level, from verbose
 * through error, with tag and message unchanged.
 */
package com.ss.android.lark.flutter.container.vessel.service;

import com.bytedance.flutter.vessel.host.api.IHostAlogService;
import com.ss.android.lark.log.Log;

public class AlogServiceImpl implements IHostAlogService {

    @Override
    public void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    @Override
    public void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    @Override
    public void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    @Override
    public void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    @Override
    public void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }
}
