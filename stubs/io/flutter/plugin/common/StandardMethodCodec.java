// Stand-in for the Flutter engine's StandardMethodCodec: values cross as they are, in process.
package io.flutter.plugin.common;

public class StandardMethodCodec implements MethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();

    /** A reply that carries an error. */
    static final class ErrorEnvelope {
        final String code;
        final String message;
        final Object details;

        ErrorEnvelope(String code, String message, Object details) {
            this.code = code;
            this.message = message;
            this.details = details;
        }
    }

    /** A reply that carries a result, null included. */
    static final class SuccessEnvelope {
        final Object result;

        SuccessEnvelope(Object result) {
            this.result = result;
        }
    }

    @Override
    public Object encodeMethodCall(MethodCall call) {
        // Passes the call object through as is; Flutter's codec serializes it to bytes.
        return call;
    }

    @Override
    public MethodCall decodeMethodCall(Object message) {
        return (MethodCall) message;
    }

    @Override
    public Object encodeSuccessEnvelope(Object result) {
        return new SuccessEnvelope(result);
    }

    @Override
    public Object encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails) {
        return new ErrorEnvelope(errorCode, errorMessage, errorDetails);
    }

    @Override
    public void decodeEnvelope(Object envelope, MethodChannel.Result result) {
        if (envelope instanceof SuccessEnvelope) {
            result.success(((SuccessEnvelope) envelope).result);
        } else if (envelope instanceof ErrorEnvelope) {
            ErrorEnvelope error = (ErrorEnvelope) envelope;
            result.error(error.code, error.message, error.details);
        } else {
            // Any other envelope, null included, gives notImplemented; Flutter's codec throws on
            // malformed envelopes.
            result.notImplemented();
        }
    }
}
