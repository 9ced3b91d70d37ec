package polygon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import bo.Device;
import bo.Target;
import bo.TargetState;
import bo.Truck;
import bo.Truck2;
import bo.TruckState;
import bo.XBeeMessage;
import components.WFControlButton;

// The program started as it starts, talking to the radio stand-in of stubs/
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RadioTest {

    private static final String PORT = new File("xbee").getAbsolutePath();
    private static Process standIn;
    private static Parent root;
    /**
     * Shared by all tests; stopping it in the last test writes the LOG_ file.
     */
    private static final Polygon polygon = new Polygon();
    private static final DeviceService ds = DeviceService.getInstance();
    /**
     * Set in the discovery test and used by the later ones.
     */
    private static Target target;
    private static Truck truck;
    private static Truck2 truck2;

    @BeforeAll
    static void startStandInAndProgram() throws Exception {
        Fx.start();
        // Old logs are deleted so that the exit test finds exactly one LOG_ file.
        for (File old : new File("logs").listFiles()) {
            old.delete();
        }
        File log = new File("logs/standin.txt");
        log.delete();
        standIn = new ProcessBuilder("python3", "../../stubs/xbee_standin.py", PORT,
                "--targets", "1", "--trucks", "1", "--speed-trucks", "1")
                .redirectErrorStream(true).redirectOutput(log).start();
        Fx.waitFor("the stand-in's port", () -> new File(PORT).exists());
        Settings.getInstance().setComPortName(PORT);
        root = Fx.call(() -> {
            Stage stage = new Stage();
            polygon.start(stage);
            return stage.getScene().getRoot();
        });
    }

    @AfterAll
    static void stopStandIn() {
        standIn.destroy();
    }

    @Test
    @Order(1)
    void moduleIsConfiguredAndItsSerialNumberShown() {
        Fx.waitFor("CONFIGURED", () -> SerialService.getInstance().getState() == SerialWorker.SerialState.CONFIGURED);
        assertEquals("40A1B2C3", SerialService.getInstance().getSerialNumber());
        String tip = Fx.call(() -> ((Button) root.lookup("#rfButton")).getTooltip().getText());
        // The tooltip shows the serial number in lower case, while getSerialNumber returns it in
        // upper case.
        assertEquals("Стан: онлайн " + PORT + ", sn: 40a1b2c3", tip);
    }

    @Test
    @Order(2)
    void discoveryAddsATargetATruckAndASpeedTruck() {
        // The speed truck is a Truck2 and counts among trucks, which therefore holds two.
        Fx.waitFor("three new devices", () -> ds.targets.size() == 1 && ds.trucks.size() == 2);
        target = ds.targets.get(0);
        truck = ds.trucks.stream().filter(t -> !(t instanceof Truck2)).findFirst().get();
        truck2 = (Truck2) ds.trucks.stream().filter(t -> t instanceof Truck2).findFirst().get();
        assertEquals(0x4D55001E, target.macH);
        // The strip below the field shows one pane per new device, three here.
        assertEquals(3, Fx.call(() -> ((HBox) ((Parent) ((Parent) root).getChildrenUnmodifiable().get(1))
                .getChildrenUnmodifiable().get(0)).getChildren().size()));
        // Store files are named macH-macL in upper-case hex.
        assertTrue(new File("store/4D5500A0-01000003.json").exists());
    }

    @Test
    @Order(3)
    void placedDevicesAreSynchronizedButNotOneThatNeverConfirms() {
        ds.serialServiceDidReceiveMessage(Fx.announce(0x1E, 0x4D55001E, 0x7F000001));
        Fx.waitFor("the silent target", () -> ds.targets.size() == 2);
        Device silent = Fx.call(() -> {
            ds.updateDeviceWhere(target.macL, 1, 0);
            ds.updateDeviceWhere(truck.macL, 2, 0);
            ds.updateDeviceWhere(truck2.macL, 3, 0);
            return ds.updateDeviceWhere(0x7F000001, 4, 0);
        });
        Fx.run(((Button) root.lookup("#synhroButton"))::fire);
        Fx.waitFor("confirmations", () -> target.isAppliedConfiguration() && truck.isAppliedConfiguration()
                && truck2.isAppliedConfiguration());
        assertFalse(silent.isAppliedConfiguration());
        // One unconfirmed device is enough to keep isSynchronized false.
        assertFalse(Fx.call(ds::isSynchronized));
        List<Device> redrawn = new CopyOnWriteArrayList<>();
        DeviceServiceListener field = new DeviceServiceListener() {
            public void deviceServiceDidAddDevice(Device device) { }
            public void deviceServiceDidUpdateDevice(Device device) { redrawn.add(device); }
            public void deviceServiceDidRemoveDevice(Device device) { }
        };
        Fx.run(() -> {
            ds.addListener(field);
            // The listener is added and removed inside one FX task, so only the updates from
            // updateDevicesAvailability reach it.
            ds.updateDevicesAvailability();
            ds.removeListener(field);
        });
        assertTrue(redrawn.contains(silent)); // a silent device is redrawn as unavailable
        Fx.run(() -> ds.deleteDevice(silent));
        // Removing the silent device leaves only confirmed ones.
        Fx.waitFor("synchronized", ds::isSynchronized);
    }

    @Test
    @Order(4)
    void commandsChangeTheStatesThatStatusRefreshBrings() {
        Fx.run(((Button) root.lookup("#upAllButton"))::fire);
        Fx.waitFor("target shown", () -> target.state == TargetState.SHOWN);
        assertTrue(target.shownCount > 0);
        Fx.run(() -> {
            for (Node node : root.lookupAll("*")) {
                // Row index 2 is the line the truck was placed on.
                if (node instanceof WFControlButton && ((WFControlButton) node).rowIndex == 2) {
                    ((Button) ((WFControlButton) node).getChildren().get(3)).fire(); // right
                }
            }
        });
        Fx.waitFor("truck moving right", () -> truck.state == TruckState.MOVING_RIGHT_DOWN);

        // Opened with runLater and found through Fx.window, because Fx.call would wait for the
        // dialog method to return.
        Platform.runLater(() -> Dialogs.showSpeedSettingsScreen(truck2));
        Stage speed = Fx.window("Платформа2");
        Fx.run(() -> {
            ((TextField) speed.getScene().lookup("#textSpeed")).setText("6");
            ((Button) speed.getScene().lookup("#saveButton")).fire();
        });
        Fx.waitFor("speed reported", () -> truck2.readSpeed == 6);
        assertEquals(0x2B, truck2.rfPowerOfResponce); // the stand-in's RSSI for it
        assertEquals(0, (int) Fx.call(() -> { // a speed report keeps the time until off that the status brought
            truck2.updateConfig(Fx.bytes(truck2.address, 0, 0xAA, 6, 0xCE, 0x04, 23, 0x2B), 0x2B);
            return truck2.readTimeUntilOff;
        }));
    }

    @Test
    @Order(5)
    void devicesTableShowsAndHidesEveryTarget() {
        Platform.runLater(Dialogs::showDevicesTableScreen);
        Stage table = Fx.window("Налаштування");
        HBox panel = (HBox) table.getScene().lookup("#bottomControlPanel");
        // Row 0 is the target, whose controls fill the bottom panel that is picked by child index
        // below.
        Fx.run(() -> ((TableView<?>) table.getScene().lookup("#devicesTableView")).getSelectionModel().select(0));
        Fx.run(((Button) panel.getChildren().get(5))::fire); // down all
        Fx.waitFor("target hidden", () -> target.state == TargetState.HIDDEN);
        Fx.run(((Button) panel.getChildren().get(3))::fire); // up all
        Fx.waitFor("target shown", () -> target.state == TargetState.SHOWN);
        Fx.run(table::close);
    }

    @Test
    @Order(6)
    void aPortSetInRfSettingsThatIsNotThereIsRetried() throws Exception {
        // States are collected only from here on, so a CONFIGURED entry would mean the missing
        // port had been opened.
        List<SerialWorker.SerialState> states = new CopyOnWriteArrayList<>();
        Fx.run(() -> SerialService.getInstance().addListener(new SerialServiceListener() {
            public void serialServiceDidReceiveMessage(XBeeMessage message) { }
            public void serialServiceDidChangeState(SerialWorker.SerialState state) { states.add(state); }
        }));
        Platform.runLater(Dialogs::showRfSettingsScreen);
        Stage rf = Fx.window("Налаштування rf");
        Fx.run(() -> ((TextField) rf.getScene().lookup("#comPortTextField")).setText("/tmp/polygon-no-such-port"));
        // Save shows an information window, so it is fired with runLater and that window is closed
        // separately.
        Platform.runLater(((Button) rf.getScene().lookup("#saveButton"))::fire);
        Stage info = Fx.window("Повідомлення");
        Fx.run(info::close);
        // Two attempts show that the service retries after failing to open the port.
        Fx.waitFor("a second attempt", () -> SerialService.getInstance().getAttempts() >= 2);
        int attempts = Fx.call(() -> { // the old worker's thread may report its end once more, late
            SerialService.getInstance().serialServiceDidChangeState(SerialWorker.SerialState.DISCONNECTED);
            SerialService.getInstance().serialServiceDidChangeState(SerialWorker.SerialState.DISCONNECTED);
            return SerialService.getInstance().getAttempts();
        });
        // Retries must go on after the extra DISCONNECTED reports.
        Fx.waitFor("a retry after that", () -> SerialService.getInstance().getAttempts() > attempts);
        assertTrue(states.contains(SerialWorker.SerialState.DISCONNECTED));
        assertFalse(states.contains(SerialWorker.SerialState.CONFIGURED));
        assertEquals("/tmp/polygon-no-such-port", Settings.getInstance().getComPortName());
        Fx.run(rf::close);
        assertTrue(Files.readString(new File("logs/standin.txt").toPath()).contains("'ATCN\\r'"));
    }

    @Test
    @Order(7)
    void onExitTheLogIsWritten() throws Exception {
        // stop runs on the FX thread and writes the session log.
        Fx.call(() -> {
            polygon.stop();
            return null;
        });
        File[] logs = new File("logs").listFiles((dir, name) -> name.startsWith("LOG_") && name.endsWith(".txt"));
        assertEquals(1, logs.length);
        String log = Files.readString(logs[0].toPath());
        assertTrue(log.contains("COM_STAT: CONFIGURED"));
        // The discovery frame: length 15 hex is the 16 packet bytes plus 5 header bytes, sent to
        // FF FF.
        assertTrue(log.contains("COM_SEND: 7e 00 15 01 00 ff ff 01 53 54 52 54 ff ff 05"));
        assertTrue(log.contains("COM_RESV: RSSI: -41dBm, 7e"));
        assertTrue(log.contains("DEV_ADD : NEW TARGET"));
    }
}
