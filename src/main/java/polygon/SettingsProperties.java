/*
 * Plain JavaBean that holds the values persisted by Settings. XMLEncoder and XMLDecoder rebuild it
 * through its implicit no-argument constructor and its getter/setter pairs. Each field therefore
 * needs both accessors to survive a round trip. getDefault supplies the values used when the file
 * cannot be read.
 */
package polygon;

import java.security.SecureRandom;

/**
 * Вспомогательная таблица для записи / Загрузки настроек
 * Используется в XMLEncoder / XMLDecoder
 * @see Settings
 */
public class SettingsProperties
{
    private String comPortName;
    private int readTimeout;
    private int writeTimeout;
    private byte channelNumber;
    private int defaultTimeUntilOff;
    private int sKey;

    public static SettingsProperties getDefault()
    {
        // The default channel 0x0c equals Settings.getChannelMinNumber, and 8*60 evaluates to 480.
        SettingsProperties sp = new SettingsProperties();
        sp.comPortName = "COM1";
        sp.readTimeout = 1000;
        sp.writeTimeout = 1000;
        sp.channelNumber = 0x0c;
        sp.defaultTimeUntilOff = 8*60;
        // Each call draws a new random key, so defaults created at different times differ in this
        // field.
        sp.sKey = new SecureRandom().nextInt();
        return sp;
    }

    public String getComPortName()
    {
        return comPortName;
    }

    public int getReadTimeout()
    {
        return readTimeout;
    }

    public int getWriteTimeout()
    {
        return writeTimeout;
    }

    public byte getChannelNumber()
    {
        return channelNumber;
    }

    public int getDefaultTimeUntilOff()
    {
        return defaultTimeUntilOff;
    }

    public int getSKey()
    {
        return sKey;
    }

    public void setReadTimeout(int value)
    {
        readTimeout = value;
    }

    public void setWriteTimeout(int value)
    {
        writeTimeout = value;
    }

    public void setComPortName(String value)
    {
        comPortName = value;
    }

    public void setChannelNumber(byte value)
    {
        channelNumber = value;
    }

    public void setDefaultTimeUntilOff(int value)
    {
        defaultTimeUntilOff = value;
    }

    public void setSKey(int value)
    {
        sKey = value;
    }
}
