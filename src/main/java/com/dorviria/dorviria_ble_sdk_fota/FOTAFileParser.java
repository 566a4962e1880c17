/*
 * Decodes a hex firmware image, given as a file or a char array, into per-line byte records and
 * spreads the data records over flash sectors as numbered packets. The check methods only verify
 * each line's checksum. The open methods fill the shared file list, which createSectorsData then
 * reads, so an open call must come first. createSectorsData walks free and used sectors in list
 * order with a line cursor shared across sectors. It attaches packets to free sectors, stores each
 * closed sector's end address, CRC32 and checksum, and adds to the public totals.
 */
package com.dorviria.dorviria_ble_sdk_fota;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.CRC32;

class FOTAFileParser {

  /**
   * Decoded lines in file order, replaced by each open call that finds input; createSectorsData
   * fails with NullPointerException if no open call ran first.
   */
  public ArrayList<FOTALineOfHexFile> file;
  public File filePath;
  /**
   * Incremented once per free sector that receives its last packet; never reset here, so repeated
   * createSectorsData calls keep adding to it.
   */
  public int mTotalSectorsToBeUpdated;
  /**
   * Set to the ID of the last packet of the most recently closed sector, which equals the number
   * of packets placed up to that point.
   */
  public int mTotalDataPacketToBeSend;

  private static final String TAG = BleServiceALPWFota.class.getName();

  private void Log(String msg) {
    if (BuildConfig.DEBUG) {
      Log.d(TAG, msg);
    }
  }

  /**
   * Returns true only if the file exists, can be read, and each line's final byte equals the two's
   * complement of the sum of its other bytes. A missing file, a mismatch or any exception, such as
   * one from a non-hex digit, gives false. The whole file is read into memory and scanned two
   * characters at a time.
   */
  public boolean checkHexFile(File filePath) {
    boolean fileChecked = false;

    boolean bRet = false;

    if (filePath.exists()) {
      fileChecked = true;
    }

    if (fileChecked) {
      bRet = true;

      InputStream inputStream = null;
      byte[] dataBuffer = null;

      byte lineChecksum = 0;
      byte checksumRead = 0;

      try {
        inputStream = new BufferedInputStream(new FileInputStream(filePath));
        dataBuffer = new byte[(int) filePath.length()];
        inputStream.read(dataBuffer);

        for (int i = 0; i < filePath.length(); i += 2) {
          byte tmp;

          // skip :
          if (dataBuffer[i] == ':') {
            i++;
          }
          // A pair counts as the checksum only when CR LF follows it, so lines must end in CR LF.
          if ((dataBuffer[i + 2] == '\r') && (dataBuffer[i + 3] == '\n')) {
            // last byte of the line is the checksum read from the file
            checksumRead = byteFromNibble((char) dataBuffer[i], (char) dataBuffer[i + 1]);
            // Two's complement of the running sum, e.g. a sum of 0x37 expects a checksum of 0xC9,
            // since 0x37 + 0xC9 wraps to 0.
            tmp = (byte) ((byte) (~lineChecksum + 1) & 0xFF);
            if (tmp == checksumRead) {
              lineChecksum = 0;
              // Steps over the CR LF so the loop's own += 2 lands on the next ':'; near the end of
              // the buffer the step is skipped.
              if (i < filePath.length() - 3) {
                i += 2;
              }
            } else {
              bRet = false;
              break;
            }
          } else {
            lineChecksum = (byte) (lineChecksum + byteFromNibble((char) dataBuffer[i], (char) dataBuffer[i + 1]));
          }
          // Ends the scan once i + 1 reaches the last buffer index.
          if ((i + 1) >= (filePath.length() - 1)) {
            break;
          }
        }
      } catch (Exception e) {
        Log.e(TAG, "Error checkHexFile " + e);
        bRet = false;
      } finally {
        if (inputStream != null) {
          try {
            inputStream.close();
          } catch (Exception e) {
            Log.e(TAG, "Error checkHexFile " + e);
          }
        }
      }
    }

    return bRet;
  }

