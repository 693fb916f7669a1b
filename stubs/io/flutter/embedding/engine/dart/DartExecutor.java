// Stand-in for the Flutter engine's DartExecutor: runs no Dart. It is the engine's in-process
// messenger (platform handlers receive what the Dart side sends; what the platform sends goes to the
// Dart side's handlers, see DartSide), and executing an entrypoint runs the process's DartProgram,
// the part of the Dart app that the example host or a test plays.
package io.flutter.embedding.engine.dart;

import android.util.Log;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private static DartProgram dartProgram;

    private final FlutterJNI flutterJNI;
    private final Map<String, BinaryMessageHandler> platformHandlers = new HashMap<>();
    final Map<String, BinaryMessageHandler> dartHandlers = new HashMap<>();
    private final Map<String, List<Object[]>> buffered = new HashMap<>();
    private boolean buffering;
    private final DartSide dartSide;
    private DartEntrypoint entrypoint;
    private int lowMemoryWarnings;

    public DartExecutor(FlutterJNI flutterJNI) {
        this.flutterJNI = flutterJNI;
        this.dartSide = new DartSide(this);
    }

    /** What the Dart app does when an engine executes an entrypoint (null: nothing). */
    public static void setDartProgram(DartProgram program) {
        dartProgram = program;
    }

    public interface DartProgram {
        void run(DartSide dart, DartEntrypoint entrypoint);
    }

    /** The Dart side of this engine's channels. */
    public DartSide getDartSide() {
        return dartSide;
    }

    public FlutterJNI getFlutterJNI() {
        return flutterJNI;
    }

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    /** Runs the entrypoint once; later calls are ignored, as in the engine. */
    public void executeDartEntrypoint(DartEntrypoint dartEntrypoint) {
        if (entrypoint != null) {
            Log.w("DartExecutor", "Attempted to run a DartExecutor that is already running.");
            return;
        }
        entrypoint = dartEntrypoint;
        if (dartProgram != null) {
            // The program runs synchronously inside this call, so anything it sends reaches only
            // handlers set beforehand; the engine starts Dart asynchronously, so its messages
            // arrive after the call returns.
            dartProgram.run(dartSide, dartEntrypoint);
        }
    }

    public boolean isExecutingDart() {
        return entrypoint != null;
    }

    /** The entrypoint being executed, or null. */
    public DartEntrypoint getEntrypoint() {
        return entrypoint;
    }

    public void notifyLowMemoryWarning() {
        // Only counts the warning; the engine's DartExecutor passes it through FlutterJNI to the
        // running Dart code.
        lowMemoryWarnings++;
    }

    public int getLowMemoryWarnings() {
        return lowMemoryWarnings;
    }

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        deliver(dartHandlers.get(channel), message, callback);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            platformHandlers.remove(channel);
            return;
        }
        platformHandlers.put(channel, handler);
        List<Object[]> waiting = buffered.remove(channel);
        if (waiting != null) {
            for (Object[] message : waiting) {
                deliver(handler, message[0], (BinaryReply) message[1]);
            }
        }
    }

    @Override
    public void enableBufferingIncomingMessages() {
        buffering = true;
    }

    @Override
    public void disableBufferingIncomingMessages() {
        buffering = false;
        buffered.clear();
    }

    /** A message from the Dart side to the platform handler of channel. */
    void sendFromDart(String channel, Object message, BinaryReply callback) {
        BinaryMessageHandler handler = platformHandlers.get(channel);
        if (handler == null && buffering) {
            buffered.computeIfAbsent(channel, k -> new ArrayList<>()).add(new Object[]{message, callback});
            return;
        }
        deliver(handler, message, callback);
    }

    private static void deliver(BinaryMessageHandler handler, Object message, BinaryReply callback) {
        BinaryReply reply = callback != null ? callback : r -> { };
        if (handler == null) {
            reply.reply(null);
        } else {
            handler.onMessage(message, reply);
        }
    }

    /** Which Dart function of which library of the bundle to run. */
    public static class DartEntrypoint {
        public final String pathToBundle;
        public final String dartEntrypointLibrary;
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
            this(pathToBundle, null, dartEntrypointFunctionName);
        }

        public DartEntrypoint(String pathToBundle, String dartEntrypointLibrary, String dartEntrypointFunctionName) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointLibrary = dartEntrypointLibrary;
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }

        public static DartEntrypoint createDefault() {
            return new DartEntrypoint("flutter_assets", "main");
        }
    }
}
