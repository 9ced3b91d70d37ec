/*
 * Drives a window that lists every target and truck held by DeviceService in a single-selection
 * table, with a control panel below it that is rebuilt for the selected row. Button handlers turn
 * clicks into requests built by LLRequestBuilder and queue them on SerialService at high priority.
 * The speed, show-time and time-until-off fields feed the selected device's new configuration when
 * it is saved. The table is reloaded on DeviceService add and remove callbacks, and a repeating
 * timeline redraws it so cell values follow changes made elsewhere. selectedDevice and
 * centerButtonType are shared by the handlers, saveDevice and isMoving; a selection change saves
 * the previous device before the panel is rebuilt.
 */
package polygon;

import bo.Device;
import bo.DeviceConfiguration;
import bo.DevicePropertyType;
import bo.FireMode;
import bo.LLRequestBuilder;
import bo.MoveType;
import bo.Target;
import bo.Truck;
import bo.Truck2;
import bo.XBeeMessage;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Slider;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

/**
 * Acts as the window's controller and as a DeviceService listener; the two serial callbacks are
 * left empty, so serial traffic reaches the table only through device updates.
 */
public class FXMLDevicesTableController implements Controller, DeviceServiceListener, SerialServiceListener {

    /**
     * Injected by FXMLLoader, so it is null until initialize runs; the same holds for the two
     * fields below.
     */
    @FXML
    private TableView devicesTableView;
    @FXML
    private HBox bottomControlPanel;
    @FXML
    private TextField timeUntilOffTextField;

    /**
     * Each control is created once and reused: updateControlPanel re-adds the same instances on
     * every selection, so the handlers attached in initialize stay in effect.
     */
    private final Button upAllButton = new Button();
    private final Button downAllButton = new Button();
    private final Button upButton = new Button();
    private final Button downButton = new Button();

    private final Button leftButton = new Button();
    private final Button centerButton = new Button();
    private final Button rightButton = new Button();

    private final Button saveButton = new Button();

    private final TextField showTimeTextField = new TextField();
    private final TextField speedTextField = new TextField();
    private final Slider speedSlider = new Slider();
    private final ComboBox comboImitation = new ComboBox();
    
    /**
     * Set only by updateControlPanel and null until the first selection; every handler that needs
     * it returns early while it is null.
     */
    private Device selectedDevice;
    // truck move direction: 1 - up, -1 - down
    private int centerButtonType = 1;

    /**
     * Period of the table redraw, in milliseconds.
     */
    private static final int REFRESH_TIME_VALUE = 500;
    private Timeline refreshTimer;

    /**
     * Sets up columns and handlers first, then registers with DeviceService, starts the redraw
     * timer and fills the table. The selection listener is attached last.
     */
    public void initialize(URL url, ResourceBundle rb) {
        devicesTableView.setEditable(false);
        devicesTableView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

        upAllButton.setGraphic(Settings.getImage("upAll"));
        downAllButton.setGraphic(Settings.getImage("downAll"));
        upButton.setGraphic(Settings.getImage("upArrow"));
        downButton.setGraphic(Settings.getImage("downArrow"));

        leftButton.setGraphic(Settings.getImage("leftArrow"));
        centerButton.setGraphic(Settings.getImage("upArrow"));
        rightButton.setGraphic(Settings.getImage("rightArrow"));

        saveButton.setText("Зберегти");
        saveButton.setPrefSize(100, 32);
        saveButton.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        saveButton.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);

        // Pins min and max to the preferred 32x32 size so the HBox neither stretches nor squeezes
        // the icon buttons.
        Button[] btns = {upAllButton, downAllButton, upButton, downButton,
            leftButton, centerButton, rightButton};
        for (Button b : btns) {
            b.setPrefSize(32, 32);
            b.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
            b.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        }

        // Needs no selection: it sends one target-mode request with FireMode.OFF and 3600, with
        // the repeat count taken from Settings.hiRepeaterCount.
        upAllButton.setOnAction((event) -> {
            SerialService.getInstance().sendMessage(LLRequestBuilder.setTargetMode((byte) -1, (byte) -1, FireMode.OFF, 3600),
                    SerialService.MessagePrio.HI,
                    Settings.hiRepeaterCount);
        });

        downAllButton.setOnAction((event) -> {
            SerialService.getInstance().sendMessage(LLRequestBuilder.setHiding((byte) -1, (byte) -1),
                    SerialService.MessagePrio.HI,
                    Settings.hiRepeaterCount);
        });

