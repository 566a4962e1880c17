/*
 * Holds the integer codes for FOTA status and error reports. Each constant is a distinct single
 * bit from bit 0 up to bit 23, so a code can be tested with a bitwise AND mask.
 */
package com.dorviria.dorviria_ble_sdk_fota;

public class BleProfileALPWFotaActivityError {
	/**
	 * The top values report the initialization outcome and success rather than faults, yet share
	 * the same bit numbering as the errors.
	 */
	public static final int FOTAInitializationFailed = 0x00400000;
	public static final int FOTAInitializationComplete = 0x00200000;
	/**
	 * This "no error" code is the nonzero bit 0x00100000, so success cannot be detected by
	 * comparing a status with zero.
	 */
	public static final int FOTAErrorNONE = 0x00100000;
	public static final int FOTAErrorHexFileCorrupted = 0x00080000;
	public static final int FOTAErrorProgramm = 0x00040000;
	public static final int FOTAErrorErase = 0x00020000;
	public static final int FOTAErrorComparaison = 0x00010000;
	public static final int FOTAErrorVerify = 0x00008000;
	public static final int FOTAErrorSetControlPoint = 0x00004000;
	public static final int FOTAErrorFlashContent = 0x00002000;
	public static final int FOTAErrorControlPoint = 0x00001000;
	public static final int FOTAErrorFotaMode = 0x00000800;
	public static final int FOTAErrorCentralStateUnknown = 0x00000400;
	public static final int FOTAErrorUnknown = 0x00000200;
	public static final int FOTAErrorLinkUpFailed = 0x00000100;
	public static final int FOTAErrorSendPacket = 0x00000080;
	public static final int FOTAErrorSectorUsed = 0x00000040;
	public static final int FOTAErrorAlreadyPaired = 0x00000020;
	public static final int FOTAErrorConnectionFailed = 0x00000010;
	public static final int FOTAErrorParseFile = 0x00000008;
	public static final int FOTAErrorReadFile = 0x00000004;
	public static final int FOTAErrorOpenFile = 0x00000002;
	public static final int FOTAErrorFilePath = 0x00000001;
	/**
	 * Holds bit 23, the highest bit here, one above FOTAInitializationFailed even though it is
	 * declared last.
	 */
	public static final int FOTAErrorGATTInsufficientAuth = 0x00800000;

}