  /**
   * Same checksum walk as checkHexFile, over chars already in memory. An empty array gives false,
   * but exceptions such as an index past the end or a non-hex digit are not caught and reach the
   * caller.
   */
  public boolean checkHexArray(char[] hexArray) {
    boolean bRet = false;

    byte lineChecksum = 0;
    byte checksumRead = 0;

    if (hexArray.length == 0) {
      bRet = false;
    } else {
      bRet = true;
      for (int i = 0; i < hexArray.length; i += 2) {

        // skip :
        if (hexArray[i] == ':') {
          i++;
        }
        if ((hexArray[i + 2] == '\r') && (hexArray[i + 3] == '\n')) {
          // last byte of the line is the checksum read from the array
          checksumRead = byteFromNibble(hexArray[i], hexArray[i + 1]);
          byte tmp = (byte) ((byte) (~lineChecksum + 1) & 0xFF);
          if (tmp == checksumRead) {
            lineChecksum = 0;
            if (i < hexArray.length - 3) {
              i += 2;
            }
          } else {
            bRet = false;
            break;
          }
        } else {
          lineChecksum = (byte) (lineChecksum + byteFromNibble(hexArray[i], hexArray[i + 1]));
        }
        if ((i + 1) >= (hexArray.length - 1)) {
          break;
        }
      }
    }
    return bRet;
  }

