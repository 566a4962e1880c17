/*
 * One data record's bytes with its flash address and 1-based packet number.
 */
package com.dorviria.dorviria_ble_sdk_fota;

class FOTAPacket {
  public byte[] data;
  public int lineAddress;
  public int packetID;
}
