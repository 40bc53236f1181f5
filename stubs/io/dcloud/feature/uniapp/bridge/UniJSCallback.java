/*
 * Stand-in for the uni-app SDK's UniJSCallback: the JS callback a method answers through.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
