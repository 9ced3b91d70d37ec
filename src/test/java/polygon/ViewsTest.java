/*
 * Opens the main window and each dialog the way the program does and drives them through their
 * controls. The tests are not ordered and share one program and the DeviceService singleton, so
 * each announces devices with its own MAC values. Dialogs are opened with runLater and found by
 * title through Fx.window, so the test thread never waits on the dialog method itself.
 */
package polygon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import bo.Device;
import bo.Target;
import components.NewDevicesField;
import components.WorkField;

// Each view opened the way the program opens it, with its controller
class ViewsTest {

    private static Stage main;

    @BeforeAll
    static void startProgram() {
        Fx.start();
        // Started once for all tests in this class.
        main = Fx.call(() -> {
            Stage stage = new Stage();
            new Polygon().start(stage);
            return stage;
        });
    }

    @Test
    void mainWindowHoldsTheFieldTheNewDevicesStripAndTheMenu() {
        assertEquals("Полігон(версія: 0.6.5)", main.getTitle());
        VBox root = (VBox) main.getScene().getRoot();
        assertTrue(root.getChildren().get(0) instanceof WorkField);
        assertTrue(root.getChildren().get(1) instanceof NewDevicesField);
        assertEquals("16", ((Label) root.lookupAll(".label").stream()
                .filter(n -> "16".equals(((Label) n).getText())).findFirst().get()).getText());
        Button exe3 = (Button) root.lookup("#exe3Button");
        Fx.run(exe3::fire);
        // The selected exercise button is styled red and the others black.
        assertTrue(exe3.getStyle().contains("red"));
        assertTrue(((Button) root.lookup("#exe1Button")).getStyle().contains("black"));
        // The new button stays disabled until the lock button fires; the second fire locks again
        // for the other tests.
        assertTrue(((Button) root.lookup("#newButton")).isDisable());
        assertTrue(((Button) root.lookup("#bipButton")).isDisable()); // no beep.mp3
        Fx.run(((Button) root.lookup("#lockButton"))::fire);
        assertFalse(((Button) root.lookup("#newButton")).isDisable());
        Fx.run(((Button) root.lookup("#lockButton"))::fire);
    }

    @Test
    void rfSettingsShowTheSettingsAndSaveWritesThem() throws Exception {
        Platform.runLater(Dialogs::showRfSettingsScreen);
        Stage rf = Fx.window("Налаштування rf");
        TextField port = (TextField) rf.getScene().lookup("#comPortTextField");
        // The dialog opens with the current settings, channel 12 here.
        assertEquals(Settings.getInstance().getComPortName(), port.getText());
        assertEquals("12", ((TextField) rf.getScene().lookup("#channelTextField")).getText());
        Fx.run(() -> port.setText("/tmp/polygon-no-port"));
        Platform.runLater(((Button) rf.getScene().lookup("#saveButton"))::fire);
        Stage info = Fx.window("Повідомлення");
        DialogPane pane = (DialogPane) info.getScene().getRoot();
        assertEquals("Налаштування збережені", pane.getContentText());
        // Fires the information window's first button to close it.
        Fx.run(((Button) pane.lookupButton(pane.getButtonTypes().get(0)))::fire);
        // The file is read until it holds the new port; a read failure such as a missing file
        // counts as not yet written.
        Fx.waitFor("settings.xml written", () -> {
            try {
                return Files.readString(Paths.get("settings.xml")).contains("/tmp/polygon-no-port");
            } catch (Exception ex) {
                return false;
            }
        });
        Fx.run(((Button) rf.getScene().lookup("#closeButton"))::fire);
        // The close button hides the window.
        assertFalse(rf.isShowing());
    }

