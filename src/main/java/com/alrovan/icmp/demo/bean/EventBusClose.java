/*
 * Empty event type; subscribers match it by class, since it carries no data.
 */
package com.alrovan.icmp.demo.bean;

public class EventBusClose {
}
