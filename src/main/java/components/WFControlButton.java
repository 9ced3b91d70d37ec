/*
 * A JavaFX row of small buttons for one work-field line (rowIndex) that sends serial commands:
 * show or hide for targets, or move left, right or stop for a truck, with a toggle that picks the
 * up or down variant of the moves. The public visibility field decides which group of buttons
 * updateButtons puts on the row. That method rebuilds the children each time and always ends the
 * row with a label counting the targets configured on this line. Callers that change visibility
 * must then call updateButtons before the change appears.
 */
package components;

import bo.FireMode;
import bo.LLRequestBuilder;
import bo.MoveType;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import polygon.DeviceService;
import polygon.SerialService;
import polygon.Settings;

public class WFControlButton extends HBox {
    public int rowIndex = 0;
    /**
     * -1 selects the DOWN move variants and the down-arrow icon; any other value (the toggle only
     * ever sets 1) selects the UP variants.
     */
    private int centerButtonType = -1;
    /**
     * 1 shows the up and down buttons, 2 shows left, direction, stop and right, and any other
     * value shows only the count label; only updateButtons reads it.
     */
    public int visibility = 0;
    private final Label labelTarget;
    private final Button up;
    private final Button down;
    private final Button left;
    private final Button right;
    private final Button stop;
    private final Button moveDirection;
    /**
     * Both flags are reset to false at the start of every updateButtons call, so the checks on
     * them there always pass.
     */
    private boolean addedForTarget = false;
    private boolean addedForTruck = false;

    public WFControlButton(int rowIndex) {
        super();
        this.rowIndex = rowIndex;
        setPadding(new Insets(0, 5, 0, 5));
        setSpacing(5);
        setAlignment(Pos.CENTER_LEFT);
        setStyle("-fx-background-color:" + Settings.workFieldBgColor + ";");

        labelTarget = new Label("10");
        labelTarget.setFont(Font.font("Courier New", FontWeight.BOLD, 14));

        up = new Button();
        // Every command is queued at HI priority with Settings.hiRepeaterCount repeats and
        // addressed by this row's index cast to a byte.
        up.setOnAction(e -> {
            // show all packet
            SerialService.getInstance().sendMessage(LLRequestBuilder.setTargetMode((byte) 0, (byte) rowIndex, FireMode.OFF, 3600), SerialService.MessagePrio.HI, Settings.hiRepeaterCount);
            System.out.println("TEST: UP" + rowIndex);
        });
        down = new Button();
        down.setOnAction(e -> {
            // hide all packet
            SerialService.getInstance().sendMessage(LLRequestBuilder.setHiding((byte) 0, (byte) rowIndex), SerialService.MessagePrio.HI, Settings.hiRepeaterCount);
            System.out.println("TEST: DOWN" + rowIndex);
        });
        left = new Button();
        left.setOnAction(e -> {
            // move Left packet
            MoveType move = centerButtonType == -1 ? MoveType.LEFT_DOWN : MoveType.LEFT_UP;
            SerialService.getInstance().sendMessage(LLRequestBuilder.setMoveTruck((byte) 0, (byte) rowIndex, move), SerialService.MessagePrio.HI, Settings.hiRepeaterCount);
            System.out.println("TEST: LEFT" + rowIndex + "type: " + move.name());
        });
        stop = new Button();
        stop.setOnAction(e -> {
            // move Stop
            SerialService.getInstance().sendMessage(LLRequestBuilder.setMoveTruck((byte) 0, (byte) rowIndex, MoveType.STOP), SerialService.MessagePrio.HI, Settings.hiRepeaterCount);
            System.out.println("TEST: STOP" + rowIndex);
        });
        moveDirection = new Button();
        moveDirection.setOnAction(e -> {
            // move Direction
            if (centerButtonType == -1)
                centerButtonType = 1;
            else
                centerButtonType = -1;
            // Needed to swap the direction icon; it also rebuilds the row and recounts the
            // targets.
            updateButtons();
            System.out.println("TEST: MOVE_DIR" + rowIndex);
        });
        right = new Button();
        right.setOnAction(e -> {
            // move Right packet
            MoveType move = centerButtonType == -1 ? MoveType.RIGHT_DOWN : MoveType.RIGHT_UP;
            SerialService.getInstance().sendMessage(LLRequestBuilder.setMoveTruck((byte) 0, (byte) rowIndex, move), SerialService.MessagePrio.HI, Settings.hiRepeaterCount);
            System.out.println("TEST: RIGHT" + rowIndex);
        });

        Button[] buttons = {up, down, left, moveDirection, right, stop};
        for (Button button : buttons) {
            // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so min and max follow the 25x25
            // preferred size and the HBox neither stretches nor shrinks the buttons.
            button.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
            button.setMinSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
            button.setPrefSize(25, 25);
        }
        labelTarget.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        labelTarget.setMinSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        labelTarget.setPrefSize(15, 25);
        // At construction visibility is still 0, so this first build holds only the count label.
        updateButtons();
    }

    public void updateButtons() {
        up.setGraphic(Settings.getImage("upArrow", 15));
        down.setGraphic(Settings.getImage("downArrow", 15));
        left.setGraphic(Settings.getImage("leftArrow", 15));
        stop.setGraphic(Settings.getImage("unAttention", 15));
        moveDirection.setGraphic(Settings.getImage(centerButtonType == -1 ? "downArrow" : "upArrow", 15));
        right.setGraphic(Settings.getImage("rightArrow", 15));

        // Clearing first keeps the same nodes from being added twice, which JavaFX rejects with an
        // exception.
        getChildren().clear();
        addedForTarget = false;
        addedForTruck = false;
        if (visibility == 1 && !addedForTarget) {
            getChildren().add(up);
            getChildren().add(down);
            addedForTarget = true;
        } else if (visibility == 2 && !addedForTruck) {
            getChildren().add(left);
            getChildren().add(moveDirection);
            getChildren().add(stop);
            getChildren().add(right);
            addedForTruck = true;
        }

        // Counts targets whose configuration.line equals rowIndex; three matches show "3", and
        // zero shows an empty label instead of "0".
        long targetsCount = DeviceService.getInstance().targets.stream()
                .filter(target -> target.configuration.line == rowIndex)
                .count();
        labelTarget.setText(targetsCount > 0 ? String.format("%d", targetsCount) : "");
        getChildren().add(labelTarget);
    }

    /**
     * True when at least one truck on this row's line reports that it is moving.
     */
    private boolean isMoving() {
        return DeviceService.getInstance().trucks.stream()
                .filter(truck -> truck.configuration.line == rowIndex && truck.state.isMoving())
                .count() != 0;
    }

}
