/*
 * Event describing a change to a group member: a state string, the member, and an untyped extra
 * value. ItemDragAdapter posts one with state "remove" and the deleted member, leaving value null.
 */
package com.alrovan.icmp.demo.bean;

public class EventBusReAdd {
    String state;
    GroupMemberBean contactsBean;
    /**
     * Untyped; receivers must cast it themselves.
     */
    Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public EventBusReAdd(String state, GroupMemberBean contactsBean, Object value) {
        this.state = state;
        this.contactsBean = contactsBean;
        this.value = value;
    }

    public EventBusReAdd() {
    }


    public GroupMemberBean getContactsBean() {
        return contactsBean;
    }

    public void setContactsBean(GroupMemberBean contactsBean) {
        this.contactsBean = contactsBean;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
