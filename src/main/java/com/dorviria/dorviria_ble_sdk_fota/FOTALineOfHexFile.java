/*
 * Holds the decoded bytes of one hex line in order: byte count, 16-bit big-endian address, record
 * type, then data and checksum, in fixed room for 22 bytes filled through add.
 */
package com.dorviria.dorviria_ble_sdk_fota;

/* Structure of one line of hex file in code */

class FOTALineOfHexFile {
  public byte[] tab = new byte[22];
  public int index = 0;

  public void add(byte data) {
    tab[index] = data;
    index++;
  }

  public byte getByteCounter() {
    return tab[0];
  }

  public byte getRecordType() {
    return tab[3];
  }

  public byte[] getData() {
    byte[] data = new byte[tab[0]];
    System.arraycopy(tab, 4, data, 0, tab[0]);
    return data;
  }

  public int getPrefixOfPartialAddress() {
    int partialAddresses = shortFromByte(tab[4], tab[5]);
    /* Take prefix only */
    int prefixOfPartialAddress = partialAddresses << 16;
    return (prefixOfPartialAddress & ~0xFFFF);
  }

  public int getPartialAddress() {
    // Masks to 0..65535 because the short is signed, e.g. 0xFFF0 reads as 65520 rather than -16.
    return (int) (shortFromByte(this.tab[1], this.tab[2]) & 0xFFFF);
  }

  /**
   * The first byte becomes the high byte, e.g. 0x12, 0x34 gives 0x1234.
   */
  private short shortFromByte(byte least, byte most) {
    short s = (short) ((short) (((least) & 0xff) << 8));
    short mostResult = (short) (s & 0xff00);
    short leastresult = (short) (most & 0xff);
    return (short) (mostResult | leastresult);
  }
}
