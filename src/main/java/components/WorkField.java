/*
 * Shows a grid of device cells, one row per line, with a row-number label column on the left, a
 * control-button column on the right, and an optional ExeEditor placed beside the grid. Clicks on
 * labels and cells do one of three things. When unlocked with editing on and the editor showing,
 * they add actions to the editor. When unlocked otherwise, they open address settings. When fully
 * locked, a double click toggles a target or opens truck speed settings. Dropped "macL:" strings
 * move devices through DeviceService. Add and remove callbacks change cells at once, while update
 * callbacks only set a flag that a 500 ms timeline polls before redrawing every cell and control
 * button.
 */
package components;

import bo.Device;
import bo.ExeAction;
import bo.FireMode;
import bo.LLRequestBuilder;
import bo.Target;
import bo.TargetState;
import bo.Truck2;

import java.io.File;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.util.Duration;

import polygon.DeviceService;
import polygon.DeviceServiceListener;
import polygon.Dialogs;
import polygon.LogService;
import polygon.SerialService;
import polygon.Settings;

public final class WorkField extends AnchorPane implements DeviceServiceListener {
    private final HBox mainHBox;
    private final GridPane workGridPane;
    /**
     * Unlock gates right-click actions, drag and drop, and editing. setEnableEditing reads it, so
     * setUnlock has to be called first.
     */
    private boolean isUnlock = false;
    /**
     * Editing is only true while unlocked; the double-click handler requires it to be false.
     */
    private boolean isEnableEditind = false;
    private Timeline refreshTimer;
    public ExeEditor editor;

    /**
     * Result holder for addDevice, because a lambda cannot assign a local variable.
     */
    private boolean _addDeviceState = false;
    /**
     * Set by deviceServiceDidUpdateDevice and read by refreshTimer on each tick.
     */
    boolean sheduleUpdate = false;

