/*
 * Shows one grid cell that may hold a device: an image plus two right-aligned labels whose text
 * depends on the device's type and configuration. The constructor builds the three children, lays
 * them out, then binds the device through updateWith, which also sets the background and
 * visibility. Each width, height or preferred-size change reruns updateLayout, which scales the
 * font, image and label positions from the preferred size. When unlocked, dragging the cell starts
 * a move carrying the device's macL as text. When locked, hovering opens an info popup stored on
 * the device, and leaving the cell closes it.
 */
package components;

import bo.Device;
import bo.Target;
import bo.Truck;
import bo.Truck2;

import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Pane;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;

import polygon.Polygon;
import polygon.Settings;

public class DevicePane extends Pane {

    private Device device;
    private final ImageView deviceImageView;
    private final Label titleLabel;
    private final Label subTitleLabel;
    /**
     * Switches between two modes: true allows dragging, false allows the hover popup.
     */
    private boolean isUnlock = false;

    public int row = 0;
    public int column = 0;

    public DevicePane(Device device) {

        deviceImageView = new ImageView();
        deviceImageView.setPreserveRatio(false);
        titleLabel = new Label("  ");
        titleLabel.setTextAlignment(TextAlignment.RIGHT);
        subTitleLabel = new Label("  ");
        subTitleLabel.setTextAlignment(TextAlignment.RIGHT);

        getChildren().add(deviceImageView);
        getChildren().add(titleLabel);
        getChildren().add(subTitleLabel);

        // The device field is still null here, so the Truck-specific sizing only applies on the
        // next size change after updateWith.
        updateLayout();

        updateWith(device);

        this.setOnDragDetected((MouseEvent event) -> {
            if (isUnlock && this.device != null) {
                System.out.println("onDragDetected");
                Dragboard db = startDragAndDrop(TransferMode.MOVE);

                // The drag image is a snapshot of the whole cell at its current size, truncated to
                // whole pixels.
                WritableImage writableImage = new WritableImage((int) this.getWidth(), (int) getHeight());
                this.snapshot(null, writableImage);

                ClipboardContent content = new ClipboardContent();

                // Only a string naming the device by its macL travels with the drag, not the
                // device object.
                content.putString("macL:" + this.device.macL);
                db.setContent(content);

                db.setDragView(writableImage);

                event.consume();
            }
        });

        this.setOnMouseEntered(event -> {
            if (isUnlock || this.device == null) {
                return;
            }

            // The device's relatedPopup acts as a guard, so at most one popup is opened per device
            // through this handler while one is open.
            if (this.device.relatedPopup != null){
                return;
            }

            DeviceInfoPopupControl popup = new DeviceInfoPopupControl(this.device);
            popup.setHideOnEscape(true);
            popup.setAutoHide(true);
            this.device.relatedPopup = popup;

            // parentY is the screen position of the pane's bottom edge, found by adding the window
            // origin to the pane's layout position.
            double parentY = Polygon.stage.getScene().getWindow().getY() + this.getLayoutY() + this.getHeight();
            double parentX = Polygon.stage.getScene().getWindow().getX() + this.getLayoutX();

            // Place the popup below the pane when there is no room above it
            double offsetY = this.getLayoutY() < popup.getPHeight()? 2: -popup.getPHeight();

            // Place the popup to the left of the pane when it would run past the window's right edge
            double maxX = Polygon.stage.getScene().getWindow().getX() + Polygon.stage.getScene().getWindow().getWidth();
            // Example: window at x 0 and 800 wide, parentX 600, popup 200 wide, pane 50 wide: 850
            // > 800, so offsetX is -198 and the popup sits left of the pane.
            double offsetX = parentX + popup.getPWidth() + this.getWidth() > maxX? -popup.getPWidth() + 2: this.getWidth() - 2;

            popup.show(Polygon.stage.getScene().getWindow());

            popup.setAnchorY(parentY + offsetY);
            popup.setAnchorX(parentX + offsetX);
        });

        this.setOnMouseExited(event -> {
            if (this.device == null){
                return;
            }

            if (this.device.relatedPopup == null) {
                return;
            }

            // The reference is cleared so the next mouse entry builds a fresh popup. This runs
            // even when unlocked.
            this.device.relatedPopup.hide();
            this.device.relatedPopup = null;
        });
    }

