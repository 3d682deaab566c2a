/*
 * Declares two constants, Ready and Start, with no fields or behavior.
 */
package com.elbelor.sdk;

public enum CompanionLoading {
    Ready,
    Start
}
