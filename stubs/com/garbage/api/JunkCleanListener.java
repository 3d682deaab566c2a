// Stand-in for the junk scan and clean library (not served here): told of a clean's progress, on
// the main thread.
package com.garbage.api;

public interface JunkCleanListener {
    void onJunkDeletePath(int scanVersion, String path);

    void onJunkCleanItemEnd(int scanVersion);
}
