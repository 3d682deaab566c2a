// Stand-in for the app scan engine SDK (not served here): whether an app is signed by the signer
// known for its package name (GOOD) or by another one (FAKE).
package com.scan.engine.model;

public enum LegitState {
    GOOD,
    FAKE
}
