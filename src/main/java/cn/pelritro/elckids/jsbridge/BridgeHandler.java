/*
 * Handler contract: receives a JSON string and replies through the callback.
 */
package cn.pelritro.elckids.jsbridge;

public interface BridgeHandler {
    void handler(String jsonData, CallBackFunction function);
}
