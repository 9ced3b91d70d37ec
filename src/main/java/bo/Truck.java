/*
 * Models a truck on top of Device and adds a TruckState. A truck is built from raw bytes, from a
 * JSON object or from another Device. updateConfig decodes its own fields from an 18-byte status
 * report and then hands the same array to Device. It is saved back to JSON with its type and, once
 * configured, its state, and its configuration goes out as a single setConfigForTruck frame.
 */
package bo;

import org.json.simple.JSONObject;

import polygon.LogService;

public class Truck extends Device {
    public TruckState state;

    public Truck(byte[] data) throws CustomExceptions.RecognizeException {
        super(data);
    }

    public Truck(JSONObject json) throws CustomExceptions.RecognizeException
    {
        super(json);
        // The type check ignores case, so "TRUCK" as written by saveToJSON passes. The state is
        // read as a JSON integer (a Long) and cut to a byte.
        String type = (String) json.getOrDefault("type", "none");
        if(!type.equalsIgnoreCase("truck"))
            throw new CustomExceptions.RecognizeException();

        state = TruckState.getState((byte)(long) json.getOrDefault("state", (long) 0));
    }


    /**
     * The boolean's value is never read. Choosing this overload is what skips the type check, so
     * subclasses with a different type name can use it.
     */
    public Truck(JSONObject json, boolean skipTypeCheck) throws CustomExceptions.RecognizeException
    {
        super(json);
        state = TruckState.getState((byte)(long) json.getOrDefault("state", (long) 0));
    }

    public Truck(Device device) {
        super(device);
    }

    @Override
    public String getImage() {
        return configuration.getImageForTruck(address, state, isAvailable());
    }

    @Override
    public byte[][] getConfigData() {
        return new byte[][]{LLRequestBuilder.setConfigForTruck(address, macH, macL, configuration)};
    }

    public String getStringType()
    {
        return "TRUCK ";
    }

    private void setParameters(TruckState state, int accVoltage, byte temperature, byte rfPower, int workTime, int timeUntilOff, int shownCount, int timeToShow, int hitsCount) {
        this.state = state;
        setParmeters(accVoltage, temperature, rfPower, workTime, timeUntilOff, shownCount, timeToShow, hitsCount);
    }

    @Override
    public void updateConfig(byte[] data, int rfSig) throws CustomExceptions.RecognizeException {
        // Layout: bytes 0–1 address, 2 report code 0x1C, 3 state, 4–5 battery voltage, 6
        // temperature, 7 RF power, then work time, time until off, shown count, time to show and
        // hits count as 16-bit values, each lowest byte first.
        if (data.length < 18)
            throw new CustomExceptions.RecognizeException();

        int adr = ((data[1] & 0xFF) << 8) | (data[0] & 0xFF);
        // A report from another address is rejected before any field changes.
        if (adr != address)
            throw new CustomExceptions.DestinationException();

        if (data[2] != 0x1C) {
            throw new CustomExceptions.DestinationException();
        }

        setParameters(TruckState.getState(data[3]), ((data[5] & 0xFF) << 8) | (data[4] & 0xFF), data[6], data[7],
                ((data[9] & 0xFF) << 8) | (data[8] & 0xFF),
                ((data[11] & 0xFF) << 8) | (data[10] & 0xFF),
                ((data[13] & 0xFF) << 8) | (data[12] & 0xFF),
                ((data[15] & 0xFF) << 8) | (data[14] & 0xFF),
                ((data[17] & 0xFF) << 8) | (data[16] & 0xFF));
        // Device receives the whole array after the truck fields are stored.
        super.updateConfig(data, rfSig);
    }

    @Override
    public void confirmSetConfiguration() {
        super.confirmSetConfiguration();
        LogService.writeDeviceUpdate("TRUCK confirm adr: " + String.format("%03d", address) + ", line: " + (configuration.line + 1) + ", channel: " + getStringFormattedProperty(DevicePropertyType.CHANNEL));
    }

    @Override
    public JSONObject saveToJSON()
    {
        JSONObject obj = super.saveToJSON();
        obj.put("type", "TRUCK");
        // State is written only for a configured truck. A JSON load without it falls back to state
        // value 0.
        if(isConfigured())
            obj.put("state", state.getValue());
        return obj;
    }

    @Override
    protected void clear() {
        super.clear();
        // Clearing resets the state to STOP, on top of what Device clears.
        state = TruckState.STOP;
    }

    @Override
    public String updateString() {
        return getStringType() + " " + super.updateString() + ", STATE: " + state.getLocalisedString();
    }

    @Override
    public String getStringFormattedProperty(DevicePropertyType type) {
        switch (type) {
            case DEVICE:
                return "Пл.(Д) " + String.format("%3d", address);
            case STATE:
                return state.getLocalisedStringForTable();
        }
        // Only DEVICE and STATE are formatted here; every other type goes to Device.
        return super.getStringFormattedProperty(type);
    }

}
