// Stand-in for the Flutter engine's shell arguments: read from a launch intent's extras.
package io.flutter.embedding.engine;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class FlutterShellArgs {
    private final List<String> args;

    private FlutterShellArgs(List<String> args) {
        this.args = args;
    }

    /** The boolean extras named like the engine's switches (e.g. "trace-startup") become "--name". */
    public static FlutterShellArgs fromIntent(Intent intent) {
        List<String> args = new ArrayList<>();
        // Only these four boolean extras become switches here; the engine's fromIntent also reads
        // other extras, some of them carrying values.
        for (String name : new String[]{"trace-startup", "start-paused", "enable-dart-profiling", "verbose-logging"}) {
            if (intent.getBooleanExtra(name, false)) {
                args.add("--" + name);
            }
        }
        return new FlutterShellArgs(args);
    }

    public String[] toArray() {
        return args.toArray(new String[0]);
    }
}
