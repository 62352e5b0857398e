/*
 * Callback contract that receives a JSON string as the reply.
 */
package cn.pelritro.elckids.jsbridge;

public interface CallBackFunction {
    void onCallBack(String jsonData);
}