    public WorkField(int rowsCount, int columnsCount) {
        super();

        workGridPane = new GridPane();

        // The width is split into columnsCount+4 equal units: one for the label column, one per
        // device column and three for the control column. For columnsCount=10 each unit is 100/14
        // ≈ 7.14% and the control column is ≈ 21.43%, which totals 100%.
        ColumnConstraints cc1 = new ColumnConstraints(10);
        cc1.setPercentWidth(100.0 / (columnsCount + 4));
        workGridPane.getColumnConstraints().add(cc1);

        for (int i = 0; i < columnsCount; i++) {
            ColumnConstraints cc = new ColumnConstraints(10);
            cc.setPercentWidth(100.0 / (columnsCount + 4));
            workGridPane.getColumnConstraints().add(cc);
        }

        ColumnConstraints cc2 = new ColumnConstraints(10);
        cc2.setPercentWidth(100.0 / (columnsCount + 4) * 3);
        workGridPane.getColumnConstraints().add(cc2);

        for (int i = 0; i < rowsCount; i++) {
            RowConstraints rc = new RowConstraints(20);
            rc.setPercentHeight(100.0 / rowsCount);
            workGridPane.getRowConstraints().add(rc);
        }

        for (int i = 0; i < rowsCount; i++) {
            WFControlButton cb = new WFControlButton(i);
            // Control buttons sit just past the last device column, at index columnsCount+1.
            workGridPane.add(cb, columnsCount + 1, i);
        }

        for (int i = 0; i < rowsCount; i++) {
            Label numberLabel = new Label(String.format("%d", i + 1));
            numberLabel.setFont(Font.font("Courier New", FontWeight.BOLD, 14));
            numberLabel.setStyle("-fx-alignment:center;");
            numberLabel.setOnMouseClicked(e -> {
                if (e.getButton() == MouseButton.SECONDARY && isUnlock && isEnableEditind && isEditorVisible()) {
                    int row = Integer.valueOf(numberLabel.getText()) - 1;
                    boolean isAvailableTargets = DeviceService.getInstance().targets.stream().anyMatch(target -> target.configuration.line == (byte) row);
                    boolean isAvailableTrucks = DeviceService.getInstance().trucks.stream().anyMatch(trucks -> trucks.configuration.line == (byte) row);
                    if (isAvailableTargets || isAvailableTrucks) {
                        ExeAction action = new ExeAction(0, 0, row, 0);
                        // When both kinds share a line, trucks win, matching the precedence in
                        // updateControlButtons.
                        action.direction = isAvailableTrucks ? 63 : 52;
                        editor.addAction(action);
                    }
                }
            });
            workGridPane.add(numberLabel, 0, i);
        }

        for (int i = 0; i < rowsCount; i++) {
            for (int j = 0; j < columnsCount; j++) {

                // Device cells start empty. dp.row and dp.column are zero-based device
                // coordinates, while the grid column is j+1 because column 0 holds the labels.
                DevicePane dp = new DevicePane(null);
                dp.column = j;
                dp.row = i;
                dp.setOnMouseClicked((e) -> {
                    DevicePane d = (DevicePane) e.getSource();
                    Device device = d.getDevice();
                    if (e.getButton() == MouseButton.SECONDARY && isUnlock) {
                        // Only Target devices become editor actions. On an empty or non-target
                        // cell, a right click in editing mode does nothing.
                        if (isEnableEditind && isEditorVisible()) {
                            if (device != null && device instanceof Target) {
                                ExeAction action = new ExeAction(0, 0, device.address, device.macL);
                                editor.addAction(action);
                            }
                        } else {
                            // Reached whenever the field is unlocked but not editing, including on
                            // an empty cell, where device is null.
                            Dialogs.showAdrSettingsScreen(device);
                        }
                    } else if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2 && !isEnableEditind && !isEditorVisible() && !isUnlock && device != null) {
                        if (device instanceof Target) {
                            TargetState state = ((Target) device).state;
                            // Hidden targets are switched to cannon mode with 3600, and shown
                            // targets are hidden. Any other state sends nothing.
                            if (state == TargetState.HIDDEN || state.isShown()) {
                                byte[] request = state == TargetState.HIDDEN ? LLRequestBuilder
                                        .setTargetMode((byte) device.address, device.configuration.line, FireMode.CANNON, 3600)
                                        : LLRequestBuilder.setHiding((byte) device.address, device.configuration.line);
                                // Sent with high priority and repeated Settings.hiRepeaterCount
                                // times.
                                SerialService.getInstance().sendMessage(request, SerialService.MessagePrio.HI, Settings.hiRepeaterCount);
                                System.out.println("Target");
                            }
                        } else if (device instanceof Truck2) {
                            Dialogs.showSpeedSettingsScreen(device);
                            System.out.println("Truck2");
                        } else {
                            System.out.println("Truck");
                        }
                    }
                });
                workGridPane.add(dp, j + 1, i);
            }
        }

        mainHBox = new HBox();
        mainHBox.setSpacing(0);
        mainHBox.setAlignment(Pos.TOP_RIGHT);
        mainHBox.getChildren().add(workGridPane);

        editor = new ExeEditor();

        HBox.setHgrow(workGridPane, Priority.ALWAYS);
        HBox.setHgrow(editor, Priority.NEVER);

        getChildren().add(mainHBox);
        mainHBox.setStyle("-fx-background-color:" + Settings.workFieldBgColor + ";");
        String style = "-fx-background-color: transparent;"
                + "-fx-grid-lines-visible:true;";
        // map.png is looked up relative to the working directory. Without it the grid keeps only
        // its transparent background and grid lines.
        if (new File("map.png").exists()) {
            style += "-fx-background-image: url(\"file:map.png\");";
            style += "-fx-background-position: left 29% top 0px;"
                    + "-fx-background-repeat: no-repeat;"
                    + "-fx-background-size: 85% 100%;";
        }
        workGridPane.setStyle(style);

        AnchorPane.setTopAnchor(mainHBox, 0.0);
        AnchorPane.setBottomAnchor(mainHBox, 0.0);
        AnchorPane.setLeftAnchor(mainHBox, 0.0);
        AnchorPane.setRightAnchor(mainHBox, 0.0);

        workGridPane.setOnDragOver((event) -> {
            if (!isUnlock)
                return;
            Dragboard dragboard = event.getDragboard();
            // Only unlocked drags whose string contains "macL:" are accepted, and only as MOVE.
            if (dragboard.hasString() && dragboard.getString().contains("macL:")) {
                event.acceptTransferModes(TransferMode.MOVE);
                event.consume();
            }
        });

