/*
 * Tracks one networked device identified by a two-part MAC: its assigned address and
 * DeviceConfiguration, its latest telemetry, and when it last answered. A device is built from a
 * received frame, from saved JSON, or by copying another. setParmeters refreshes the telemetry and
 * the last-seen time, saveToJSON writes the keys the JSON constructor reads back, and the
 * formatting methods turn the state into display text.
 */
package bo;

import bo.CustomExceptions.RecognizeException;
import components.DeviceInfoPopupControl;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.simple.JSONObject;

import polygon.Settings;

public class Device {
	//ID
	public final int macH;
	public final int macL;

	/**
	 * Zero means unassigned; isConfigured and saveToJSON treat a zero address as an unconfigured
	 * device.
	 */
	public int address;
	public DeviceConfiguration configuration;

	public float accVoltage;
	public int temperature;

	public int rfPowerOfRequest;
	public int rfPowerOfResponce;

	public int workTime;
	public int readTimeUntilOff;

	/**
	 * Epoch seconds of the last sign of life; isAvailable requires its age to be strictly below
	 * the timeout from Settings.
	 */
	private double updatedTime;
	private double lastConfigUpdatedTime;

	public int shownCount;
	public int readShowTime;
	public int hitsCount;

	public DeviceInfoPopupControl relatedPopup;
	private boolean applyConfiguration = false;

	/**
	 * Needs at least 11 bytes and one of four type bytes at index 2, else throws
	 * RecognizeException. Each MAC half is little-endian: bytes 3..6 of 01 02 03 04 give macH
	 * 0x04030201, and bytes 7..10 give macL the same way.
	 */
	public Device(byte[] data) throws RecognizeException {
		if (data.length<11)
			throw new RecognizeException();
		if (data[2] == 0x1F || data[2] == 0x1E || data[2] == 0x20 || data[2] == (byte) 0xa0) {
			//protocol type
			macH = ((data[6] & 0xFF) << 24) | ((data[5] & 0xFF) << 16) | ((data[4] & 0xFF) << 8) | (data[3] & 0xFF);
			macL = ((data[10] & 0xFF) << 24) | ((data[9] & 0xFF) << 16) | ((data[8] & 0xFF) << 8) | (data[7] & 0xFF);
		}
		else {
			throw new RecognizeException();
		}
		configuration = new DeviceConfiguration();
		clear();
	}

	public Device(JSONObject obj, boolean configured) throws RecognizeException {
		this(obj);
	}

	/**
	 * json-simple yields integers as Long, hence the long defaults and casts. A missing MAC half
	 * throws, and the configuration is restored only when address, line and channel are all
	 * present, with position defaulting to 0. The update time is set 1,000,000 seconds back, so
	 * isAvailable stays false until the device answers unless the timeout exceeds that.
	 */
	public Device(JSONObject obj) throws RecognizeException {
		clear();
		long _macH = (long)obj.getOrDefault("macH", (long)-1);
		long _macL = (long)obj.getOrDefault("macL", (long)-1);
		long _address = (long)obj.getOrDefault("address", (long)-1);
		long _line = (long)obj.getOrDefault("line", (long)-1);
		long _position = (long)obj.getOrDefault("position", (long)0);
		long _channel = (long)obj.getOrDefault("channel", (long)-1);

		if (_macH == -1 || _macL == -1)
			throw new RecognizeException();
		macH = (int) _macH;
		macL = (int) _macL;
		if (_address != -1 && _line != -1 && _channel != -1) {
			address = (int) _address;
			configuration = new DeviceConfiguration((byte) _channel, (byte) _line, (byte) _position);
			configuration.timeUntilOff = (int)(long)obj.getOrDefault("timeUntilOff", (long)configuration.timeUntilOff);
			configuration.showTime = (int)(long)obj.getOrDefault("settedShowTime", (long)configuration.showTime);
			lastConfigUpdatedTime = (double)obj.getOrDefault("lastConfigUpdatedTime", 0.0);
		}
		// loaded devices start out as long outdated
		updatedTime = (System.currentTimeMillis() / 1000.0) - 1000000;
	}

	/**
	 * Copies the MAC and, if set, the address; configuration and telemetry keep the clear()
	 * defaults, and resetting the update time makes the copy available at once.
	 */
	public Device(Device device) {
		macH = device.macH;
		macL = device.macL;
		clear();
		if (device.isConfigured())
			this.address = device.address;
		resetUpdateTime();
	}


	public void updateConfig(byte[] data, int rfSig) throws RecognizeException {
		if (relatedPopup!=null && relatedPopup.isShowing())
			relatedPopup.updateDevice(this);
		rfPowerOfResponce = rfSig;
	}

	public void updateConfiguration(int address, byte channel, byte line, byte position) {
		// Keeps the low 16 bits: 0x10005 becomes 5, and 0x10000 becomes 0, which leaves the device
		// unconfigured.
		this.address = address & 0xffff;
		configuration.channel = channel;
		configuration.line = line;
		configuration.position = position;
	}

