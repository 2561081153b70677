/*
 * Event carrying one group name, read and written through the generically named getValue and
 * setValue.
 */
package com.alrovan.icmp.demo.bean;

public class EventBusGroupName {
    String groupName;

    public String getValue() {
        return groupName;
    }

    public void setValue(String groupName) {
        this.groupName = groupName;
    }

    public EventBusGroupName(String groupName) {
        this.groupName = groupName;
    }

    public EventBusGroupName() {
    }
}
