/*
 * Enumerates device property keys; blank lines group related keys.
 */
package bo;

public enum DevicePropertyType {
		DEVICE,
		SERIAL,
		MAC,
		LAST_REQUEST_TIME,
		STATE,
		IMITATION,

		ACC,
		TEMP,
		RF_PWR,

		WORK_TIME,
		TIME_UNTIL_OFF,

		SHOW_TIME,
		SHOW_COUNT,
		HITS_COUNT,

		LINE,
		CHANNEL,
		SPEED,
	}
