/*
 * Declares the contract and numeric constants for a handler of the EMOTA service: command codes,
 * field selectors grouped by beacon kind, execute codes and error codes. An implementation is
 * attached to and detached from an IEMBluetoothLeService through initialize and uninitialize, and
 * reports the address of the device it talks to.
 */
package com.galmerio.embeaconlib;

import com.galmerio.embeaconlib.bluetooth.IEMBluetoothLeService;

public interface IEMOTAServiceHandler {

    //EMOTA Service Definitions
    final static int EMOUKC_NULL = 0x0000;
    /**
     * READ through EXECUTE are the consecutive values 1 to 4, while FACTORY and BULK use 0x08 and
     * 0x10. ERRORRSP is -128, which as a signed byte is 0x80.
     */
    final static int EMOUKC_READ = 0x0001;
    final static int EMOUKC_WRITE = 0x0002;
    final static int EMOUKC_WRITEUKD = 0x0003;
    final static int EMOUKC_EXECUTE = 0x0004;
    final static int EMOUKC_FACTORY = 0x0008;
    final static int EMOUKC_BULK = 0x0010;
    final static int EMOUKC_ERRORRSP = -128;

    /**
     * Each beacon kind's selector group restarts at 0 for all fields and counts single fields from
     * 1, so a selector has no meaning without its beacon kind.
     */
    final static int EMOUKD_ALL = 0x00;
    final static int EMOUKD_SIZE = 0x01;
    final static int EMOUKD_TYPE = 0x02;

    final static int EMOUKD_INTERVAL = 0x03;
    final static int EMOUKD_PHASE = 0x04;
    final static int EMOUKD_POWER = 0x05;
    final static int EMOUKD_ACTIVE = 0x06;
    final static int EMOUKD_ADDRESS = 0x07;

    final static int EMOUKD_ID_ALL = 0x00;
    final static int EMOUKD_ID_MAJOR = 0x01;
    final static int EMOUKD_ID_MINOR = 0x02;
    final static int EMOUKD_ID_UUID = 0x03;

    final static int EMOUKD_ALT_ALL = 0x00;
    final static int EMOUKD_ALT_MFGID = 0x01;
    final static int EMOUKD_ALT_BCNCODE = 0x02;
    final static int EMOUKD_ALT_GUID = 0x03;
    final static int EMOUKD_ALT_MAJOR = 0x04;
    final static int EMOUKD_ALT_MINOR = 0x05;

    final static int EMOUKD_EURL_ALL = 0x0;
    final static int EMOUKD_EURL_UUID = 0x1;
    final static int EMOUKD_EURL_UENC = 0x2;
    final static int EMOUKD_EURL_URL = 0x3;
    final static int EMOUKD_EURL_LENGTH = 0x4;

    final static int EMOUKD_EUID_ALL = 0x0;
    final static int EMOUKD_EUID_UUID = 0x1;
    final static int EMOUKD_EUID_NAMESPACE = 0x2;
    final static int EMOUKD_EUID_BCNID = 0x3;

    final static int EMOUKD_EM_ALL = 0x0;
    final static int EMOUKD_EM_NAME = 0x1;
    final static int EMOUKD_EM_MFGID = 0x2;
    final static int EMOUKD_EM_SENS1 = 0x3;
    final static int EMOUKD_EM_SENS2 = 0x4;
    final static int EMOUKD_EM_MODEL = 0x5;

    final static int EMOUKD_ETLM_ALL = 0x0;
    final static int EMOUKD_ETLM_UUID = 0x1;
    final static int EMOUKD_ETLM_VER = 0x2;

    final static int EMOUKD_EMOTA_ALL = 0x0;
    final static int EMOUKD_EMOTA_NAME = 0x1;

    /**
     * Has the same value, 0x0010, as EMOUKC_BULK.
     */
    final static int EMOUKD_EXT = 0x0010;

    /**
     * The EMOEX codes run 0 to 6 and the EMOERR codes run 0 to 7, as plain consecutive numbers
     * rather than bit flags.
     */
    final static int EMOEX_NULL = 0x0;
    final static int EMOEX_REBOOT = 0x1;
    final static int EMOEX_CHANGEKEY = 0x2;
    final static int EMOEX_SAVEDB = 0x3;
    final static int EMOEX_GETVERS = 0x4;
    final static int EMOEX_GOFOTA = 0x5;

    final static int EMOEX_FACTORYVERS = 0x6;

    final static int EMOERR_NONE = 0x0;
    final static int EMOERR_MISC = 0x1;
    final static int EMOERR_IDX = 0x2;
    final static int EMOERR_UKD = 0x3;
    final static int EMOERR_EXT = 0x4;
    final static int EMOERR_DATA = 0x5;
    final static int EMOERR_LOCKED = 0x6;
    final static int EMOERR_BADCMD = 0x7;

    public void initialize(IEMBluetoothLeService uartService);
    public void uninitialize(IEMBluetoothLeService uartService);
    public String getDeviceAddress();

    /**
     * Ordinal and value differ: UNKNOWN_IDX has ordinal 0 but value 0xFF, and EMBEACON_IDX has
     * ordinal 1 but value 0. Conversions must therefore use getValue. The numbering also differs
     * from IEMBluetoothAdvertisement's type IDs; for example, ALTBEACON is 0x02 here but 1 there.
     */
    enum AdvertisementTypes_Enum {
        UNKNOWN_IDX(0xFF),
        EMBEACON_IDX(0x00),
        IDDATA_TYPE_IDX(0x01),
        ALTBEACON_TYPE_IDX(0x02),
        EDDYSTONE_UID_TYPE_IDX(0x03),
        EDDYSTONE_URL_TYPE_IDX(0x04),
        EDDYSTONE_TLM_TYPE_IDX(0x05),
        EDDYSTONE_EID_TYPE_IDX(0x06),
        EDDYSTONE_SERVICE_TYPE_IDX(0x07),
        IDDATA_CONNECTABLE_TYPE_IDX(0x08),
        THERMOMETER_TYPE_IDX(0x09),
        EMOTA_TYPE_IDX(0x0A);

        private final int value;

        AdvertisementTypes_Enum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
