package com.mitanix.dimelosdk.main;

/** What a failed call to the chat server reports. */
public class ApiResult {

    public static class Error {
        /** The HTTP status, or one of NetworkClient's codes (NETWORK_ERROR, BAD_ANSWER, CANCELLED). */
        public final int code;
        public final String message;

        public Error(int code, String message) {
            this.code = code;
            this.message = message;
        }

        Error(NetworkClient.RequestError e) {
            this(e.code, e.message);
        }
    }
}
