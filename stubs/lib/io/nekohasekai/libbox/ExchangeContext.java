// Stand-in for sing-box's libbox (not served by any registry here): one DNS request; it records the answer and keeps the cancel callback.
package io.nekohasekai.libbox;

public final class ExchangeContext {
    private volatile Func cancelCallback;
    private volatile byte[] rawResult;
    private volatile String result;
    private volatile int errorCode;
    private volatile int errnoCode;

    public void onCancel(Func callback) {
        cancelCallback = callback;
    }

    public void rawSuccess(byte[] result) {
        rawResult = result;
    }

    public void success(String result) {
        this.result = result;
    }

    public void errorCode(int code) {
        errorCode = code;
    }

    public void errnoCode(int code) {
        errnoCode = code;
    }

    public void cancel() throws Exception {
        Func callback = cancelCallback;
        if (callback != null) callback.invoke();
    }

    public byte[] getRawResult() {
        return rawResult;
    }

    public String getResult() {
        return result;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getErrnoCode() {
        return errnoCode;
    }
}
