/*
 * Bridge contract for sending JSON strings, optionally with a reply callback.
 */
package cn.pelritro.elckids.jsbridge;

public interface WebViewJavascriptBridge {
    void send(String jsonData);

    void send(String jsonData, CallBackFunction function);
}
