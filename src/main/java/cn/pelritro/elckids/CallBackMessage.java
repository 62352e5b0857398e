/*
 * Result holder carrying a state, a data string, an error message and an error code. The static
 * factories build success results (error code 0, state 100 unless given) or error results (code -1
 * unless given).
 */
package cn.pelritro.elckids;

public class CallBackMessage {
    private Integer state = 100;
    private String data;
    private String errMsg;
    private Integer errCode = 0;

    public CallBackMessage(Integer state, String data , Integer errCode) {
        this.state = state;
        this.data = data;
        this.errCode = errCode;
    }

    /**
     * Error results keep the default state of 100 and leave data null.
     */
    private CallBackMessage(Integer errCode, String errMsg) {
        this.errMsg = errMsg;
        this.errCode = errCode;
    }

    public Integer getErrCode() {
        return errCode;
    }

    public static CallBackMessage error(String errMsg) {
        return new CallBackMessage(-1, errMsg);
    }

    public static CallBackMessage error(int errCode,String errMsg) {
        return new CallBackMessage(errCode, errMsg);
    }

    public static CallBackMessage success(String message) {
        return success(100, message);
    }

    public static CallBackMessage success(int state, String message) {
        return new CallBackMessage(state, message,0);
    }
}
