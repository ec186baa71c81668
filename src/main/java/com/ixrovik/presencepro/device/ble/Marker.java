/*
 * Empty interface with no members, so it works only as a type tag.
 */
package com.ixrovik.presencepro.device.ble;

public interface Marker {
}