	public boolean checkPosition(int line, int position) {
		// Unset fields hold -1, so asking for line -1 matches a device that has no line yet.
		return line == configuration.line
				&& position == configuration.position;
	}

	public boolean isAppliedConfiguration() {
		return applyConfiguration;
	}

	public void confirmSetConfiguration() {
		applyConfiguration = true;
	}

	/**
	 * accV arrives in hundredths of a volt (1250 gives 12.5) and rfPower as an unsigned byte (0xB0
	 * gives 176). Stamping both times here means a successful read marks the device available.
	 */
	protected void setParmeters(int accV, byte temperature,
								byte rfPower,
								int workTime, int timeUntilOff,
								int shownCount, int timeToShow,
								int hitsCount) {
		this.accVoltage = (float) (accV/100.0);
		this.temperature = temperature;
		this.rfPowerOfRequest = rfPower & 0xff;
		this.workTime = workTime;
		this.readTimeUntilOff = timeUntilOff;
		this.shownCount = shownCount;
		this.readShowTime = timeToShow;
		this.hitsCount = hitsCount;
		lastConfigUpdatedTime = System.currentTimeMillis()/1000.0;
		resetUpdateTime();
	}

	/**
	 * Leaves the MAC, the timestamps, the popup and the applied flag untouched.
	 */
	protected void clear() {
		address = 0;
		configuration = new DeviceConfiguration();

		accVoltage = 0;
		temperature = 0;

		rfPowerOfRequest = 0;
		rfPowerOfResponce = 0;

		workTime = 0;
		hitsCount = 0;
		shownCount = 0;
		readShowTime = 0;
		readTimeUntilOff = 0;
	}

	public void reset() {
		applyConfiguration = false;
	}

	public final void resetUpdateTime() {
		updatedTime = System.currentTimeMillis()/1000.0;
	}

	public boolean isConfigured() {	return address != 0; }

	public String getImage() { return ""; }

	public byte[][] getConfigData() { return new byte[0][0]; }

	public boolean isAvailable() {
		return lastUpdateWas() < Settings.getInstance().getDeviceMaxTimeout();
	}
	public double lastUpdateWas() {
		return (System.currentTimeMillis() / 1000.0) - updatedTime;
	}


	/**
	 * Config keys are written only for a configured device. A device saved with its channel or
	 * line still at -1 reloads unconfigured, because the constructor reads -1 as missing.
	 */
	public JSONObject saveToJSON() {
		JSONObject obj = new JSONObject();
		obj.put("macH", macH);
		obj.put("macL", macL);
		if (isConfigured()) {
			obj.put("address", address);
			obj.put("channel", configuration.channel);
			obj.put("line", configuration.line);
			obj.put("position", configuration.position);
			obj.put("timeUntilOff", configuration.timeUntilOff);
			obj.put("settedShowTime", configuration.showTime);
			obj.put("lastConfigUpdatedTime", lastConfigUpdatedTime);
		}
		return obj;
	}

	public String updateString() {
		return (applyConfiguration ? "+" : "-") + "ADR: " + String.format("%03d", address) +
				", MAC: " + getStringFormattedProperty(DevicePropertyType.MAC) +
				", CH: " + String.format("%02x", configuration.channel) +
				", LINE: " + String.format("%2d", configuration.line+1) +
				", ACC: " + String.format("%2.1f", accVoltage) + "V" +
				", RF: " + getStringFormattedProperty(DevicePropertyType.RF_PWR) + "dBm" +
				", TMP: " + String.format("%2d", temperature) + "\u0421" +
				", WORK_TIME: " + String.format("%4d", workTime) + "min" +
				", TIME_UNTIL_OFF: " + String.format("%4d", readTimeUntilOff) + "min";
	}

	public String getStringFormattedProperty(DevicePropertyType type) {
		switch (type) {
			case SERIAL:
				return String.format("%08X", macL);
			case MAC:
				return String.format("%08X", macH) + "-" + String.format("%08X", macL);
			case ACC:
				return String.format("%2.1f", accVoltage);
			case CHANNEL:
				return String.format("%02x", configuration.channel);
			case LINE:
				return String.format("%02x", configuration.line);
			case RF_PWR:
				// Stored magnitudes are shown negated, request first: 176 and 90 give "-176 /
				// -90".
				return String.format("%d / %d", -rfPowerOfRequest, -rfPowerOfResponce);
			case WORK_TIME:
				return String.format("%4d", workTime);
			case TIME_UNTIL_OFF:
				return String.format("%4d", readTimeUntilOff);
			case TEMP:
				return String.format("%2d", temperature);
			case LAST_REQUEST_TIME:
			// Empty once the last read is over 12 hours (43200 s) old, including a time still at
			// 0; otherwise gives the time of day in the default time zone.
			if ((System.currentTimeMillis()/1000.0) - lastConfigUpdatedTime > (12.0*60.0*60.0))
				return "";
			else {
				Date date = new Date((long)(lastConfigUpdatedTime*1000));
				DateFormat format = new SimpleDateFormat("HH:mm:ss");
				return format.format(date);
			}
			default:
				return "";
		}
	}
}