        // Takes line, fire mode and show time from the device's stored configuration, not from the
        // panel fields. Unsaved edits to the show-time field or the imitation combo therefore have
        // no effect until Save is pressed.
        upButton.setOnAction((event) -> {
            if (selectedDevice == null) {
                return;
            }
            SerialService.getInstance().sendMessage(LLRequestBuilder.setTargetMode(
                    (byte) 0,
                    selectedDevice.configuration.line,
                    selectedDevice.configuration.fireMode,
                    selectedDevice.configuration.showTime),
                    SerialService.MessagePrio.HI,
                    Settings.hiRepeaterCount);
        });

        downButton.setOnAction((event) -> {
            if (selectedDevice == null) {
                return;
            }
            SerialService.getInstance().sendMessage(LLRequestBuilder.setHiding((byte) 0, selectedDevice.configuration.line), 
                    SerialService.MessagePrio.HI, 
                    Settings.hiRepeaterCount);
        });

        // A direction of -1 sends LEFT_DOWN, and any other value sends LEFT_UP; the right button
        // below follows the same rule.
        leftButton.setOnAction((event) -> {
            if (selectedDevice == null) {
                return;
            }
            MoveType move = centerButtonType == -1 ? MoveType.LEFT_DOWN : MoveType.LEFT_UP;
            SerialService.getInstance().sendMessage(LLRequestBuilder.setMoveTruck((byte) 0, selectedDevice.configuration.line, move),
                    SerialService.MessagePrio.HI, 
                    Settings.hiRepeaterCount);
        });

        // Serves two roles. While the selected truck is moving it sends STOP and leaves the
        // direction unchanged; otherwise it flips the direction between 1 and -1 without sending
        // anything.
        centerButton.setOnAction((event) -> {
            if (selectedDevice == null) {
                return;
            }

            if (isMoving()) {
                SerialService.getInstance().sendMessage(LLRequestBuilder.setMoveTruck((byte) 0, selectedDevice.configuration.line, MoveType.STOP),
                        SerialService.MessagePrio.HI, 
                        Settings.hiRepeaterCount);
            } else {
                if (centerButtonType == -1) {
                    centerButtonType = 1;
                } else {
                    centerButtonType = -1;
                }
            }

            // isMoving is called again after the send, so the icon shows whatever truck state
            // DeviceService holds at that moment, not the effect of the STOP that was just queued.
            if (isMoving()) {
                centerButton.setGraphic(Settings.getImage("unAttention"));
            } else {
                centerButton.setGraphic(Settings.getImage(centerButtonType == -1 ? "downArrow" : "upArrow"));
            }
        });

        rightButton.setOnAction((event) -> {
            if (selectedDevice == null) {
                return;
            }
            MoveType move = centerButtonType == -1 ? MoveType.RIGHT_DOWN : MoveType.RIGHT_UP;
            SerialService.getInstance().sendMessage(LLRequestBuilder.setMoveTruck((byte) 0, selectedDevice.configuration.line, move),
                    SerialService.MessagePrio.HI, 
                    Settings.hiRepeaterCount);
        });

        // Unlike the selection and close paths, this path passes true, so the configuration is
        // also sent to the device.
        saveButton.setOnAction((event) -> {
            if (selectedDevice == null) {
                return;
            }
            saveDevice(true);
        });