        workGridPane.setOnDragDropped((event) -> {
            if (!isUnlock)
                return;
            Dragboard dragboard = event.getDragboard();
            boolean success = false;
            Node node = event.getPickResult().getIntersectedNode();
            if (dragboard.hasString() && dragboard.getString().contains("macL:")) {
                // Indexes come from the node under the pointer. A node with no grid index counts
                // as column or row 0.
                Integer cIndex = GridPane.getColumnIndex(node);
                Integer rIndex = GridPane.getRowIndex(node);

                int position = cIndex == null ? 0 : cIndex;
                int line = rIndex == null ? 0 : rIndex;

                System.out.println("TRY TO DROP at: " + position + ":" + line + ":" + dragboard.getString());
                // Position 0 is the label column and anything above columnsCount is the control
                // column, so both are rejected.
                if (!(position != 0 && position <= columnsCount)) {
                    System.out.println("OUT of RANGE at: " + position + ":" + line + ":" + dragboard.getString());
                    success = false;
                } else {
                    // Everything other than the "macL:" prefix must be an integer, otherwise
                    // Integer.valueOf throws. Dropping on grid column 3, row 2 calls
                    // updateDeviceWhere(macL, 2, 2), because the device column is position minus
                    // one.
                    int macL = Integer.valueOf(dragboard.getString().replace("macL:", ""));
                    Device d = DeviceService.getInstance().updateDeviceWhere(macL, line, position - 1);
                    if (d != null) {
                        d.reset();
                    }
                    updateControlButtons();
                    success = true;
                }
            }
            event.setDropCompleted(success);
            event.consume();
        });

