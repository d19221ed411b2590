package com.sl.fdq.event;

/**
 * Has no fields; receivers can only tell it apart by its type.
 */
public class RadarEvent {
}
