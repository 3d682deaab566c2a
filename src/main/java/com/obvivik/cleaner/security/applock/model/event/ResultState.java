/*
 * Wraps one ResultCode outcome, set by the constructor from its argument.
 */
package com.obvivik.cleaner.security.applock.model.event;

public class ResultState {
    public enum ResultCode {SUCCCESS, FAIL, HANGON, UNCONNECTED}
    public ResultCode result = ResultCode.FAIL;
    public ResultState(ResultCode code) {
        result = code;
    }
}