  /**
   * Splits the file into FOTALineOfHexFile records, one per CR LF-terminated line, decoding each
   * hex pair into the current record; the leading ':' is skipped and not stored. Returns false if
   * the file is missing or if reading or decoding throws; file then holds only the lines parsed
   * before the failure.
   */
  public boolean openFileHandleVersion(File filePath) {
    boolean bRet = false;
    if (filePath.exists()) {
      bRet = true;
    }

    if (bRet == true) {
      file = new ArrayList<FOTALineOfHexFile>();
      InputStream inputStream = null;
      byte[] dataBuffer = null;
      FOTALineOfHexFile dataRecord = new FOTALineOfHexFile();


      try {
        inputStream = new BufferedInputStream(new FileInputStream(filePath));
        dataBuffer = new byte[(int) filePath.length()];
        inputStream.read(dataBuffer);

        for (int i = 0; i < filePath.length(); i += 2) {

          // A CR LF closes the current record and starts a new one; a final line with no CR LF
          // after it is never added.
          if ((dataBuffer[i] == '\r') && (dataBuffer[i + 1] == '\n')) {
            if (i < filePath.length() - 3) {
              i += 2;
            }
            file.add(dataRecord);
            dataRecord = new FOTALineOfHexFile();
          }

          if (dataBuffer[i] == ':') {
            i++;
          }
          if ((i + 1) >= (filePath.length() - 1)) {
            break;
          }

          // A record has room for 22 decoded bytes; a longer line throws
          // ArrayIndexOutOfBoundsException, which the catch turns into false.
          dataRecord.add(byteFromNibble((char) dataBuffer[i], (char) dataBuffer[i + 1]));

        }
      } catch (Exception e) {
        e.printStackTrace();
        bRet = false;
      } finally {
        if (inputStream != null) {
          try {
            inputStream.close();
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }

      // Set whenever the file exists, even when parsing failed.
      this.filePath = filePath;

    }

    return bRet;
  }

  /**
   * Same splitting as openFileHandleVersion, over an in-memory char array. An empty array gives
   * false and leaves file untouched; decoding exceptions are not caught.
   */
  public boolean openFileArrayVersion(char[] hexArray) {
    boolean bRet = false;

    Log("openFileArrayVersion");

    if (hexArray.length == 0) {
      bRet = false;
    } else {
      bRet = true;
    }

    if (bRet == true) {
      file = new ArrayList<FOTALineOfHexFile>();
      FOTALineOfHexFile dataRecord = new FOTALineOfHexFile();

      for (int i = 0; i < hexArray.length; i += 2) {
        if ((hexArray[i] == '\r') && (hexArray[i + 1] == '\n')) {
          if (i < hexArray.length - 3) {
            i += 2;
          }
          file.add(dataRecord);
          dataRecord = new FOTALineOfHexFile();
        }
        // skip :
        if (hexArray[i] == ':') {
          i++;
        }
        if ((i + 1) >= (hexArray.length - 1)) {
          break;
        }
        dataRecord.add(byteFromNibble(hexArray[i], hexArray[i + 1]));

      }
    }

    return bRet;
  }

  /**
   * Assigns data records to free sectors in address order and returns the same list, now filled.
   * Each data record becomes a packet whose address joins the latest type-4 prefix with the
   * record's 16-bit address. A sector closes at its last fitting packet or before a type 1 or 4
   * record. A record outside the sector's range ends the scan for that sector without closing it.
   * Used sectors get no packets but can move the line cursor past the lines their range would
   * hold.
   */
  public ArrayList<FOTAFlashSector> createSectorsData(ArrayList<FOTAFlashSector> flashSectors) {
    int prefixCurrentLine = 0;
    // Before any data record is read, the used-sector adjacency test below matches only a sector
    // starting at 0x0B010.
    int globalCurrentLine = 0x0B000;
    int packetID = 0;
    int currentLine = 0;
    // Declared outside the loop so a used sector sees where the last free-sector scan stopped.
    int index = 0;
    int numbeOfDataPacket = 0;
    int sectorCount = flashSectors.size();
    int lineCount = file.size();
    int sectorStartAddr;
    int sectorEndAddr;

    // Counts type-0 records only; the used-sector branch compares this count with a line index.
    for (int i = 0; i < lineCount; i++) {
      // data record
      if (file.get(i).getRecordType() == 0) {
        numbeOfDataPacket++;
      }
    }
    Log("Total Packets of data " + numbeOfDataPacket);

    Log("SectorCount: " + sectorCount + " lineCount: " + lineCount);
    for (int sectorNumber = 0; sectorNumber < sectorCount; sectorNumber++) {
      if (flashSectors.get(sectorNumber).availability == FOTAFlashSector.SECTOR_FREE) {
        sectorStartAddr = (int) flashSectors.get(sectorNumber).startAddress;
        sectorEndAddr = flashSectors.get(sectorNumber).endAddress;
        Log("SectorStartAddr:" + sectorStartAddr + " sectorEndAddr:" + sectorEndAddr);
        for (index = currentLine; index < lineCount; index++) {
          // extended linear address record
          if (file.get(index).getRecordType() == 4) {
            // Keeps only the upper 16 bits, e.g. a type-4 record with data 00 01 gives 0x00010000
            // for the data records that follow.
            prefixCurrentLine = (file.get(index).getPrefixOfPartialAddress() & ~0xFFFF);
            Log("New prefix recordCurrentAddr: " + globalCurrentLine);
          } else if (file.get(index).getRecordType() == 0) {
            int partialAddressCurrentLine = file.get(index).getPartialAddress();
            // e.g. prefix 0x00010000 and partial address 0x1230 give 0x00011230.
            globalCurrentLine = globalAddressWithPrefixAndSuffix(prefixCurrentLine, partialAddressCurrentLine);
            Log("RecordCurrentAddr: " + globalCurrentLine);
            /* create a packet */
            FOTAPacket dataPacket = new FOTAPacket();
            // IDs start at 1 and keep counting across sectors. The test below closes the sector
            // when this record ends exactly at the sector's end (16 bytes at 0x0FFF0 for an end of
            // 0x0FFFF), when it is the second-to-last line, or when the next record has type 1 or
            // 4.
            packetID++;
            // next record is end of file (1) or extended linear address (4)
            if (globalCurrentLine == (sectorEndAddr - file.get(index).getByteCounter() + 1)
                || index == (lineCount - 2)
                || file.get(index + 1).getRecordType() == 1
                || file.get(index + 1).getRecordType() == 4) {
              // Last packet of this sector
              Log("We have reached the end of the sector. Fill last packet number: " + packetID);
              dataPacket.data = file.get(index).getData();
              dataPacket.packetID = packetID;
              dataPacket.lineAddress = globalCurrentLine;
              flashSectors.get(sectorNumber).dataPacket.add(dataPacket);
              // The next free sector resumes from the line after this packet.
              index++;
              currentLine = index;

              mTotalSectorsToBeUpdated++;
              mTotalDataPacketToBeSend = packetID;

              // One past the last byte written, e.g. 0x0FFF0 plus 16 gives 0x10000.
              flashSectors.get(sectorNumber).enAddressOfDataInSector =
                  dataPacket.lineAddress + dataPacket.data.length;

              Log("We have reached the end of the sector. Fill end address "
                  + flashSectors.get(sectorNumber).enAddressOfDataInSector);

              // CRC and checksum cover only the packets gathered into this sector, in insertion
              // order.
              flashSectors.get(sectorNumber).crc =
                  (int) computeCRCofSector(flashSectors, sectorNumber);
              flashSectors.get(sectorNumber).checksum =
                  computeChecksumofSector(flashSectors, sectorNumber);

              break;
            } else if (globalCurrentLine >= sectorStartAddr
                && globalCurrentLine <= sectorEndAddr) {

              dataPacket.data = file.get(index).getData();
              dataPacket.packetID = packetID;
              dataPacket.lineAddress = globalCurrentLine;

              flashSectors.get(sectorNumber).dataPacket.add(dataPacket);
            } else {
              // This leaves crc, checksum and currentLine unset, so the next free sector rescans
              // from the same line; the packet ID goes back to it.
              packetID--;
              break;
            }
          }
        }
      } else if (flashSectors.get(sectorNumber).availability == FOTAFlashSector.SECTOR_USED) {
        Log("Sector not free");
        sectorStartAddr = (int) flashSectors.get(sectorNumber).startAddress;
        sectorEndAddr = flashSectors.get(sectorNumber).endAddress;
        Log("SectorStartAddr:" + sectorStartAddr + " SectorEndAddr:" + sectorEndAddr);
        // index is the line where the previous free-sector scan stopped, compared here against the
        // number of data records rather than lines.
        if (index < numbeOfDataPacket) {
          Log("Data still present, indexInRecords " + index);
          // Skips only when the last data address seen sits exactly 16 bytes before this sector,
          // e.g. 0x0FFF0 before a sector at 0x10000.
          if ((globalCurrentLine + 16) == (sectorStartAddr)) {
            // Counts lines of 16 bytes, e.g. a range from 0x10000 to 0x13FFF holds 1024 lines.
            int maxNumberOfPacketInSector =
                (sectorEndAddr - sectorStartAddr + 1) / 16;
            /* Also skip the non-data records lying in this sector's range */
            for (int x = currentLine; x < (currentLine + maxNumberOfPacketInSector) && x < lineCount; x++) {
              if (file.get(x).getRecordType() != 0) {
                currentLine++;
              }
            }
            // Moves the cursor past the sector's lines so the next free sector starts after them;
            // index itself stays unchanged.
            currentLine += maxNumberOfPacketInSector;
          }
        } else {
          Log("No more data in file. Avoid outOfBondArray");
        }
      }
    }
    return flashSectors;
  }

  /**
   * CRC32 of all the sector's packet data, concatenated in packet order.
   */
  private long computeCRCofSector(ArrayList<FOTAFlashSector> flashSector, int sectorNumber) {
    CRC32 crc32 = new CRC32();
    ByteArrayOutputStream totalData = new ByteArrayOutputStream();

    byte[] data;
    int start = 0;

    crc32.reset();

    Log("computeCRCForRecordsInRange");


    for (int i = start; i < flashSector.get(sectorNumber).dataPacket.size(); i++) {
      try {
        totalData.write(flashSector.get(sectorNumber).dataPacket.get(i).data);
      } catch (Exception e1) {
        e1.printStackTrace();
      }
    }


    data = totalData.toByteArray();

    crc32.update(data);
    return crc32.getValue();
  }


  /**
   * Byte sum that wraps modulo 256, e.g. 0xF0 + 0x20 gives 0x10.
   */
  private byte computeChecksumForHexArray(byte[] data) {
    byte checksum = 0;
    for (int i = 0; i < data.length; i++) {
      checksum += data[i];
    }
    return (byte) (checksum & 0xFF);
  }

  /**
   * Sums each packet's byte sum and returns the two's complement, so all sector data bytes plus
   * the result add to 0 modulo 256; e.g. a total of 0x37 gives 0xC9.
   */
  private byte computeChecksumofSector(ArrayList<FOTAFlashSector> flashSector, int sectorNumber) {
    byte checksum = 0;
    for (int i = 0; i < flashSector.get(sectorNumber).dataPacket.size(); i++) {
      checksum += (byte) ((byte) (computeChecksumForHexArray(
          flashSector.get(sectorNumber).dataPacket.get(i).data)) & 0xFF);
    }
    return (byte) ((byte) (~checksum + 1) & 0xFF);
  }

  /**
   * Parses the two characters as one hex number with the first as the high digit, e.g. '1','A'
   * gives 0x1A. Values above 0x7F come back negative, as 'F','F' gives -1. A non-hex character
   * throws NumberFormatException.
   */
  private byte byteFromNibble(char least, char most) {
    String hexadecimal = "" + least + most;
    byte d = Integer.valueOf(hexadecimal, 16).byteValue();
    return d;
  }

  /**
   * Upper 16 bits from the prefix, lower 16 from the record address.
   */
  private static int globalAddressWithPrefixAndSuffix(int prefixCurrentLine,
      int partialAddressCurrentLine) {
    return (int) ((prefixCurrentLine & ~0xFFFF)
        | (partialAddressCurrentLine & 0xFFFF));
  }

}
