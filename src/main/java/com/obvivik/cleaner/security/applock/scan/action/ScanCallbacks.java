package com.obvivik.cleaner.security.applock.scan.action;

import android.content.Context;

import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.model.pojo.ScanResult;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;

/**
 * @Description:上报扫描流程的信息，以避免UI进度显示不连续；
 */

public abstract class ScanCallbacks extends ScanTask {

    private long startTime;
    protected long minDuration;
    private ScanListener listener;
    protected Context context = ApplicationEx.getInstance();
    protected ScanAction action = ScanAction.ACTION_NONE;
    //-1:未开始 1:开始 2:更新 3:结束 4:出错
    protected int state = -1;
    /**
     * The default 10 s timeout reports an error if the scan has not finished; subclasses may
     * change it.
     */
    protected long timeoutMillis = 10000L;

    /**
     * {@link ScanCallbacks.ScanListener}
     * 定义整个扫描流程的生命周期
     */
    public interface ScanListener{
        /**
         * 启动事件
         *
         * @param result 安全检查项目的任务信息
         *               The scanning action which will be executed.
         */
        void onScanActionStart(ScanResult result);

        /**
         * Report updating callback of the scanning action which will be executed.
         *
         * @param result The result of scanning action which including the action type and other detailed informations.
         */
        void onScanActionUpdated(ScanResult result);

        /**
         * Report finish callback of the scanning action which will be executed.
         *
         * @param result The result of scanning action which including the action type and other detailed informations.
         */
        void onScanActionFinish(ScanResult result);

        /**
         * Report error callback of the scanning action which will be executed.
         *
         * @param result The result of scanning action which including the action type and other detailed informations.
         */
        void onError(ScanResult result);
    }

    public enum ScanAction{
        ACTION_NONE(-1),
        ACTION_DNS_SAFE(1),
        ACTION_WIFI_ENCRYPT(4),
        ACTION_SSL_SAFE(2),
        ACTION_ARP_SAFE(3),
        ACTION_ROOT_SAFE(5),
        ACTION_SPITE_APP(6),
        ACTION_VIRUS(7);

        private int code;

        private ScanAction(int type) {
            code = type;
        }

        public int getType() {
            return code;
        }
    }

    public void setCallback(ScanListener callback) {
        this.listener = callback;
    }

    public ScanCallbacks(ScanListener callback) {
        this.listener = callback;
    }

    /**
     * State moves -1 → 1 (start) → 2 (update) → 3 (finish) or 4 (error); each method acts only
     * from its allowed states, so repeated or out-of-order calls are no-ops.
     */
    protected void responseStart(){
        if(state == -1){
            state = 1;
            startTime = System.currentTimeMillis();
            final ScanResult result = getResponseResult();
            result.type = state;
            // timestamp carries minDuration, not a clock time.
            result.timestamp = minDuration;
            result.category = action;
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null){
                        listener.onScanActionStart(result);
                        // The timeout starts only after the listener has received the start event
                        // on the UI thread.
                        TaskScheduler.scheduleTaskOnUiThread(timeoutMillis, timeoutTask);
                    }
                }
            });
        }
    }

    protected void responseUpdated(){
        if(state == 1){
            state = 2;
            final ScanResult result = getResponseResult();
            result.type = state;
            result.timestamp = minDuration;
            result.category = action;
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null){
                        listener.onScanActionUpdated(result);
                    }
                }
            });
        }
    }

    protected void responseFinish(){
        // Finish is accepted straight after start, without an update.
        if(state == 2 || state == 1){
            state = 3;
            final ScanResult result = getResponseResult();
            result.type = state;
            result.timestamp = minDuration;
            result.category = action;
            long duration = System.currentTimeMillis() - startTime;
            long delay = 0;
            // Holds the finish event back so the scan appears to last at least minDuration, e.g.
            // minDuration 15000 and 4000 ms elapsed gives a delay of 11000 ms.
            if(duration < minDuration){
                delay = minDuration - duration;
            }
            TaskScheduler.removeScheduledTask(timeoutTask);
            TaskScheduler.scheduleTaskOnUiThread(delay, new Runnable() {
                @Override
                public void run() {
                    if (listener != null){
                        listener.onScanActionFinish(result);
                    }
                }
            });
        }
    }

    /**
     * Error is accepted only from start or update state, so a timeout firing after finish does
     * nothing.
     */
    public void responseError(){
        if(state == 2 || state == 1){
            state = 4;
            if(listener != null){
                final ScanResult result = getResponseResult();
                result.type = state;
                result.timestamp = minDuration;
                result.category = action;
                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null){
                            listener.onError(result);
                        }
                        // The listener is dropped after the error, so no later event reaches it.
                        listener = null;
                    }
                });
            }
        }
    }

    protected abstract ScanResult getResponseResult();

    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            responseError();
        }
    };
}
