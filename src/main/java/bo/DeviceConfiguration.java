/*
 * Holds the settings of one device (radio channel, line, position, timings, fire mode and flags)
 * and maps a device's address, state and availability to an image name. The image methods read the
 * current channel from Settings, so their result depends on that global setting as well as on
 * these fields.
 */
package bo;

import polygon.Settings;

public class DeviceConfiguration {
	public byte channel;
	public byte line;
	public byte position;
	public int timeUntilOff;
	public byte speed;

	public int showTime;
	public FireMode fireMode;
	public boolean isInternalSensorEnabled;
	public boolean isTruckControlEnabled;
	public boolean isShowUntilHit;
	public boolean isHard;

	/**
	 * -1 marks channel, line and position as unset; timeUntilOff is finally taken from Settings,
	 * replacing the 3600 assigned first.
	 */
	public DeviceConfiguration() {
		channel = -1;
		line = -1;
		position = -1;
		timeUntilOff = 60*60;
		speed = 0;
		showTime = 60*60;
		fireMode = FireMode.OFF;
		isInternalSensorEnabled = false;
		isTruckControlEnabled = false;
		isShowUntilHit = false;
		isHard = true;
		timeUntilOff = Settings.getInstance().getDefaultTimeUntilOff();
	}

	public DeviceConfiguration(byte channel, byte line, byte position) {
		this();
		this.channel = channel;
		this.line = line;
		this.position = position;
	}

	public boolean isValidConfiguration() {
		return channel != -1
				&& line != -1
				&& position != -1;
	}

	/**
	 * Checks run in order: a wrong channel (only for an addressed device with a set channel) gives
	 * 13, then unavailable gives 7, then no address gives 1; only after that does the state pick
	 * the suffix. A hard target at address 5 on channel 2 while Settings uses 3 yields "6_13".
	 * States not listed leave just the prefix.
	 */
	public String getImageForTarget(int address, TargetState state, boolean isAvailable) {
		String imageName = (isHard) ? "6_" : "7_";

		if (address != 0) {
			if (Settings.getInstance().getChannelNumber() != channel && channel != -1)
				return imageName + "13";
		}
		if (address != 0 && !isAvailable) {
			return imageName + "7";
		}
		if (address == 0) {
			return imageName + "1";
		}

		switch (state) {
			case HITTED:
				imageName += "8";
				break;
			case SHOWING:
				imageName += "11";
				break;
			case SHOWN:
				switch (fireMode) {
					case MACHINE_GUN:
						imageName += "2";
						break;
					case LIGHT_LAMP:
					case UV_LAMP:
					case TEST:
						imageName += "3";
						break;
					case CANNON:
						imageName += "4";
						break;
					case OFF:
						imageName += "1";
						break;
				}
				break;
			case SHOWN_1:
			case SHOWN_2:
			case SHOWN_5:
				imageName += "3";
				break;
			case SHOWN_3:
				imageName += "2";
				break;
			case SHOWN_4:
				imageName += "4";
				break;
			case HIDING:
				imageName += "12";
				break;
			case SHOWING_TIMEOUT:
				imageName += "5";
				break;
			case HIDDING_TIMEOUT:
				imageName += "6";
				break;
			case DISABLED:
				imageName += "7";
				break;
			case LOW_BATARY:
				imageName += "10";
				break;
			case HIDDEN:
				imageName += "9";
				break;
		}
		return imageName;
	}

	public String getImageForTruck(int address, TruckState state, boolean isAvailable) {
		String imageName = "0_";

		// Unlike targets, the channel check here applies even at address 0, so an unaddressed
		// truck on another channel shows 13 rather than 1.
		if (Settings.getInstance().getChannelNumber() != channel && channel != -1)
			return imageName + "13";

		if (address != 0 && !isAvailable) {
			return imageName + "7";
		}
		if (address == 0)
			return imageName + "1";

		switch (state) {
			case MOVING_RIGHT_TIMEOUT:
				imageName += "6";
				break;
			case MOVING_LEFT_TIMEOUT:
				imageName += "5";
				break;
			case MANUAL_STOP:
				imageName += "2";
				break;
			case LEFT_POSITION:
				imageName += "8";
				break;
			case RIGHT_POSITION:
				imageName += "9";
				break;
			case MOVING_LEFT_DOWN:
				imageName += "11";
				break;
			case MOVING_LEFT_UP:
				imageName += "11";
				break;
			case MOVING_RIGHT_DOWN:
				imageName += "12";
				break;
			case MOVING_RIGHT_UP:
				imageName += "12";
				break;
			case STOP:
				imageName += "1";
				break;
		}
		return imageName;
	}
}
