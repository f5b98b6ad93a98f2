// Stand-in for React Native's Promise (the React Native runtime can't run on the JVM): the JavaScript caller's
// side implements it to receive the result.
package com.facebook.react.bridge;

public interface Promise {

    void resolve(Object value);

    void reject(String code, String message);

    void reject(Throwable throwable);
}
