/*
 * Runs a sequence of scan actions chosen by a scan type and tracks overall progress. init() builds
 * the action list and one percentage share per action. run() resets the position and starts the
 * first action; each later action starts only when runNextAction() is called again.
 * getPercentage() sums the shares of the actions started so far, and cancel() flags every action
 * and drops the listener. For type 16, setSingleAppInfo() must be called before init(), because
 * the package name is read when the action list is built.
 */
package com.obvivik.cleaner.security.applock.scan.action;

import android.widget.Toast;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.log.Logger;
import com.obvivik.cleaner.security.applock.scan.action.ScanCallbacks.ScanAction;
import com.obvivik.cleaner.security.applock.scan.action.ScanCallbacks.ScanListener;
import com.obvivik.cleaner.security.applock.util.NetworkUtils;
import com.obvivik.cleaner.security.applock.util.StringUtils;
import com.obvivik.cleaner.security.applock.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 调整扫描的进度
 */

public class ScanController extends ScanTask{

    /**
     * Handed to every action this controller creates; cancel() sets it to null.
     */
    private ScanListener listener;
    private List<ScanCallbacks> tasks = new ArrayList<>();
    /**
     * Count of actions started so far, which is also the position of the next action to start.
     */
    private int index = 0;
    /**
     * Values 1, 4, 8, 16 and 32 pick specific action sets; any other value gets the network checks
     * plus a virus scan created with 36.
     */
    private int scanType = 0;
    /**
     * One share per action, in task order, adding up to 100.
     */
    private List<Integer> percentages = new ArrayList<>();

    private String packageName;

    public ScanController(ScanListener listener, int type) {
        this.listener = listener;
        this.scanType = type;
    }

    public void setSingleAppInfo(String packageName){
        this.packageName = packageName;
    }

    /**
     * Must run once before run(); a second call appends another set of actions and shares to the
     * existing lists.
     */
    public void init(){
        addActionsForType(scanType);
    }

    /**
     * start() refuses to run when there are no actions, and for type 16 also when there is no
     * package name.
     */
    @Override
    protected boolean checkValid() {
        boolean isValid = tasks.size() > 0;
        if (16 == scanType){
            isValid = !StringUtils.isEmpty(packageName) && tasks.size() > 0;
        }
        return isValid;
    }

    private void addActionsForType(int type){
        switch (type){
            case 32:{
                tasks.add(new VirusSecurityScanAction(this.listener, 32));
                break;
            }
            case 4:{
                tasks.add(new VirusSecurityScanAction(this.listener, 4));
                break;
            }
            case 8:{
                tasks.add(new SpiteAppScanAction(this.listener, false));
                break;
            }
            case 16:{
                tasks.add(new SingleAppScanAction(this.listener, this.packageName));
                break;
            }
            case 1:{
                // Type 1 adds only network checks, so when neither connection check passes the
                // list stays empty and checkValid() fails.
                if(NetworkUtils.isConnected(ApplicationEx.getInstance())){
                    tasks.add(new NetworkSafeCheckAction(ScanAction.ACTION_DNS_SAFE, this.listener));
                    tasks.add(new NetworkSafeCheckAction(ScanAction.ACTION_SSL_SAFE, this.listener));
                    tasks.add(new NetworkSafeCheckAction(ScanAction.ACTION_ARP_SAFE, this.listener));
                }
                if(NetworkUtils.isConnectedWifi(ApplicationEx.getInstance())){
                    tasks.add(new NetworkSafeCheckAction(ScanAction.ACTION_WIFI_ENCRYPT, this.listener));
                }
                break;
            }
            default:{
                if(NetworkUtils.isConnected(ApplicationEx.getInstance())){
                    tasks.add(new NetworkSafeCheckAction(ScanAction.ACTION_DNS_SAFE, this.listener));
                    tasks.add(new NetworkSafeCheckAction(ScanAction.ACTION_SSL_SAFE, this.listener));
                    tasks.add(new NetworkSafeCheckAction(ScanAction.ACTION_ARP_SAFE, this.listener));
                }
                if(NetworkUtils.isConnectedWifi(ApplicationEx.getInstance())){
                    tasks.add(new NetworkSafeCheckAction(ScanAction.ACTION_WIFI_ENCRYPT, this.listener));
                }
                // The default set ends with the virus scan, so it holds at least one action even
                // when offline.
                tasks.add(new VirusSecurityScanAction(this.listener, 36));
                break;
            }
        }
        //如果不是网络扫描，并且网络没有连接，
        // 则显示本地扫描提示
        if (1 != scanType &&
                !NetworkUtils.isConnected(ApplicationEx.getInstance())){
            ToastUtils.showToast(R.string.local_scan_tips, Toast.LENGTH_LONG);
        }

        // Shares are drawn after the list is complete, so there is exactly one share per action.
        randomActionPercentage();
    }

    /**
     * Marks every action cancelled and detaches the listener, so later events are not delivered.
     */
    public void cancel(){
        for (ScanCallbacks item : tasks) {
            item.cancelled.set(true);
            // Already posted UI events of an action check its listener when they run, so clearing
            // it stops their delivery.
            item.setCallback(null);
        }
        listener = null;
    }

    @Override
    public void run() {
        // Restarting reuses the same shares, and getPercentage() drops back to 0 until the first
        // action starts again.
        index = 0;
        runNextAction();
    }

    public void randomActionPercentage(){
        if(tasks.size() >= 2){
            // Example with 4 actions: rootPercent falls in 30..39, say 34; tempPercent is 66 / 3 =
            // 22; the first two actions get 22 each, the third gets 100 - 34 - 44 = 22, and the
            // last gets 34. The third share absorbs any rounding, so the total stays 100.
            int rootPercent = (int) (30 + Math.random() * 10f);
            int tempPercent = (100 - rootPercent) / (tasks.size() - 1);
            for(int i = 0; i < tasks.size() - 2; ++i){
                percentages.add(tempPercent);
            }
            percentages.add(100 - rootPercent - tempPercent*(tasks.size() - 2));
            percentages.add(rootPercent);
        }else{
            // A single action, or an empty list, gets the full 100.
            percentages.add(100);
        }
    }

    public void runNextAction(){
        // Does nothing once every action has been started.
        if(index <= tasks.size() - 1){
            tasks.get(index).start();
            // index counts the action as soon as start() returns, whether or not checkValid() let
            // it run.
            ++index;
            Logger.d("mIndex", "" + index);
        }
    }

    public int getPercentage(){
        int rs = 0;
        // Example: with shares 22, 22, 22, 34 and index 2 the result is 44; an action's share
        // counts from the moment it is started.
        for (int i = 0; i < index; ++i){
            rs += percentages.get(i);
        }
        return rs;
    }

    /**
     * True once the final action has been started, not once it has finished.
     */
    public boolean isLastAction(){
        return index == tasks.size();
    }
}
