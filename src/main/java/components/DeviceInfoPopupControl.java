/*
 * Shows a device's details as an HTML table rendered in a WebView inside a popup. The constructor
 * sizes the WebView by device kind, installs a skin whose node is that WebView, then calls
 * updateDevice. updateDevice fills the placeholders of the getTemplate markup and loads the
 * result. The popup and device point at each other through the device's relatedPopup field:
 * updateDevice sets that link, and hide and the skin's dispose clear it.
 */
package components;

import bo.Device;
import bo.DevicePropertyType;
import bo.Target;
import bo.Truck;
import bo.Truck2;

import javafx.scene.Node;
import javafx.scene.control.PopupControl;
import javafx.scene.control.Skin;
import javafx.scene.control.Skinnable;
import javafx.scene.layout.HBox;
import javafx.scene.web.WebView;

public class DeviceInfoPopupControl extends PopupControl {

    /**
     * The device currently shown; each updateDevice call replaces it, and hide reads it to clear
     * that device's back-link.
     */
    private Device device;
    /**
     * The only node the skin exposes; its preferred width also becomes the viewport width written
     * into the HTML.
     */
    private WebView webView = new WebView();

    public DeviceInfoPopupControl(Device device) {

        final HBox pnl = new HBox();
        pnl.getChildren().add(webView);

        // Height is 260 for anything that is not a Truck; a Truck2 gets 120 and any other Truck
        // 100, all at width 250.
        double h = 260;
        if (device != null && device instanceof Truck){
            h =(device instanceof Truck2)? 120 : 100;
        }
        webView.setPrefSize(250, h);

        pnl.setStyle("-fx-background-color:" + "yellow");


        setSkin(new Skin() {
            @Override
            public Skinnable getSkinnable() {
                return null;
            }

            @Override
            public Node getNode() {
                return webView;
            }

            // Clears the link on the device passed to the constructor, which this skin captures,
            // not on a later device set through updateDevice.
            @Override
            public void dispose() {
                if (device != null){
                    device.relatedPopup = null;
                }
            }
        });

        // The device must be non-null here, since updateDevice writes its relatedPopup field.
        updateDevice(device);
    }

