/*
 * Wraps a single public, mutable text field that is set at construction.
 */
package com.sl.fdq.bean;

/**
 * EventBus payload; subscribers switch on message (e.g. "UPDATE_MAP").
 */
public class EventBusMessage {
    public String message;

    public EventBusMessage(String message) {
        this.message = message;
    }
}
