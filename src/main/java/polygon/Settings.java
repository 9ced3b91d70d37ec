/*
 * Keeps one process-wide settings object, created when the class is first used, whose private
 * constructor loads a SettingsProperties bean from settings.xml in the working directory with
 * XMLDecoder. If reading fails for any reason, defaults are used instead, written back to the file
 * if possible, and isOK reports false. The instance getters and setters pass through to the bean,
 * and changes reach disk only when save() is called. The static colour fields, the repeater count
 * and the fixed channel and device limits are never stored in the file.
 */
package polygon;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.SecureRandom;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * Объект работы с настройками
 */
public class Settings
{
    public static String workFieldBgColor = "#E1FEE0";

    public static String activeDeviceBgColor = "#99CF4C";

    public static String inactiveDeviceBgColor = "#A4C9CA";

    public static int hiRepeaterCount = 2;

    private static final String FILE_NAME = "settings.xml";

    /**
     * Created eagerly, so getInstance never returns null, and the file is read or created as soon
     * as Settings is first touched.
     */
    private static Settings _INSTANCE = new Settings();

    private SettingsProperties properties;
    /**
     * Set true only when read succeeds; it stays false after the fallback to defaults even if
     * writing them worked.
     */
    private boolean isOk = false;

    public static Settings getInstance()
    {
        return _INSTANCE;
    }

    public boolean isOK()
    {
        return isOk;
    }

    public void refreshSKey()
    {
        // Changes only the in-memory key; the new value is lost unless save() follows.
        properties.setSKey((new SecureRandom()).nextInt());
    }

    public boolean save()
    {
        try
        {
            this.write();
            return true;
        }
        catch(Exception ex)
        {
            // Any failure in write, such as the file not being writable, is swallowed and reported
            // only as false.
            return false;
        }
    }

    //VERSION
    public static String getVersion(String format)
    {
        int programVersion = 0;
        int majorVersion = 6;
        int minorVersion = 5;
        // The three numbers are passed in order program, major, minor, so "%d.%d.%d" yields
        // "0.6.5".
        return String.format(format, programVersion, majorVersion, minorVersion);
    }

    public static String getVersion()
    {
        return Settings.getVersion("(версія: %d.%d.%d)");
    }

    public static ImageView getImage(String name, int height)
    {
        try
        {
            // A missing resource gives a null stream, and JavaFX's Image constructor rejects it
            // with NullPointerException, which is turned into a null result below.
            InputStream stream = Settings.class.getResourceAsStream("/images/" + name + ".png");
            Image image = new Image(stream);
            ImageView imageView = new ImageView(image);
            imageView.setFitHeight(height);
            // Height is fixed and the width follows the image's aspect ratio.
            imageView.setPreserveRatio(true);
            return imageView;
        }
        catch(NullPointerException ex)
        {
            return null;
        }
    }

    public static ImageView getImage(String name)
    {
        return getImage(name, 20);
    }

    public String getComPortName()
    {
        return properties.getComPortName();
    }

    public int getComPortReadTimeout()
    {
        return properties.getReadTimeout();
    }

    public int getComPortWriteTimeout()
    {
        return properties.getWriteTimeout();
    }

    public byte getChannelNumber()
    {
        return properties.getChannelNumber();
    }

    public int getChannelMinNumber()
    {
        // These channel, time and device limits are constants in code, unaffected by the settings
        // file.
        return 0x0c;
    }

    public int getChannelMaxNumber()
    {
        return 0x17;
    }

    public int getChannelMinLine()
    {
        return 0x0;
    }

    public int getChannelMaxLine()
    {
        return 100;
    }

    public int getChannelMinTimeToShow()
    {
        return 0;
    }

    public int getChannelMaxTimeToShow()
    {
        return 3600;
    }

    public int getDeviceMaxAttemptsToRequestStatus()
    {
        return 10;
    }

    public int getDeviceMaxTimeout()
    {
        return 30;
    }

    public int getDefaultTimeUntilOff()
    {
        return this.properties.getDefaultTimeUntilOff();
    }

    public int getSKey()
    {
        return properties.getSKey();
    }

    public void setComPortName(String name)
    {
        properties.setComPortName(name);
    }

    public void setComPortReadTimeout(int value)
    {
        properties.setReadTimeout(value);
    }

    public void setComPortWriteTimeout(int value)
    {
        properties.setWriteTimeout(value);
    }

    public void setChannelNumber(byte value)
    {
        properties.setChannelNumber(value);
    }

    public void setDefaultTimeUntilOff(int value)
    {
        this.properties.setDefaultTimeUntilOff(value);
    }

    private Settings()
    {
        try
        {
            this.read();
            isOk = true;
        }
        catch(Exception ex)
        {
            // Any exception from read, including a missing file or a cast failure, lands here.
            properties = SettingsProperties.getDefault();
            try
            {
                this.write();
            }
            catch(Exception ex1)
            {
            }
            isOk = false;
        }
    }

    private void write() throws Exception
    {
        try(FileOutputStream fos = new FileOutputStream(FILE_NAME))
        {
            // The encoder is closed before the stream, so the XML is completed and flushed before
            // the file closes.
            try(XMLEncoder encoder = new XMLEncoder(fos))
            {
                encoder.writeObject(properties);
            }
        }
    }

    private void read() throws Exception
    {
        try(XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(
            new FileInputStream(FILE_NAME)
        )))
        {
                // Only the first object in the file is read; any other type throws
                // ClassCastException, which the constructor treats as a failed read.
                properties = (SettingsProperties)decoder.readObject();
        }
    }

}
