// Stand-in for the junk scan and clean library (not served here): told of a scan's progress, on
// the main thread. Every call carries the scan's version (JunkScanManager.getScanVersion).
package com.garbage.api;

public interface JunkScanManagerListener {
    void onScanStart(int scanVersion);

    void onSucScanOnePath(int scanVersion, String path);

    void onJunkDataUpdate(int scanVersion, int section);

    void onScanSectionEnd(int scanVersion, int section);

    void onScanEnd(int scanVersion);

    void onScanInterrupted(int scanVersion);
}
