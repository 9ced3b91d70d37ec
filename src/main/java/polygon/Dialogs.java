/*
 * Static helpers that open blocking JavaFX windows owned by Polygon.stage: an information alert, a
 * yes/no confirmation, a file chooser limited to *.fld files, and settings windows loaded from
 * FXML next to the root controller's class. Each settings window is made application-modal and
 * passed to its controller through setParrentStage. Then showAndWait blocks until the user closes
 * the window. After that, the device variants read the controller's result flags to delete or save
 * the device through DeviceService, and the speed variant also sends the new configuration through
 * SerialService. An IOException while loading FXML is printed, and no window is shown.
 */
package polygon;

import bo.Device;
import bo.DevicePropertyType;
import bo.DeviceType;
import bo.LLRequestBuilder;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class Dialogs {

  /**
   * Blocks until the alert is dismissed; the default buttons are replaced by a single close
   * button.
   */
  public static void showInfoMessage(String message) {

    Alert alert = new Alert(Alert.AlertType.INFORMATION);
    alert.setTitle("Повідомлення");
    alert.setHeaderText(null);
    alert.setContentText(message);

    // Cancel-close button data lets closing the window count as pressing this button, so the alert
    // can still be dismissed from its title bar.
    ButtonType ok = new ButtonType("Закрити", ButtonBar.ButtonData.CANCEL_CLOSE);
    alert.getButtonTypes().setAll(ok);

    alert.showAndWait();
  }

  /**
   * Returns true only when "Так" was pressed; pressing "Ні" or closing the dialog without a result
   * gives false.
   */
  public static boolean
  showConfirmMessage(String message, boolean preSelectYes) {

    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
    alert.setTitle("Підтвердіть");
    alert.setHeaderText(null);
    alert.setContentText(message);

    ButtonType no =
        new ButtonType("Ні", ButtonBar.ButtonData.CANCEL_CLOSE);
    ButtonType ok = new ButtonType("Так",
                                   ButtonBar.ButtonData.OK_DONE);
    alert.getButtonTypes().setAll(ok, no);
    final DialogPane pane = alert.getDialogPane();
    // Exactly one button becomes the default, so Enter picks "Так" when preSelectYes is true and
    // "Ні" otherwise.
    alert.getButtonTypes().forEach(
        buttonType
        -> {
          ((Button)pane.lookupButton(buttonType))
              .setDefaultButton(buttonType ==
                                (preSelectYes ? ok : no));
        });
    Optional<ButtonType> result = alert.showAndWait();

    // The Optional is empty when the dialog is closed without a button result.
    if (!result.isPresent())
      return false;

    return (result.get() == ok);
  }

  /**
   * Shows an open dialog when forOpen is true and a save dialog otherwise; the result is null if
   * the user cancels.
   */
  public static File showFileSelector(String title,
                                      boolean forOpen) {

    FileChooser fileChooser = new FileChooser();

    // Set extension filter
    fileChooser.setTitle(title);
    fileChooser.getExtensionFilters().addAll(
        new FileChooser.ExtensionFilter(
            "Файл налаштування поля", "*.fld"));

    File selectedFile =
        forOpen
            ? fileChooser.showOpenDialog(Polygon.stage)
            : fileChooser.showSaveDialog(Polygon.stage);

    return selectedFile;
  }

  /**
   * The table window starts at the main stage's current width and height, and this call returns
   * only after it closes.
   */
  public static void showDevicesTableScreen() {
    FXMLLoader loader = new FXMLLoader(
        Polygon.rootController.getClass().getResource(
            "FXMLDevicesTable.fxml"));

    try {
      Parent root = loader.load();
      FXMLDevicesTableController controller =
          loader.getController();

      Stage stage = new Stage();
      stage.setTitle("Налаштування");

      Scene scene = new Scene(root, Polygon.stage.getWidth(),
                              Polygon.stage.getHeight());

      stage.setScene(scene);

      stage.initOwner(Polygon.stage);
      stage.initModality(Modality.APPLICATION_MODAL);
      // The controller keeps this stage so it can control the window it lives in.
      controller.setParrentStage(stage);

      stage.showAndWait();
    } catch (IOException e) {
      System.out.print(e);
    }
  }

  /**
   * The controller is fetched but not configured, and the window has a fixed 400x300 size.
   */
  public static void showRfSettingsScreen() {
    FXMLLoader loader = new FXMLLoader(
        Polygon.rootController.getClass().getResource(
            "FXMLRfSettings.fxml"));

    try {
      Parent root = loader.load();
      loader.getController();

      Stage stage = new Stage();
      stage.setTitle("Налаштування rf");

      Scene scene = new Scene(root, 400, 300);
      stage.setScene(scene);

      stage.initOwner(Polygon.stage);
      stage.initModality(Modality.APPLICATION_MODAL);

      stage.showAndWait();
    } catch (IOException e) {
      System.out.print(e);
    }
  }

  /**
   * Edits one device; a null device returns before anything is loaded.
   */
  public static void showAdrSettingsScreen(Device device) {
    if (device == null)
      return;

    FXMLLoader loader = new FXMLLoader(
        Polygon.rootController.getClass().getResource(
            "FXMLDeviceSettings.fxml"));

    try {
      Parent root = loader.load();
      FXMLDeviceSettingsController controller =
          loader.getController();

      // Delete is offered for a single device, so shouldDeleteAfterClose can be set when the
      // window closes.
      controller.shouldEnableDelete = true;

      Stage stage = new Stage();
      stage.setTitle("Налаштування");
      stage.setResizable(false);

      Scene scene = new Scene(root, 350, 100);
      stage.setScene(scene);

      stage.initOwner(Polygon.stage);
      stage.initModality(Modality.APPLICATION_MODAL);
      controller.setParrentStage(stage);

      // For example, address 5 and serial "123" give "5 (SN:123)"; setConfiguration prefixes this
      // with a label for the device type.
      final String title =
          device.address + " (SN:" +
          device.getStringFormattedProperty(
              DevicePropertyType.SERIAL) + ")";
      // Must follow setParrentStage, because setConfiguration sets the title and height of the
      // stored stage.
      controller.setConfiguration(
          title, device.configuration,
          DeviceType.getType(device));

      // Show in dialog and connect to closing event
      stage.showAndWait();

      if (device == null)
        return;

      // Delete wins over save. The delete is queued with Platform.runLater, so it runs on the FX
      // thread after this method has returned.
      if (controller.shouldDeleteAfterClose)
        Platform.runLater(() -> {
          DeviceService.getInstance().deleteDevice(device);
        });
      else if (controller.shouldSaveAfterClose) {
        // The device is reset before the edited configuration is attached and saved.
        device.reset();
        // controller.configuration is the same object that was passed in as device.configuration,
        // and the save handler edited it in place.
        device.configuration = controller.configuration;
        DeviceService.getInstance().saveDevice(device);
      }

    } catch (IOException ex) {
      System.out.print(ex);
    }
  }

  /**
   * Opens the same settings form for speed editing, with the channel row and delete button turned
   * off.
   */
  public static void showSpeedSettingsScreen(Device device) {
    FXMLLoader loader = new FXMLLoader(
        Polygon.rootController.getClass().getResource(
            "FXMLDeviceSettings.fxml"));

    try {
      Parent root = loader.load();
      FXMLDeviceSettingsController controller =
          loader.getController();

      controller.shouldEnableDelete = true;

      Stage stage = new Stage();
      stage.setTitle("Налаштування");
      stage.setResizable(false);

      Scene scene = new Scene(root, 350, 100);
      stage.setScene(scene);

      stage.initOwner(Polygon.stage);
      stage.initModality(Modality.APPLICATION_MODAL);
      controller.setParrentStage(stage);

      final String title =
          device.address + " (SN:" +
          device.getStringFormattedProperty(
              DevicePropertyType.SERIAL) + ")";

      controller.shouldEnableDelete = false;
      controller.shouldEnableChannel = false;
      controller.setConfiguration(
          title, device.configuration,
          DeviceType.getType(device));

      // Show in dialog and connect to closing event
      stage.showAndWait();

      if (device == null)
        return;

      if (controller.shouldSaveAfterClose) {
        device.configuration = controller.configuration;
        DeviceService.getInstance().saveDevice(device);
        // After saving, the new configuration is also sent to the device's address as a
        // high-priority serial message, using Settings.hiRepeaterCount.
        SerialService.getInstance().sendMessage(
            LLRequestBuilder.setSpeedTruck(
                (byte)device.address, device.configuration),
            SerialService.MessagePrio.HI,
            Settings.hiRepeaterCount);
      }

    } catch (IOException ex) {
      System.out.print(ex);
    }
  }

  /**
   * Several devices share one form that is filled from the first device's configuration, with an
   * empty title.
   */
  public static void
  showAdrSettingsScreen(Device[] devices) {

    FXMLLoader loader = new FXMLLoader(
        Polygon.rootController.getClass().getResource(
            "FXMLDeviceSettings.fxml"));

    try {
      Parent root = loader.load();
      FXMLDeviceSettingsController controller =
          loader.getController();

      controller.shouldEnableDelete = false;

      Stage stage = new Stage();
      stage.setTitle("Налаштування");
      stage.setResizable(false);

      Scene scene = new Scene(root, 350, 100);
      stage.setScene(scene);

      stage.initOwner(Polygon.stage);
      stage.initModality(Modality.APPLICATION_MODAL);
      controller.setParrentStage(stage);

      String title = "";
      // An empty array returns here, after the FXML has been loaded but before any window is
      // shown.
      if (devices.length == 0)
        return;

      controller.setConfiguration(
          title, devices[0].configuration,
          DeviceType.getType(devices[0]));

      // Show in dialog and connect to closing event
      stage.showAndWait();

      if (controller.shouldSaveAfterClose) {
        // TODO: save to all devices
        System.out.println("TEST save mult");
      }
    } catch (IOException ex) {
      System.out.print(ex);
    }
  }
}
