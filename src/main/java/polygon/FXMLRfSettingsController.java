/*
 * Backs the serial settings dialog. initialize copies the stored port name, read and write
 * timeouts and channel into the text fields. The save handler writes them back, persists them and
 * reports the outcome, and on success it reconnects the serial service to the newly stored port.
 */
package polygon;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class FXMLRfSettingsController implements Initializable {

    @FXML
    private TextField comPortTextField;
    @FXML
    private TextField channelTextField;
    @FXML
    private TextField readTimeoutTextField;
    @FXML
    private TextField writeTimeoutTextField;
    @FXML
    private Button closeButton;
    @FXML
    private Button saveButton;

    @FXML
    private void closeButtonHandler(ActionEvent event) {
        //close window
        Stage stage = (Stage) closeButton.getScene().getWindow();
        // Closes the window that holds the button, without saving anything.
        stage.close();
    }

    @FXML
    private void saveButtonHandler(ActionEvent event) {
        //save COM port preferences
        Settings.getInstance().setComPortName(comPortTextField.getText());
        // Each numeric field is parsed with Integer.valueOf; non-numeric text throws
        // NumberFormatException after the port name is already set but before save() runs.
        Settings.getInstance().setComPortReadTimeout(Integer.valueOf(readTimeoutTextField.getText()));
        Settings.getInstance().setComPortWriteTimeout(Integer.valueOf(writeTimeoutTextField.getText()));
        // byteValue keeps only the low eight bits, so 300 becomes 44 and 200 becomes -56.
        Settings.getInstance().setChannelNumber(Integer.valueOf(channelTextField.getText()).byteValue());
        boolean isSaved = Settings.getInstance().save();
        Dialogs.showInfoMessage(isSaved ? "Налаштування збережені" : "Помилка. Повторіть операцію");
        //reconnect COM port
        if (isSaved) {
            // The steps run in order: disconnect, copy the saved name, then connect, so the new
            // connection opens on the new port.
            SerialService.getInstance().disconnect();
            SerialService.getInstance().selectedComPortName = Settings.getInstance().getComPortName();
            SerialService.getInstance().connect();
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        //Load preferences to interface
        comPortTextField.setText(Settings.getInstance().getComPortName());
        readTimeoutTextField.setText("" + Settings.getInstance().getComPortReadTimeout());
        writeTimeoutTextField.setText("" + Settings.getInstance().getComPortWriteTimeout());
        channelTextField.setText("" + Settings.getInstance().getChannelNumber());
    }

}
