// Stand-in for the Flutter engine's MethodCodec: turns calls and replies into the messages that cross
// the in-process BinaryMessenger and back.
package io.flutter.plugin.common;

public interface MethodCodec {
    Object encodeMethodCall(MethodCall call);

    MethodCall decodeMethodCall(Object message);

    /**
     * Returns a plain Object here; Flutter's codec encodes to a ByteBuffer.
     */
    Object encodeSuccessEnvelope(Object result);

    Object encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails);

    /** Hands a reply to result: success, error, or notImplemented for a null reply. */
    void decodeEnvelope(Object envelope, MethodChannel.Result result);
}