        // Ticks every 500 ms for the life of the pane and skips the redraw while no update has
        // been flagged.
        refreshTimer = new Timeline(new KeyFrame(Duration.millis(500), e -> {
            if (!sheduleUpdate)
                return;

            Platform.runLater(() -> {
                updateAllDevices();
                updateControlButtons();
            });
        }));
        refreshTimer.setCycleCount(Timeline.INDEFINITE);
        refreshTimer.play();
    }

    @Override
    public void resize(double width, double height) {
        super.resize(width, height);
        // Cell size is read from the first device column and from row constraint 1. The second of
        // these needs at least two rows, or get(1) throws.
        DoubleProperty columnWidth = workGridPane.getColumnConstraints().get(1).percentWidthProperty();
        DoubleProperty rowHeight = workGridPane.getRowConstraints().get(1).percentHeightProperty();

        final double ccw = columnWidth.doubleValue();
        final double rhw = rowHeight.doubleValue();

        double w = workGridPane.widthProperty().doubleValue();
        double h = workGridPane.heightProperty().doubleValue();

        workGridPane.getChildren().forEach((node) -> {
            if (node instanceof DevicePane) {
                ((DevicePane) node).setPrefSize(w * ccw * 0.01, h * rhw * 0.01);
            } else if (node instanceof Label) {
                ((Label) node).setPrefSize(w * ccw * 0.01, h * rhw * 0.01);
                ((Label) node).setFont(Font.font("Courier New", FontWeight.BOLD, h * rhw * 0.01 * 0.6));

            }
        });
    }

    public void setEditorVisible(boolean state) {
        if (!state && isEditorVisible()) {
            // The editor is always the second child of mainHBox, so index 1 removes it.
            mainHBox.getChildren().remove(1);
        } else if (state && !isEditorVisible()) {
            mainHBox.getChildren().add(editor);
        }
        mainHBox.layout();
    }

    public boolean isEditorVisible() {
        // Visibility is inferred from the child count: the grid alone is 1, grid plus editor is 2.
        return mainHBox.getChildren().size() == 2;
    }

    public void setEnableEditing(boolean state) {
        if (isUnlock) {
            this.isEnableEditind = state;
        } else {
            this.isEnableEditind = false;
        }
    }

    public void setUnlock(boolean state) {
        this.isUnlock = state;
        // Unlock state is pushed to the editor and to every device pane, so all of them agree.
        editor.setEnableEditing(state);
        workGridPane.getChildren().forEach((node) -> {
            if (node instanceof DevicePane) {
                DevicePane dp = (DevicePane) node;
                dp.setUnlock(state);
            }
        });
    }

    public boolean isUnlock() {
        return isUnlock;
    }

    /**
     * Visits every device pane that checkPosition matches for the device. An occupied match logs a
     * message and turns the result to false, and an empty match takes the device. It returns true
     * only when no occupied match was found.
     */
    private boolean addDevice(Device device) {
        _addDeviceState = true;
        workGridPane.getChildren().forEach((node) -> {
            if (node instanceof DevicePane) {
                DevicePane dp = (DevicePane) node;
                Device d = dp.getDevice();
                if (d != null && device.checkPosition(dp.row, dp.column)) {
                    LogService.write("You cant paste this item here");
                    _addDeviceState = false;
                } else {
                    if (device.checkPosition(dp.row, dp.column)) {
                        dp.updateWith(device);
                    }
                }
            }
        });
        return _addDeviceState;
    }

    private void updateDevice(Device device) {
        workGridPane.getChildren().forEach((node) -> {
            if (node instanceof DevicePane) {
                DevicePane dp = (DevicePane) node;
                Device d = dp.getDevice();
                // Panes are matched by macL. If the device still belongs at this cell, the pane is
                // refreshed with the object it already holds. Otherwise the cell is cleared and
                // the device is placed through addDevice.
                if (d != null && device.macL == d.macL) {
                    if (device.checkPosition(dp.row, dp.column)) {
                        dp.updateWith(d);
                    } else {
                        dp.updateWith(null);
                        addDevice(device);
                    }
                }
                // Empty cells at the device's position are filled as well.
                if (d == null && device.checkPosition(dp.row, dp.column)) {
                    addDevice(device);
                }
            }
        });
    }

    private void updateAllDevices() {
        workGridPane.getChildren().forEach((node) -> {
            if (!(node instanceof DevicePane))
                return;

            DevicePane dp = (DevicePane) node;
            Device d = dp.getDevice();

            if (d != null) {
                // A device whose position no longer matches its cell is cleared here and re-placed
                // wherever checkPosition now matches.
                if (d.checkPosition(dp.row, dp.column)) {
                    dp.updateWith(d);
                } else {
                    dp.updateWith(null);
                    addDevice(d);
                }
            } else {
                // Empty cells ask DeviceService which device belongs at their row and column.
                Device device = DeviceService.getInstance().getDeviceAt(dp.row, dp.column);
                if (device != null)
                    addDevice(device);
            }
        });
    }

    private void updateControlButtons() {
        workGridPane.getChildren().forEach((node) -> {
            if (node instanceof WFControlButton) {
                WFControlButton wfcb = (WFControlButton) node;
                int rowIndex = wfcb.rowIndex;
                boolean isAvailableTargets = DeviceService.getInstance().targets.stream().anyMatch(target -> target.configuration.line == (byte) rowIndex);
                boolean isAvailableTrucks = DeviceService.getInstance().trucks.stream().anyMatch(trucks -> trucks.configuration.line == (byte) rowIndex);
                // Visibility codes are 2 for lines with trucks, 1 for lines with only targets and
                // 0 for empty lines. Lines are compared after a byte cast of the row index.
                if (isAvailableTrucks)
                    wfcb.visibility = 2;
                else if (isAvailableTargets)
                    wfcb.visibility = 1;
                else
                    wfcb.visibility = 0;
                wfcb.updateButtons();
            }
        });
    }

    @Override
    public void deviceServiceDidAddDevice(Device d) {
        // Unconfigured devices have no position, so they are not placed.
        if (!d.isConfigured())
            return;

        addDevice(d);
        updateControlButtons();
    }

    @Override
    public void deviceServiceDidUpdateDevice(Device d) {
        if (!d.isConfigured())
            return;

        // Redrawing is deferred to refreshTimer instead of being done per update.
        sheduleUpdate = true;
    }

    @Override
    public void deviceServiceDidRemoveDevice(Device d) {
        // Removal matches by macL and does not check isConfigured, so any pane holding the device
        // is cleared.
        workGridPane.getChildren().forEach((node) -> {
            if (node instanceof DevicePane) {
                DevicePane dp = (DevicePane) node;
                Device _d = dp.getDevice();
                if (_d != null && d.macL == _d.macL) {
                    dp.updateWith(null);
                }
            }
        });
        updateControlButtons();
    }
}
