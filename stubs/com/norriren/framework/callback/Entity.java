// Stand-in for the host framework's callback entities.
package com.norriren.framework.callback;

public final class Entity {
    private Entity() {
    }

    /** What failed, handed to IGetDataCallback.onError. */
    public static class ErrorResult {
        private final String errorMsg;

        public ErrorResult(String errorMsg) {
            this.errorMsg = errorMsg;
        }

        @Override
        public String toString() {
            return "ErrorResult{" + errorMsg + "}";
        }
    }
}
