/*
 * Models a truck that also has a speed, extending Truck. Its configuration goes out as two frames,
 * setConfigForTruck and then setSpeedTruck. updateConfig accepts either a short speed report (code
 * 0xAA) or the same full status report Truck decodes (code 0x1C). It does not call the Device
 * update, but it refreshes the related popup and the response signal strength itself. The
 * configured speed is saved to JSON and shown in text output, while the speed read from the device
 * is kept separately in readSpeed.
 */
package bo;

import org.json.simple.JSONObject;

public class Truck2 extends Truck {
    public byte readSpeed;

    public Truck2(byte[] data) throws CustomExceptions.RecognizeException {
        super(data);
    }

    public Truck2(JSONObject json) throws CustomExceptions.RecognizeException
    {
        // The overload that skips Truck's "truck" check is used here, so the type must match
        // "truck2" instead.
        super(json, true);
        String type = (String) json.getOrDefault("type", "none");
        if(!type.equalsIgnoreCase("truck2"))
            throw new CustomExceptions.RecognizeException();

        state = TruckState.getState((byte)(long) json.getOrDefault("state", (long) 0));
        // Speed defaults to 0 when the JSON has none. Only the low byte of the number is kept.
        configuration.speed = (byte)(long)json.getOrDefault("speed",(long)0);
    }

    public Truck2(Device device) {
        super(device);
    }

    @Override
    public byte[][] getConfigData() {
        return new byte[][]{LLRequestBuilder.setConfigForTruck(address, macH, macL, configuration),
                LLRequestBuilder.setSpeedTruck((byte) address, configuration)};
    }

    @Override
    public String getStringType() {
        return "TRUCK2";
    }

    @Override
    public JSONObject saveToJSON()
    {
        JSONObject obj = super.saveToJSON();
        obj.put("type", "TRUCK2");
        if(isConfigured()) {
            obj.put("state", state.getValue());
            obj.put("speed", configuration.speed);
        }
        return obj;
    }

    private void setParameters(TruckState state, byte speed, int accVoltage, byte temperature, byte rfPower, int workTime, int timeUntilOff, int shownCount, int timeToShow, int hitsCount) {
        this.state = state;
        this.readSpeed = speed;
        setParmeters(accVoltage, temperature, rfPower, workTime, timeUntilOff, shownCount, timeToShow, hitsCount);
    }

    @Override
    public void updateConfig(byte[] data, int rfSig) throws CustomExceptions.RecognizeException {
        // Only three bytes are needed for the address and report code. Each branch below checks
        // its own minimum length.
        if (data.length < 3)
            throw new CustomExceptions.RecognizeException();

        int adr = ((data[1] & 0xFF) << 8) | (data[0] & 0xFF);
        if (adr != address)
            throw new CustomExceptions.DestinationException();

        // speed report: only the speed changes, the rest keeps the current values
        if (data[2] == (byte)0xAA && data.length > 7) {
            // Example: frame 05 00 AA 0A ... for address 5 sets readSpeed to 10. The voltage is
            // passed back multiplied by 100 to match the scale setParmeters receives.
            setParameters(state,
                        data[3],
                (int)(accVoltage*100f),
                (byte)temperature,
                (byte)rfPowerOfRequest,
                    workTime,
                    readTimeUntilOff,
                    shownCount,
                    readShowTime,
                    hitsCount);
        } else {
            // Needs at least 19 bytes, which is stricter than Truck's minimum of 18. Any other
            // code or a shorter frame is rejected.
            if (data.length > 18 && data[2] == 0x1C) {
                // A status report does not carry a reported speed, so readSpeed is set to the
                // configured speed.
                setParameters(TruckState.getState(data[3]), configuration.speed, ((data[5] & 0xFF) << 8) | (data[4] & 0xFF), data[6], data[7],
                        ((data[9] & 0xFF) << 8) | (data[8] & 0xFF),
                        ((data[11] & 0xFF) << 8) | (data[10] & 0xFF),
                        ((data[13] & 0xFF) << 8) | (data[12] & 0xFF),
                        ((data[15] & 0xFF) << 8) | (data[14] & 0xFF),
                        ((data[17] & 0xFF) << 8) | (data[16] & 0xFF));
            } else {
                throw new CustomExceptions.DestinationException();
            }
        }
        // These two steps are done here because this override never calls the Device updateConfig.
        if (relatedPopup!=null && relatedPopup.isShowing())
            relatedPopup.updateDevice(this);
        rfPowerOfResponce = rfSig;
    }


    @Override
    public String updateString() {
        // Shows the configured speed, not the last speed the device reported.
        return super.updateString() + ", SPEED: " + configuration.speed;
    }

    @Override
    public String getStringFormattedProperty(DevicePropertyType type) {
        switch (type) {
            case DEVICE:
                return "Пл.(ДН) " + String.format("%3d", address);
            case SPEED:
                return "" + configuration.speed;
        }
        // STATE and every other type go to Truck, and from there to Device.
        return super.getStringFormattedProperty(type);
    }

}
