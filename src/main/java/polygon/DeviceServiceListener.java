/*
 * Callback interface notified when a Device is added, updated or removed.
 */
package polygon;

import bo.Device;

public interface DeviceServiceListener {
    void deviceServiceDidAddDevice(Device device);
    void deviceServiceDidUpdateDevice(Device device);
    void deviceServiceDidRemoveDevice(Device device);
}