        // Restricts the slider to whole-number ticks from 1 to 10, which matches the speed clamp
        // used in saveDevice.
        speedSlider.setMin(1);
        speedSlider.setMax(10);
        speedSlider.setMajorTickUnit(1);
        speedSlider.setMinorTickCount(0);
        speedSlider.setShowTickLabels(true);
        speedSlider.setShowTickMarks(true);
        // Copies the slider value into the text field. The equality check stops the two listeners
        // from echoing each other: if the slider moves to 7, the text becomes "7", and the text
        // listener sees it already equals the slider and returns.
        speedSlider.valueProperty().addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
            String newStrValue = String.valueOf(newValue.intValue());
            if (newStrValue.equals(speedTextField.getText())) {
                return;
            }
            speedTextField.textProperty().setValue(String.valueOf(newValue.intValue()));
        });

        // Mirrors typed text into the slider. Empty text moves the slider to 1 but leaves the
        // field empty; a value above 10, such as "25", sets both the slider and the text to 10;
        // non-numeric text resets both to 1.
        speedTextField.textProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            if (newValue.isEmpty()) {
                speedSlider.setValue(1);
                return;
            }
            try {
                int newIntValue = Integer.parseInt(newValue);
                if (newIntValue > 10) {
                    speedSlider.setValue(10);
                    speedTextField.setText("10");
                    return;
                }

                String sliderValue = String.valueOf(speedSlider.valueProperty().getValue().intValue());
                if (newValue.equals(sliderValue)) {
                    return;
                }
                speedSlider.setValue(newIntValue);
            } catch (NumberFormatException e) {
                speedSlider.setValue(1);
                speedTextField.setText("1");
            }
        });

        // Caps the show time at 3600: typing "5000" rewrites the field to "3600", which re-enters
        // this listener and passes. Empty text is left alone, and saveDevice then keeps the
        // previous value.
        showTimeTextField.textProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            if (newValue.isEmpty()) {
                return;
            }
            try {
                int newIntValue = Integer.parseInt(newValue);
                if (newIntValue > 3600) {
                    showTimeTextField.setText("3600");
                    return;
                }

            } catch (NumberFormatException e) {
                speedSlider.setValue(1);
                showTimeTextField.setText("3600");
            }
        });
        
        // Applies the same 3600 cap to the time-until-off field; empty text again means saveDevice
        // keeps the stored value.
        timeUntilOffTextField.textProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            if (newValue.isEmpty()) {
                return;
            }
            try {
                int newIntValue = Integer.parseInt(newValue);
                if (newIntValue > 3600) {
                    timeUntilOffTextField.setText("3600");
                    return;
                }

            } catch (NumberFormatException e) {
                speedSlider.setValue(1);
                timeUntilOffTextField.setText("3600");
            }
        });
        // Fills the imitation combo with every mode that FireMode.getAllModes returns; saveDevice
        // reads the chosen item back as the target's fire mode.
        ObservableList<FireMode> imitations = FXCollections.observableArrayList(FireMode.getAllModes());
        comboImitation.setItems(imitations);

        // Each column wraps the device's formatted string in a new read-only wrapper on every
        // call, so cells are not bound to the device. New values appear only when the table is
        // refreshed, which the timer does every 500 ms.
        TableColumn<Device, String> deviceCol = new TableColumn("Пристрій");
        deviceCol.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue().getStringFormattedProperty(DevicePropertyType.DEVICE)));

        TableColumn<Device, String> snCol = new TableColumn("Серійний\nномер");
        snCol.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue().getStringFormattedProperty(DevicePropertyType.SERIAL)));

        TableColumn<Device, String> lastAnswerCol = new TableColumn("Ост.\nвідповідь");
        lastAnswerCol.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue().getStringFormattedProperty(DevicePropertyType.LAST_REQUEST_TIME)));

        TableColumn<Device, String> stateCol = new TableColumn("Стан");
        stateCol.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue().getStringFormattedProperty(DevicePropertyType.STATE)));

        TableColumn<Device, String> imitationCol = new TableColumn("Імітація");
        imitationCol.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue().getStringFormattedProperty(DevicePropertyType.IMITATION)));

        TableColumn<Device, String> accCol = new TableColumn("Напр.,\nВ");
        accCol.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue().getStringFormattedProperty(DevicePropertyType.ACC)));

        TableColumn<Device, String> tempCol = new TableColumn("Темп.,\n\u2103");
        tempCol.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue().getStringFormattedProperty(DevicePropertyType.TEMP)));
        
        TableColumn<Device, String> rfPowerCol = new TableColumn("Cигнал\nзапит/відп.");
        rfPowerCol.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue().getStringFormattedProperty(DevicePropertyType.RF_PWR)));

        TableColumn<Device, String> deliveryStateCol = new TableColumn("Доставлено\nпакетів");
        deliveryStateCol.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue().getStringFormattedProperty(DevicePropertyType.SERIAL)));

        TableColumn<Device, String> workTimeCol = new TableColumn("Час\nроботи, хв");
        workTimeCol.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue().getStringFormattedProperty(DevicePropertyType.WORK_TIME)));

        TableColumn<Device, String> timeToOffCol = new TableColumn("Вмикн.\nчерез, хв");
        timeToOffCol.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue().getStringFormattedProperty(DevicePropertyType.TIME_UNTIL_OFF)));

        TableColumn<Device, String> showTimeCol = new TableColumn("Час\nпоказу, с");
        showTimeCol.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue().getStringFormattedProperty(DevicePropertyType.SHOW_TIME)));

        TableColumn<Device, String> showCountCol = new TableColumn("Показів");
        showCountCol.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue().getStringFormattedProperty(DevicePropertyType.SHOW_COUNT)));

        TableColumn<Device, String> hitsCol = new TableColumn("Вражень");
        hitsCol.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue().getStringFormattedProperty(DevicePropertyType.HITS_COUNT)));

        // set cols
        devicesTableView.getColumns().addAll(deviceCol, snCol, lastAnswerCol, stateCol, imitationCol, accCol, tempCol,
                rfPowerCol, workTimeCol, timeToOffCol, showTimeCol, showCountCol, hitsCol);

        // Registration happens here and is undone in the stage's hidden handler; the timer started
        // next is stopped there too.
        DeviceService.getInstance().addListener(this);
        resheduleTimer();
        loadDevices();
        // Saving runs before updateControlPanel because the fields still hold the previous
        // device's values at that point. Running it after the rebuild would write the new device's
        // values into it. When the new selection is null, the save still runs but the panel and
        // selectedDevice stay as they were.
        devicesTableView.getSelectionModel().selectedItemProperty().addListener((ObservableValue obs, Object oldSelection, Object newSelection) -> {
            saveDevice(false);
            if (newSelection != null && newSelection instanceof Device) {
                updateControlPanel((Device) newSelection);
            }
        });

    }

    /**
     * Expects initialize to have run, because the hidden handler stops refreshTimer. On close it
     * saves without sending to the device and unregisters, so DeviceService callbacks no longer
     * reach this controller.
     */
    @Override
    public void setParrentStage(Stage stage) {
        stage.setMinWidth(600);
        stage.setMinHeight(300);

        stage.setOnHidden((WindowEvent event) -> {
            refreshTimer.stop();
            refreshTimer = null;
            saveDevice(false);
            DeviceService.getInstance().removeListener(this);
        });
    }

    /**
     * Stops any existing timeline first, so repeated calls never leave two timers refreshing the
     * table. The cycle count is indefinite, so the timer runs until the window is hidden.
     */
    private void resheduleTimer() {
        if (refreshTimer != null) {
            refreshTimer.stop();
            refreshTimer = null;
        }
        refreshTimer = new Timeline(new KeyFrame(Duration.millis(REFRESH_TIME_VALUE), (ActionEvent event) -> {
            // Keyframe handlers already run on the JavaFX application thread; runLater only defers
            // the refresh to a later pulse.
            Platform.runLater(() -> {
                devicesTableView.refresh();
            });
        }));

        refreshTimer.setCycleCount(Timeline.INDEFINITE);
        refreshTimer.play();
    }

    /**
     * Any addition triggers a full reload, which clears and refills the table.
     */
    @Override
    public void deviceServiceDidAddDevice(Device device) {
        loadDevices();
    }

    /**
     * Reloads only when the row count differs from the number of targets plus trucks. For example,
     * with 3 targets, 2 trucks and 5 rows nothing is reloaded, and the timer's redraw shows the
     * changed values instead.
     */
    @Override
    public void deviceServiceDidUpdateDevice(Device device) {
        if (devicesTableView.getItems().size() != (DeviceService.getInstance().targets.size() + DeviceService.getInstance().trucks.size())) {
            loadDevices();
        }
    }

    @Override
    public void deviceServiceDidRemoveDevice(Device device) {
        loadDevices();
    }

    @Override
    public void serialServiceDidReceiveMessage(XBeeMessage message) {
    }

    @Override
    public void serialServiceDidChangeState(SerialWorker.SerialState state) {
    }

    /**
     * Clears and refills the table in a fixed order, targets first and then trucks, so a reload
     * always lists targets above trucks.
     */
    private void loadDevices() {
        devicesTableView.getItems().clear();
        DeviceService.getInstance().targets.forEach((t) -> {
            devicesTableView.getItems().add(t);
        });
        DeviceService.getInstance().trucks.forEach((t) -> {
            devicesTableView.getItems().add(t);
        });
    }

    /**
     * selectedDevice is assigned before the null check, so a null device clears the selection and
     * leaves the panel empty. Targets get show-time, up/down and imitation controls; trucks get
     * the move buttons, plus speed controls when the device is a Truck2. The time-until-off field
     * is filled for every kind, and Save is always appended last.
     */
    private void updateControlPanel(Device device) {
        selectedDevice = device;

        bottomControlPanel.getChildren().clear();

        if (device == null) {
            return;
        }
        
        timeUntilOffTextField.setText("" + device.configuration.timeUntilOff);
        if (device instanceof Target) {
            Label timeToShowLabel = new Label("Час показу, с");
            showTimeTextField.setText(String.format("%d", device.configuration.showTime));
            showTimeTextField.setPrefSize(64, 32);
            bottomControlPanel.getChildren().add(timeToShowLabel);
            bottomControlPanel.getChildren().add(showTimeTextField);
            bottomControlPanel.getChildren().add(upButton);
            bottomControlPanel.getChildren().add(upAllButton);
            bottomControlPanel.getChildren().add(downButton);
            bottomControlPanel.getChildren().add(downAllButton);

            Label imitationLabel = new Label("Імітація");
            comboImitation.setValue(device.configuration.fireMode);
            comboImitation.setPrefSize(150, 32);
            bottomControlPanel.getChildren().add(imitationLabel);
            bottomControlPanel.getChildren().add(comboImitation);

        } else if (device instanceof Truck) {
            bottomControlPanel.getChildren().add(leftButton);
            bottomControlPanel.getChildren().add(centerButton);
            bottomControlPanel.getChildren().add(rightButton);
            if (device instanceof Truck2) {
                // The text is set before the slider: the text listener already moves the slider to
                // the same value, so the setValue call that follows changes nothing.
                speedTextField.setText("" + device.configuration.speed);
                speedSlider.setValue(device.configuration.speed);

                Label speedLabel = new Label("Швидкість");

                speedTextField.setPrefSize(32, 32);
                speedSlider.setPrefSize(150, 32);

                bottomControlPanel.getChildren().add(speedLabel);
                bottomControlPanel.getChildren().add(speedSlider);
                bottomControlPanel.getChildren().add(speedTextField);
            }
        }

        bottomControlPanel.getChildren().add(saveButton);
    }

    /**
     * Builds a fresh configuration from the device's channel, line and position, then fills it
     * from the panel. Empty fields keep the device's previous values, and fields that do not apply
     * to the device's kind are left at whatever the constructor gives them. The device is saved
     * through DeviceService in all cases; it is also sent over serial only when state is true.
     */
    private void saveDevice(boolean state) {
        if (selectedDevice == null) {
            return;
        }
        DeviceConfiguration configuration = new DeviceConfiguration(selectedDevice.configuration.channel,
                selectedDevice.configuration.line, selectedDevice.configuration.position);
        
        configuration.timeUntilOff = timeUntilOffTextField.getText().isEmpty() ? selectedDevice.configuration.timeUntilOff
                : Integer.valueOf(timeUntilOffTextField.getText());
        if (selectedDevice instanceof Target) {
            configuration.showTime = showTimeTextField.getText().isEmpty() ? selectedDevice.configuration.showTime
                    : Integer.valueOf(showTimeTextField.getText());
            configuration.fireMode = (FireMode) comboImitation.getValue();
        } else if (selectedDevice instanceof Truck2) {
            // Clamps the slider value to 1–10 before the byte cast, so 12 becomes 10 and 0 becomes
            // 1; every result fits in a byte.
            configuration.speed = (byte) Math.min(10, Math.max(1, speedSlider.valueProperty().intValue()));
        }

        // These flags have no panel controls, so they are copied from the old configuration to
        // keep them through the replacement.
        configuration.isInternalSensorEnabled = selectedDevice.configuration.isInternalSensorEnabled;
        configuration.isTruckControlEnabled = selectedDevice.configuration.isTruckControlEnabled;
        configuration.isShowUntilHit = selectedDevice.configuration.isShowUntilHit;
        configuration.isHard = selectedDevice.configuration.isHard;

        // reset runs on the device before the new configuration is attached and the device is
        // passed to DeviceService.
        selectedDevice.reset();
        selectedDevice.configuration = configuration;
        DeviceService.getInstance().saveDevice(selectedDevice);

        // A nonzero address and a true state are both needed. Each byte array returned by
        // getConfigData is queued as its own high-priority message, without the repeat count the
        // button handlers pass.
        if (selectedDevice.address != 0) {
            if (state) {
                for (byte[] request : selectedDevice.getConfigData()) {
                    SerialService.getInstance().sendMessage(request, SerialService.MessagePrio.HI);
                }
            }
        }
    }

    /**
     * Matches trucks by address rather than by object identity, and returns true if any truck with
     * the selected address reports that it is moving. Both calls sit inside the center handler
     * after its null check, so selectedDevice is never null here.
     */
    private boolean isMoving() {
        return DeviceService.getInstance().trucks.stream()
                .filter(truck -> {
                    return truck.address == selectedDevice.address
                            && truck.state.isMoving();
                }).count() != 0;
    }
}