    @Test
    void devicesTableListsTheDevicesAndShowsTheSelectedOnesControls() {
        DeviceService ds = DeviceService.getInstance();
        ds.serialServiceDidReceiveMessage(Fx.announce(0x1E, 1, 0x51000001));
        // Command 1E announces a target and A0 a truck.
        ds.serialServiceDidReceiveMessage(Fx.announce(0xA0, 1, 0x51000002));
        Fx.waitFor("the devices", () -> ds.targets.stream().anyMatch(t -> t.macL == 0x51000001)
                && ds.trucks.stream().anyMatch(t -> t.macL == 0x51000002));
        Platform.runLater(Dialogs::showDevicesTableScreen);
        Stage table = Fx.window("Налаштування");
        TableView<?> view = (TableView<?>) table.getScene().lookup("#devicesTableView");
        HBox panel = (HBox) table.getScene().lookup("#bottomControlPanel");
        assertEquals(13, view.getColumns().size());
        // One row per device in both lists, so devices announced by other tests are counted too.
        assertEquals(ds.targets.size() + ds.trucks.size(), view.getItems().size());
        Fx.run(() -> view.getSelectionModel().select(ds.targets.size() + ds.trucks.size() - 1));
        // The last row shows truck controls and row 0 target controls, so the table lists targets
        // before trucks.
        assertEquals(7, panel.getChildren().size()); // left, center, right, speed label, slider, text, save
        Fx.run(() -> view.getSelectionModel().select(0));
        assertEquals(9, panel.getChildren().size()); // show time, up, up all, down, down all, imitation, save
        Device first = (Device) view.getItems().get(0);
        int timeUntilOff = first.configuration.timeUntilOff;
        // With timeUntilOff cleared and show time set to 90, the save shows that an empty field
        // keeps the old value while a filled one is applied.
        Fx.run(() -> {
            ((TextField) table.getScene().lookup("#timeUntilOffTextField")).clear();
            ((TextField) panel.getChildren().get(1)).setText("90");
            ((Button) panel.getChildren().get(8)).fire();
        });
        assertEquals(90, first.configuration.showTime);
        assertEquals(timeUntilOff, first.configuration.timeUntilOff);
        Fx.run(table::close);
    }

    @Test
    void deviceSettingsSaveTheTargetsSettingsAndDeleteRemovesIt() throws Exception {
        DeviceService ds = DeviceService.getInstance();
        ds.serialServiceDidReceiveMessage(Fx.announce(0x1E, 2, 0x61000001));
        Fx.waitFor("the target", () -> ds.targets.stream().anyMatch(t -> t.macL == 0x61000001));
        Target target = Fx.call(() -> (Target) ds.updateDeviceWhere(0x61000001, 4, 4));
        // Set directly on the configuration, not through the dialog, to check that saving keeps a
        // value it was not given.
        target.configuration.channel = 0x10;

        Platform.runLater(() -> Dialogs.showAdrSettingsScreen((Device) target));
        Stage settings = Fx.window("Мішенева установка " + target.address);
        // Choosing Легка clears isHard, as checked after the save.
        Fx.run(() -> {
            ((ComboBox<String>) settings.getScene().lookup("#comboTargetType")).setValue("Легка");
            ((TextField) settings.getScene().lookup("#textTimeToShow")).setText("120");
            ((Button) settings.getScene().lookup("#saveButton")).fire();
        });
        Fx.waitFor("saved", () -> target.configuration.showTime == 120);
        assertFalse(target.configuration.isHard);
        assertEquals(0x10, target.configuration.channel);

        Platform.runLater(() -> Dialogs.showAdrSettingsScreen((Device) target));
        Stage cleared = Fx.window("Мішенева установка " + target.address);
        // Saving with the show time empty keeps 120.
        Fx.run(() -> {
            ((TextField) cleared.getScene().lookup("#textTimeToShow")).clear();
            ((Button) cleared.getScene().lookup("#saveButton")).fire();
        });
        Fx.run(() -> { }); // the dialog's caller writes the store once its showAndWait returns
        assertEquals(120, target.configuration.showTime);
        File stored = new File("store/00000002-61000001.json");
        // The store file holds the save once the dialog has returned.
        assertTrue(Files.readString(stored.toPath()).contains("\"isHard\":false"));

        Platform.runLater(() -> Dialogs.showAdrSettingsScreen((Device) target));
        Stage again = Fx.window("Мішенева установка " + target.address);
        // Delete removes the target from the list and its store file.
        Fx.run(((Button) again.getScene().lookup("#deleteButton"))::fire);
        Fx.waitFor("deleted", () -> ds.targets.stream().noneMatch(t -> t.macL == 0x61000001));
        assertFalse(stored.exists());
    }
}
