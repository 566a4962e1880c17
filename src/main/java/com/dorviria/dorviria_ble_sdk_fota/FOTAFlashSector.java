/*
 * One flash region with inclusive start and end addresses and a free or used flag, plus the
 * packets, end address, CRC32 and checksum that createSectorsData fills in for free sectors.
 */
package com.dorviria.dorviria_ble_sdk_fota;

import java.util.ArrayList;

class FOTAFlashSector {
  public static final byte SECTOR_USED = 0;
  public static final byte SECTOR_FREE = 1;
  public ArrayList<FOTAPacket> dataPacket;

  public int startAddress;
  public int endAddress;

  public byte availability;
  public byte ID;

  public long crc;
  public byte checksum;
  public int enAddressOfDataInSector;

  public FOTAFlashSector() {
    dataPacket = new ArrayList<FOTAPacket>();
  }
}
