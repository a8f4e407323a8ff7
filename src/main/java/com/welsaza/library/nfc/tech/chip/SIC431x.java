package com.welsaza.library.nfc.tech.chip;

import android.app.Activity;
import android.nfc.TagLostException;

import com.welsaza.library.nfc.tech.mandatory.TypeA;

/**
 * SIC4310 / SIC4311 driver: registers, GPIO, power and the UART bridge to the board's MCU.
 */
public class SIC431x extends TypeA {

	private static final int REG_POWER = 0x01;
	private static final int REG_RESPONSE_TIME = 0x03;
	private static final int REG_GPIO_DIRECTION = 0x08;
	private static final int REG_GPIO_MODE = 0x09;
	private static final int REG_GPIO_OUT = 0x0A;
	private static final int REG_GPIO_IN = 0x0B;
	private static final int REG_GPIO_PULLUP = 0x0C;
	private static final int REG_POWER_CONTROL = 0x0D;

	// Power bits of register 0x01.
	private static final int POWER_SCAP_RDY = 0x10;
	private static final int POWER_XVDD_RDY = 0x04;

	// The last UART read: [flag, bytes from the MCU...], null when it failed.
	protected byte[] mUartReceive;

	public SIC431x(Activity activity) {
		super(activity);
	}

	// Short name of a register, shown above its details.
	public static String getRegisterPageString(byte addr) {
		switch (addr) {
		case 0x00: return "0x00 : Status";
		case 0x01: return "0x01 : Power Status";
		case 0x02: return "0x02 : RFU";
		case 0x03: return "0x03 : TRxRU Response Time";
		case 0x04: return "0x04 : UART Frame";
		case 0x05: return "0x05 : UART Divisor m";
		case 0x06: return "0x06 : UART Divisor n";
		case 0x07: return "0x07 : Oscillator Tuning";
		case 0x08: return "0x08 : GPIO Direction";
		case 0x09: return "0x09 : GPIO Mode";
		case 0x0A: return "0x0A : GPIO Out";
		case 0x0B: return "0x0B : GPIO In";
		case 0x0C: return "0x0C : GPIO Pull Up";
		case 0x0D: return "0x0D : Power Control";
		case 0x0E: return "0x0E : Voltage Level";
		}
		return "Unknown Register";
	}

	/* Registers ---------------------------------------------------------- */

	public void writeRegister(byte addr, byte value) {
		nfcCommunicate(SICCommands.WRITE_REGISTER_PAGE, new byte[] { addr, value });
	}

	public void writeRegisterWithException(byte addr, byte value) throws TagLostException {
		nfcCommunicateWithException(SICCommands.WRITE_REGISTER_PAGE, new byte[] { addr, value });
	}

	// The register's value, 0 when the read failed (getResponseFlags tells).
	private byte readRegister(int addr) {
		byte[] receive = nfcCommunicate(SICCommands.READ_REGISTER_PAGE, new byte[] { (byte) addr });
		return (receive != null && receive.length > 1) ? receive[1] : 0;
	}

	// Read-modify-write of the mask's low 8 bits: set, clear or toggle them.
	private void setBits(int addr, int mask) {
		writeRegister((byte) addr, (byte) (readRegister(addr) | mask));
	}

	private void clearBits(int addr, int mask) {
		writeRegister((byte) addr, (byte) (readRegister(addr) & ~mask));
	}

	private void toggleBits(int addr, int mask) {
		writeRegister((byte) addr, (byte) (readRegister(addr) ^ mask));
	}

	/* GPIO: masks are the pins' bits, -1 = all ----------------------------- */

	public void setPinGPIOOutputDirection(int mask) {
		setBits(REG_GPIO_DIRECTION, mask);
	}

	public void setPinGPIOInputDirection(int mask) {
		clearBits(REG_GPIO_DIRECTION, mask);
	}

	// Gives the pins back to their special function, as outputs.
	public void setPinFUNCOutputDirection(int mask) {
		setBits(REG_GPIO_MODE, mask);
		setBits(REG_GPIO_DIRECTION, mask);
	}

	public void setPinGPIOLogicHigh(int mask) {
		setBits(REG_GPIO_OUT, mask);
	}

	public void setPinGPIOLogicLow(int mask) {
		clearBits(REG_GPIO_OUT, mask);
	}

	public void setPinGPIOLogicToggle(int mask) {
		toggleBits(REG_GPIO_OUT, mask);
	}

	public void setGPIOOut(byte value) {
		writeRegister((byte) REG_GPIO_OUT, value);
	}

	public byte getGPIOIn() {
		return readRegister(REG_GPIO_IN);
	}

	// The input levels of the pins in mask (0 when all low).
	public byte getPinGPIO(byte mask) {
		return (byte) (getGPIOIn() & mask);
	}

	public void setGPIOPullup(byte mask) {
		writeRegister((byte) REG_GPIO_PULLUP, mask);
	}

	/* Power ------------------------------------------------------------- */

	// Register 0x01: SCAP 0x10, UART 0x08, XVDD 0x04, RSPW 0x02, LDO 0x01.
	public byte getPowerStatus() {
		return readRegister(REG_POWER);
	}

	public boolean isPowerSuperCapReady() {
		return (getPowerStatus() & POWER_SCAP_RDY) != 0;
	}

	public boolean isPowerXVDDReady() {
		return (getPowerStatus() & POWER_XVDD_RDY) != 0;
	}

	public boolean isVoltageOnXVddDrop() {
		return !isPowerXVDDReady();
	}

	// OSC_EN (bit 0 of 0x0D) runs the on-chip oscillator the UART needs (UART_RDY in 0x01).
	public void setUARTEnable(boolean enable) {
		if (enable)
			setBits(REG_POWER_CONTROL, 0x01);
		else
			clearBits(REG_POWER_CONTROL, 0x01);
	}

	/* UART -------------------------------------------------------------- */

	// TRxRU waits 2^time ms for the MCU's answer.
	public void setResponseTime(int time) {
		writeRegister((byte) REG_RESPONSE_TIME, (byte) time);
	}

	// Clears the overflow flags (UL_FF_OVF 0x01, DL_FF_OVF 0x04).
	public void clearFlagsRegister() {
		nfcCommunicate(SICCommands.CLEAR_FLAGS, new byte[] { 0x05 });
	}

	public void sendDataViaUART(byte[] data) {
		nfcCommunicate(SICCommands.TXRU, data);
	}

	// Drains the uplink: [flag, bytes from the MCU...], null when the tag did not answer.
	public byte[] receiveDataFromUART() {
		mUartReceive = nfcCommunicate(SICCommands.RXUR, (byte[]) null);
		return mUartReceive;
	}

	// The last UART read brought no byte from the MCU.
	public boolean isUplinkFIFOEmpty() {
		return mUartReceive == null || mUartReceive.length < 2;
	}

	// A FIFO overflowed (flag bits 0 and 2, cleared by clearFlagsRegister).
	public boolean isUARTFail() {
		return (getResponseFlags() & 0x05) != 0;
	}
}