    @Override
    protected void setWidth(double value) {
        super.setWidth(value);
        updateLayout();
    }

    @Override
    protected void setHeight(double value) {
        super.setHeight(value);
        updateLayout();
    }

    @Override
    public void setPrefSize(double prefWidth, double prefHeight) {
        super.setPrefSize(prefWidth, prefHeight);
        updateLayout();
    }

    public final Device getDevice(){
        return device;
    }

    public void setUnlock(boolean state){
        isUnlock = state;
    }

    public final void updateWith(Device device){
        this.device = device;

        boolean isDeviceExists = device != null;
        // An occupied cell gets the work-field colour with "A0" appended. An empty cell is
        // transparent.
        this.setStyle(
                "-fx-background-color:" + (isDeviceExists? Settings.workFieldBgColor + "A0": "transparent")
        );
        deviceImageView.setVisible(isDeviceExists);
        titleLabel.setVisible(isDeviceExists);
        subTitleLabel.setVisible(isDeviceExists);

        if (isDeviceExists) {
            // An unconfigured device still shows its image but leaves both labels blank.
            if (device.isConfigured()) {
                if (device instanceof Target) {
                    Target t = (Target) device;
                    this.titleLabel.setText(t.configuration.isHard? " В": " Л");
                } else {
                    titleLabel.setText(device instanceof Truck2 ? "ДН" : " Д");
                }
                // The subtitle is the device address in decimal.
                this.subTitleLabel.setText(String.format("%d", device.address));
            } else {
                this.titleLabel.setText("");
                this.subTitleLabel.setText("");
            }
            this.deviceImageView.setImage(Settings.getImage(device.getImage()).getImage());
        } else {
            titleLabel.setText("");
            subTitleLabel.setText("");
        }
    }

    private void updateLayout() {
        double height = this.getPrefHeight();
        double width = this.getPrefWidth();

        // Example: a preferred height of 100 gives paddings 5 and font size 18, while a height of
        // 20 gives paddings 2 and font size 10.
        double paddings = Math.max(2, height / 20.0);
        double fontSize = 8 + height / 10.0;
        double deviceImageMul = 0.6;

        Font font = Font.font("Courier New", FontWeight.BOLD, fontSize);
        titleLabel.setFont(font);
        subTitleLabel.setFont(font);

        // The image is a square of 0.6 of the shorter side. For 100 by 80 that is 48 by 48, and a
        // Truck is stretched to 72 tall.
        double minSize = width < height? width: height;
        double deviceHight = minSize * deviceImageMul;
        if(device != null && device instanceof Truck){
            deviceHight *= 1.5;
        }
        double deviceWidth = minSize * deviceImageMul;
        deviceImageView.setFitHeight(deviceHight);
        deviceImageView.setFitWidth(deviceWidth);

        // The image is bottom-aligned above the padding. If it is too tall to fit, its top is
        // clamped to the padding.
        deviceImageView.setLayoutY(Math.max(height - deviceHight - paddings, paddings));
        // The image is centred in the width left after the subtitle. Label widths come from the
        // last layout pass and are 0 before the first one.
        double imageXPos = Math.max((width - deviceWidth - subTitleLabel.getWidth()) / 2.0, paddings);
        deviceImageView.setLayoutX(imageXPos);

        double titleHight = fontSize * 1;
        double subTitleHight = fontSize * 1;

        // Both labels sit at the bottom, with the title one font-size row above the subtitle.
        titleLabel.setLayoutY(height - titleHight - subTitleHight - paddings);
        if(device != null && device instanceof Truck){
            // For a Truck, the title is placed relative to the image's centre instead of the right
            // edge.
            titleLabel.setLayoutX(imageXPos + deviceWidth / 2.0 - titleLabel.getWidth() / 1.5);
        }else{
            titleLabel.setLayoutX(width - titleLabel.getWidth() - paddings);
        }

        subTitleLabel.setLayoutY(height - subTitleHight - paddings);
        subTitleLabel.setLayoutX(width - subTitleLabel.getWidth() - paddings);
    }

}
