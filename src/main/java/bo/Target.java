/*
 * Represents a target device on top of Device, adding a target state and target settings kept in
 * the shared configuration object. Instances are built from a raw frame, from JSON written by
 * saveToJSON, or from another Device. Incoming status frames pass through updateConfig, which
 * validates and unpacks them before Device handles the rest. getConfigData builds the outgoing
 * settings request, and confirmSetConfiguration logs its acknowledgement.
 */
package bo;

import org.json.simple.JSONObject;

import polygon.LogService;
import polygon.Settings;

public class Target extends Device {
    public TargetState state;

    /**
     * A target built from a frame starts as DISABLED with fire mode OFF until a status frame or a
     * configuration sets them.
     */
    public Target(byte[] data) throws CustomExceptions.RecognizeException {
        super(data);
        state = TargetState.DISABLED;
        configuration.fireMode = FireMode.OFF;
    }

    /**
     * json-simple holds JSON integers as Long, so numeric fields are unboxed to long before
     * narrowing, and the defaults are given as Long to match. Missing keys take the defaults given
     * here, and a type other than target (case ignored) rejects the object.
     */
    public Target(JSONObject json) throws CustomExceptions.RecognizeException
    {
        super(json);
        String type = (String) json.getOrDefault("type", "none");
        if(!type.equalsIgnoreCase("target"))
            throw new CustomExceptions.RecognizeException();

        state = TargetState.getState((byte)(long) json.getOrDefault("state", (long) 0));
        configuration.isHard = (Boolean) json.getOrDefault("isHard", true);
        configuration.fireMode = FireMode.getMode((byte)(long) json.getOrDefault("fireMode", (long) 0));
        configuration.isInternalSensorEnabled = (Boolean) json.getOrDefault("isInternalSensorEnabled", true);
        configuration.isTruckControlEnabled = (Boolean) json.getOrDefault("isTruckControlEnabled", true);
        configuration.isShowUntilHit = (Boolean) json.getOrDefault("isShowUntilHit", true);
        configuration.timeUntilOff = (int)(long) json.getOrDefault("timeUntilOff", (long)Settings.getInstance().getDefaultTimeUntilOff());
        configuration.showTime =  (int)(long) json.getOrDefault("settedShowTime", (long)3600);
    }

    public Target(Device device) {
        super(device);
    }

    @Override
    public String getImage() {
        return configuration.getImageForTarget(address, state, isAvailable());
    }

    @Override
    public JSONObject saveToJSON()
    {
        // Type is written as TARGET, which the JSON constructor accepts because it ignores case.
        // The settings block is written only once the device is configured; otherwise loading
        // falls back to the defaults.
        JSONObject obj = super.saveToJSON();
        obj.put("type", "TARGET");
        obj.put("state", state.getValue());
        if(isConfigured())
        {
            obj.put("fireMode", configuration.fireMode.getValue(true));
            obj.put("isInternalSensorEnabled", configuration.isInternalSensorEnabled);
            obj.put("isTruckControlEnabled", configuration.isTruckControlEnabled);
            obj.put("isShowUntilHit", configuration.isShowUntilHit);
            obj.put("isHard", configuration.isHard);

        }
        return obj;
    }

    private void setParameters(TargetState state, int accVoltage, byte temperature, byte rfPower, int workTime, int timeUntilOff, int shownCount, int timeToShow, int hitsCount) {
        this.state = state;
        setParmeters(accVoltage, temperature, rfPower, workTime,  timeUntilOff, shownCount, timeToShow, hitsCount);
    }

    @Override
    public void updateConfig(byte[] data, int rfSig) throws CustomExceptions.RecognizeException {
        // Frame layout: bytes 0-1 are the little-endian address, byte 2 the frame kind, byte 3 the
        // state, and the rest are little-endian 16-bit pairs except single bytes 6 and 7. For
        // example, bytes 0x05, 0x01 give address 261.
        if (data.length < 18)
            throw new CustomExceptions.RecognizeException();

        int adr = ((data[1] & 0xFF) << 8) | (data[0] & 0xFF);
        if (adr != address)
            throw new CustomExceptions.DestinationException();

        if (data[2] != 0x1A && data[2] != 0x1B) {
            throw new CustomExceptions.DestinationException();
        }

        // Bytes 14-15 fill the shownCount position and bytes 12-13 the timeToShow position of
        // setParameters.
        setParameters(TargetState.getState(data[3]), ((data[5] & 0xFF) << 8) | (data[4] & 0xFF), data[6], data[7],
                ((data[9] & 0xFF) << 8) | (data[8] & 0xFF),
                ((data[11] & 0xFF) << 8) | (data[10] & 0xFF),
                ((data[15] & 0xFF) << 8) | (data[14] & 0xFF),
                ((data[13] & 0xFF) << 8) | (data[12] & 0xFF),
                ((data[17] & 0xFF) << 8) | (data[16] & 0xFF));
        // Frames rejected by the checks above throw before anything is stored, leaving the target
        // unchanged.
        super.updateConfig(data, rfSig);
    }

    @Override
    public void confirmSetConfiguration() {
        super.confirmSetConfiguration();
        // The stored line index is logged one-based.
        LogService.writeDeviceUpdate("TARGET confirm adr: " + String.format("%03d", address) + ", line: " + (configuration.line + 1) + ", channel: " + getStringFormattedProperty(DevicePropertyType.CHANNEL));
    }

    @Override
    public byte[][] getConfigData() {
        // A target needs a single request, with the fire mode encoded by getValue(true), the same
        // form saveToJSON stores.
        return new byte[][]{LLRequestBuilder.setConfigForTarget(address, macH, macL, configuration, configuration.fireMode.getValue(true), 0)};
    }

    @Override
    protected void clear() {
        super.clear();
        // The state is reset after Device clears its fields, so a cleared target matches a freshly
        // built one.
        state = TargetState.DISABLED;
    }

    @Override
    public String updateString() {
        // STATE here prints the fire mode, not the target state, and SHOW_TIME prints
        // configuration.showTime.
        return "TARGET " + super.updateString() + ", STATE: " + configuration.fireMode.getLocalisedString() +
                ", WEIGHT: " + (configuration.isHard ? "HI" : "LO") +
                ", INT_SENSOR: " + (configuration.isInternalSensorEnabled ? "1" : "0") +
                ", TRUCK_CONTROL: " + (configuration.isTruckControlEnabled ? "1" : "0") +
                ", UNTIL_HIT: " + (configuration.isShowUntilHit ? "1" : "0") +
                ", SHOW_COUNT: " + String.format("%3d", shownCount) +
                ", SHOW_TIME: " + String.format("%4d", configuration.showTime) +
                "s, HITS: " + String.format("%4d", hitsCount);
    }

    @Override
    public String getStringFormattedProperty(DevicePropertyType type) {
        switch (type) {
            case DEVICE:
                // Shows В when isHard is set, otherwise Л, then the address padded to three
                // places; address 7 gives "  7".
                return "МУ(" + (configuration.isHard ? "В" : "Л") + ") " + String.format("%3d", address);
            case SHOW_COUNT:
                return String.format("%d", shownCount);
            case HITS_COUNT:
                return String.format("%d", hitsCount);
            case SHOW_TIME:
                // This column uses readShowTime, whereas updateString prints
                // configuration.showTime.
                return String.format("%d", readShowTime);
            case STATE:
                return state.getLocalisedString();
            case IMITATION:
                return configuration.fireMode.getLocalisedString();
        }
        // Property types not handled above fall through to Device.
        return super.getStringFormattedProperty(type);
    }


}
