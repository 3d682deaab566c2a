// Stand-in for the app scan engine SDK (not served here): the service region the client is built for.
package com.scan.engine.model;

public enum Region {
    INTL
}
