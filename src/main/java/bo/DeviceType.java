/*
 * Maps a device object to a type constant by its runtime class; null or unmatched objects give
 * GENERIC.
 */
package bo;

public enum DeviceType {
		TARGET,//6_
		TRUCK,//0_
		TRUCK2,
		GENERIC,
		;

		public static DeviceType getType(Device device) {
			if (device == null)
				return GENERIC;
			if (device instanceof Target)
				return TARGET;
			if (device instanceof Truck2)
				return TRUCK2;
			if (device instanceof Truck)
				return TRUCK;
			return GENERIC;
		}
	}
