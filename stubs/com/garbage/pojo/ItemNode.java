// Stand-in for the junk scan and clean library (not served here): one row of a scan section,
// holding its content and whether the user has it selected for cleaning (selected at first).
package com.garbage.pojo;

public class ItemNode<T> {
    public boolean checkStatus = true;
    private final T content;

    public ItemNode(T content) {
        this.content = content;
    }

    public T getContent() {
        return content;
    }

    public void setCheckStatus(boolean checkStatus) {
        this.checkStatus = checkStatus;
    }
}