    /**
     * Rebuilds the whole page for the given device and links the device back to this popup;
     * calling it again with another device leaves the earlier device's link untouched.
     */
    public final void updateDevice(Device device){
        this.device = device;
        device.relatedPopup = this;
        String content = getTemplate();
        // With the constructor's width of 250 this inserts "250px"; the int cast drops any
        // fraction.
        content = content.replace("##device-width", "" + (int) getPWidth() + "px");
        String deviceInfoRows = "";
        if (device instanceof Truck) {
            Truck truck = (Truck) device;
            content = content.replace("##device-header", "Платформа " + truck.address + " (SN:" + device.getStringFormattedProperty(DevicePropertyType.SERIAL) + ")");
            deviceInfoRows += "<tr><td style=\"width:20%\">Канал</td><td>" + device.configuration.channel + "</td></tr>";
            // The stored line counts from zero but is shown from one, so a stored 0 appears as 1.
            deviceInfoRows += "<tr><td style=\"width:20%\">Рубіж</td><td>" + (truck.configuration.line + 1) + "</td></tr>";
            deviceInfoRows += "<tr><td style=\"width:20%\">Батарея</td><td>" + truck.getStringFormattedProperty(DevicePropertyType.ACC) + "</td></tr>";
            deviceInfoRows += "<tr><td style=\"width:20%\">Стан</td><td>" + truck.state.getLocalisedString() + "</td></tr>";

            // The speed row is added only for a device that is both a Truck and a Truck2, so it
            // always follows the truck state row.
            if (device instanceof Truck2) {
                Truck2 truck2 = (Truck2) device;
                deviceInfoRows += "<tr><td style=\"width:20%\">Швидкість</td><td>" + truck2.readSpeed + "</td></tr>";
            }
        } else if (device instanceof Target) {
            Target target = (Target) device;
            content = content.replace("##device-header", "Мішенева установка " + device.address + " (SN:" + device.getStringFormattedProperty(DevicePropertyType.SERIAL) + ")");
            // Target rows give the label column 50% of the width, against 20% for trucks.
            deviceInfoRows += "<tr><td style=\"width:50%\">Канал</td><td>" + device.configuration.channel + "</td></tr>";
            deviceInfoRows += "<tr><td style=\"width:50%\">Рубіж</td><td>" + (device.configuration.line + 1) + "</td></tr>";
            deviceInfoRows += "<tr><td style=\"width:50%\">Батарея</td><td>" + target.getStringFormattedProperty(DevicePropertyType.ACC) + "</td></tr>";
            deviceInfoRows += "<tr><td style=\"width:50%\">Тип</td><td>" + (target.configuration.isHard? "Важка": "Легка") + "</td></tr>";
            deviceInfoRows += "<tr><td style=\"width:50%\">Імітація</td><td>" + target.configuration.fireMode.getLocalisedString() + "</td></tr>";
            deviceInfoRows += "<tr><td style=\"width:50%\">Внутрішній датчик</td><td>" + (target.configuration.isInternalSensorEnabled ? "Ввімкнений" : "Вимкнений") + "</td></tr>";
            deviceInfoRows += "<tr><td style=\"width:50%\">Режим показу мішені</td><td>" + (target.configuration.isShowUntilHit ? "До першого враження" : "Підрахунок вражень") + "</td></tr>";
            deviceInfoRows += "<tr><td style=\"width:50%\">Керування від візка</td><td>" + (target.configuration.isTruckControlEnabled ? "Так" : "Ні") + "</td></tr>";

            deviceInfoRows += "<tr><td style=\"width:50%\">Стан</td><td>" + target.state.getLocalisedString() + "</td></tr>";
            deviceInfoRows += "<tr><td style=\"width:50%\">Влучень</td><td>" + target.hitsCount + "</td></tr>";
            deviceInfoRows += "<tr><td style=\"width:50%\">Кількість показів</td><td>" + target.shownCount + "</td></tr>";
            deviceInfoRows += "<tr><td style=\"width:50%\">Час показу, с</td><td>" + target.readShowTime + "</td></tr>";
        }

        // For a device that is neither a Truck nor a Target, no rows are added and the header
        // placeholder stays in the page as literal text.
        content = content.replace("##device-info-rows", deviceInfoRows);
        webView.getEngine().loadContent(content);
    }

    public double getPWidth(){
        return webView.getPrefWidth();
    }

    public double getPHeight(){
        return webView.getPrefHeight();
    }

    @Override
    public void hide() {
        // Unlike dispose, this clears the link on the device currently shown.
        super.hide();
        if (device != null){
            device.relatedPopup = null;
        }
    }


    /**
     * Plain markup holding three placeholders that updateDevice swaps in with String.replace,
     * which replaces every literal occurrence.
     */
    private String getTemplate(){
        String html = "";
        html += "<html>";
        html += "<head>";
        html += "    <meta charset=\"UTF-8\">";
        html += "    <meta name=\"viewport\" content=\"width=##device-width, initial-scale=1.0\">";
        html += "    <style>";
        html += "        table { border-collapse: collapse;  }";
        html += "        td, th { text-align: left; font-size: 12px; padding: 1px; }";
        html += "        th { border-style: none none solid none; border-color: red; margin: 2pt; }";
        html += "    </style>";
        html += "</head>";
        html += "<body>";
        html += "    <table style=\"width:100%\">";
        html += "        <tr>";
        html += "            <th colspan=\"2\">##device-header</th>";
        html += "        </tr>";
        html += "        ##device-info-rows";
        html += "    </table>";
        html += "</body>";
        html += "</html>";
        return html;
    }
}
