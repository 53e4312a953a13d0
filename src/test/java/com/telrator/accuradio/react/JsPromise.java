/*
 * Records how a native module settled the Promise it was given, so a test can poll settled and
 * read the outcome. Every reject overload funnels into the four-argument one. That one fills in
 * EUNSPECIFIED for a missing code and falls back to the throwable's message; userInfo is accepted
 * but not stored. The fields are volatile so that a value set on one thread is seen by a thread
 * that polls.
 */
package com.telrator.accuradio.react;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

/** What JavaScript gets from a native method's Promise: the value resolved, or the code and message rejected. */
public class JsPromise implements Promise {
    /**
     * Written last in each method, so a thread that reads it as true also sees the value or the
     * code and message.
     */
    public volatile boolean settled;
    public volatile Object value;
    public volatile String code;
    public volatile String message;

    @Override
    public void resolve(Object value) {
        this.value = value;
        settled = true;
    }

    @Override
    public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
        this.code = code == null ? "EUNSPECIFIED" : code;
        // Stays null when neither a message nor a throwable is given.
        this.message = message != null ? message : throwable != null ? throwable.getMessage() : null;
        settled = true;
    }

    @Override public void reject(String code, String message) { reject(code, message, null, null); }
    @Override public void reject(String code, Throwable throwable) { reject(code, null, throwable, null); }
    @Override public void reject(String code, String message, Throwable throwable) { reject(code, message, throwable, null); }
    @Override public void reject(Throwable throwable) { reject(null, null, throwable, null); }
    @Override public void reject(Throwable throwable, WritableMap userInfo) { reject(null, null, throwable, userInfo); }
    @Override public void reject(String code, WritableMap userInfo) { reject(code, null, null, userInfo); }
    @Override public void reject(String code, Throwable throwable, WritableMap userInfo) { reject(code, null, throwable, userInfo); }
    @Override public void reject(String code, String message, WritableMap userInfo) { reject(code, message, null, userInfo); }
    @Override public void reject(String message) { reject(null, message, null, null); }

    @Override
    public String toString() {
        // A code means rejected, e.g. reject(new IOException("x")) reads "rejected EUNSPECIFIED:
        // x"; otherwise it reads "resolved" plus the value.
        return !settled ? "pending" : code != null ? "rejected " + code + ": " + message : "resolved " + value;
    }
}
