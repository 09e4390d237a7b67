/*
 * Four email priority levels, declared in ascending order from LOW to URGENT.
 */
package com.priroto.core.email.entity;

public enum EmailPriority {
    LOW,NORMAL,HIGH,URGENT;
}
