/*
 * Backs the device settings form. initialize runs during FXML loading: it fills the combo boxes
 * with fixed choices and defaults, fixes grid rows at 40 px, and keeps the speed slider and speed
 * text field in step. The caller then sets the public enable flags, calls setParrentStage and then
 * setConfiguration. setConfiguration copies a DeviceConfiguration into the controls, collapses the
 * grid rows that do not apply to the device type, and sizes the stage from the remaining row
 * heights. The save handler writes the controls back into that same configuration object. Both
 * button handlers set a result flag and close the window, and the caller reads that flag
 * afterwards.
 */
package polygon;

import bo.DeviceConfiguration;
import bo.DeviceType;
import bo.FireMode;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

public class FXMLDeviceSettingsController
    implements Controller {
  /**
   * Result flags that the caller reads after the window closes; both start false and are only ever
   * set to true.
   */
  public boolean shouldDeleteAfterClose = false;
  public boolean shouldSaveAfterClose = false;
  /**
   * Caller-set options. initialize runs before the caller can change them, so they take effect
   * only through setConfiguration, which reapplies them.
   */
  public boolean shouldEnableDelete = true;
  public boolean shouldEnableChannel = true;
  /**
   * Holds the exact object given to setConfiguration; saving mutates it in place rather than
   * building a new one.
   */
  public DeviceConfiguration configuration;
  private Stage stage;

  @FXML
  private GridPane gridPane;

  @FXML
  private ComboBox comboChannelNumber;

  @FXML
  private ComboBox comboTargetType;

  @FXML
  private ComboBox comboImitation;

  @FXML
  private ComboBox comboShowMode;

  @FXML
  private ComboBox comboInternalSensor;

  @FXML
  private ComboBox comboTruckControl;

  @FXML
  private TextField textTimeToShow;

  @FXML
  private TextField textSpeed;

  @FXML
  private Slider sliderSpeed;

  @FXML
  private Button saveButton;

  @FXML
  private Button deleteButton;

  /**
   * Each labelN is hidden by the hide helpers together with grid row N.
   */
  @FXML
  private Label label0;
  @FXML
  private Label label1;
  @FXML
  private Label label2;
  @FXML
  private Label label3;
  @FXML
  private Label label4;
  @FXML
  private Label label5;
  @FXML
  private Label label6;
  @FXML
  private Label label7;

  /**
   * The window is found through saveButton's scene, which is the same window that holds the delete
   * button.
   */
  @FXML
  private void
  deleteButtonHandler(ActionEvent event) {
    this.shouldDeleteAfterClose = true;

    Stage stage =
        (Stage)this.saveButton.getScene().getWindow();
    stage.close();
  }

  @FXML
  private void
  saveButtonHandler(ActionEvent event) {
    this.shouldSaveAfterClose = true;

    // Read data from controls into the configuration
    this.configuration.channel =
        ((Integer)this.comboChannelNumber.getValue())
            .byteValue();
    // showTime changes only when the text is all digits; for example, "15" gives 15, while "" or
    // "-3" keeps the previous value.
    this.configuration.showTime =
        !this.textTimeToShow.getText().matches("[0-9]+")
            ? this.configuration.showTime
            : Integer.valueOf(this.textTimeToShow.getText());
    this.configuration.fireMode =
        (FireMode)this.comboImitation.getValue();
    // The boolean settings come from comparing the chosen combo text with the fixed labels added
    // in initialize.
    this.configuration.isHard =
        "Важка".equals(this.comboTargetType.getValue()
                           .toString());
    this.configuration.isInternalSensorEnabled =
        "Ввімкнений".equals(this.comboInternalSensor
                                .getValue()
                                .toString());
    this.configuration.isTruckControlEnabled =
        "Так".equals(
            this.comboTruckControl.getValue().toString());
    this.configuration.isShowUntilHit =
        "До першого враження"
            .equals(this.comboShowMode.getValue()
                        .toString());
    // The slider value is clamped to 1..10 before the byte cast; for example, 0 becomes 1 and 12
    // becomes 10.
    this.configuration.speed =
        (byte)Math.min(10,
                       Math.max(
                           1,
                           sliderSpeed.valueProperty()
                               .intValue()));

    Stage stage =
        (Stage)this.saveButton.getScene().getWindow();
    stage.close();
  }

  /**
   * Called by FXMLLoader during load(), before the caller gets the controller, so no configuration
   * or stage is available yet.
   */
  public void
  initialize(URL url, ResourceBundle rb) {
    ObservableList<Integer> channels =
        FXCollections.observableArrayList();
    // Channels run from the minimum inclusive to the maximum exclusive; for example, min 1 and max
    // 5 give 1..4. If min >= max, the list is empty and channels.get(0) throws.
    for (int i = Settings.getInstance()
                     .getChannelMinNumber();
         i <
         Settings.getInstance().getChannelMaxNumber();
         i++) {
      channels.add(i);
    }
    this.comboChannelNumber.setItems(channels);
    this.comboChannelNumber.setValue(channels.get(0));

    ObservableList<Integer> lines =
        FXCollections.observableArrayList();
    for (int i = Settings.getInstance()
                     .getChannelMinLine();
         i <
         Settings.getInstance().getChannelMaxLine();
         i++) {
      lines.add(i);
    }

    ObservableList<FireMode> imitations =
        FXCollections.observableArrayList(
            FireMode.getAllModes());
    this.comboImitation.setItems(imitations);

    this.textTimeToShow.setText("0");

    ObservableList<String> truckControls =
        FXCollections.observableArrayList("Так", "Ні");
    this.comboTruckControl.setItems(truckControls);

    ObservableList<String> showModes =
        FXCollections.observableArrayList(
            "До першого враження", "Підрахунок вражень");
    this.comboShowMode.setItems(showModes);

    ObservableList<String> internalSensors =
        FXCollections.observableArrayList("Ввімкнений",
                                          "Вимкнений");
    this.comboInternalSensor.setItems(internalSensors);

    // Set default
    this.comboShowMode.setValue(
        "До першого враження");
    this.comboInternalSensor.setValue("Ввімкнений");

    // Set default
    this.comboTruckControl.setValue("Так");

    ObservableList<String> targetTypes =
        FXCollections.observableArrayList("Легка",
                                          "Важка");
    this.comboTargetType.setItems(targetTypes);
    this.comboTargetType.setValue(
        "Важка");

    this.comboTargetType.setEditable(false);

    // Every row is fixed at 40 px here; setConfiguration later sets some rows to 0 and sums the
    // preferred heights to size the window.
    for (int i = 0;
         i < this.gridPane.getRowConstraints().size();
         i++) {
      this.gridPane.getRowConstraints()
          .get(i)
          .setMaxHeight(40);
      this.gridPane.getRowConstraints()
          .get(i)
          .setMinHeight(40);
      this.gridPane.getRowConstraints()
          .get(i)
          .setPrefHeight(40);
    }

    // Slider numbers should be sync with text values
    this.sliderSpeed.valueProperty().addListener(
        (observable, oldValue, newValue) -> {
          String newStrValue =
              String.valueOf(newValue.intValue());
          if (newStrValue.equals(this.textSpeed.getText()))
            return;

          this.textSpeed.textProperty().setValue(
              String.valueOf(newValue.intValue()));
        });

    this.textSpeed.textProperty().addListener(
        (observable, oldValue, newValue) -> {
          // Empty text moves the slider to 1 but leaves the field empty.
          if (newValue.isEmpty()) {
            // field is empty, bad
            this.sliderSpeed.setValue(1);
            return;
          }

          try {
            int newIntValue =
                Integer.parseInt(newValue);
            // For example, typing "15" sets the slider to 10. The slider listener then writes "10"
            // back, and this listener runs again, finds the values equal and stops.
            if (newIntValue > 10) {
              this.sliderSpeed.setValue(10);
              return;
            }

            String sliderValueTest = String.valueOf(
                this.sliderSpeed.valueProperty()
                    .getValue()
                    .intValue());
            if (newValue.equals(sliderValueTest))
              return;

            // Values below 1 are passed through unchanged; only the save handler clamps them to 1.
            this.sliderSpeed.setValue(newIntValue);
          } catch (NumberFormatException e) {
            // wrong number, return default value
            this.sliderSpeed.setValue(1);
          }
        });

    // At this point shouldEnableDelete still has its default true; setConfiguration applies the
    // caller's value.
    this.deleteButton.setVisible(
        this.shouldEnableDelete);
  }

  @Override
  public void setParrentStage(Stage stage) {
    this.stage = stage;
  }

  /**
   * Must be called after setParrentStage, because it sets the title and height of this.stage.
   */
  public void
  setConfiguration(String title,
                   DeviceConfiguration configuration,
                   DeviceType type) {
    this.configuration = configuration;

    // Speed controls start hidden and are shown only for TRUCK2.
    this.textSpeed.setVisible(false);
    this.sliderSpeed.setVisible(false);

    String titlePrefix = "";

    // A null type gets the same prefix and rows as the default platform case.
    if (null == type) {
      titlePrefix = "Платформа ";

      hideRowsForTruck();
    } else {
      switch (type) {
      case TARGET:
        titlePrefix = "Мішенева установка ";
        hideRowsForTarget();
        break;

      case TRUCK2:
        titlePrefix = "Платформа2 ";

        this.textSpeed.setVisible(true);
        this.sliderSpeed.setVisible(true);

        hideRowsForTruck2();
        break;

      default:
        titlePrefix = "Платформа ";

        hideRowsForTruck();
        break;
      }
    }

    this.stage.setTitle(titlePrefix + title);

    this.comboChannelNumber.setValue(
        (int)configuration.channel);
    this.comboImitation.setValue(
        configuration.fireMode);
    this.textTimeToShow.setText(
        "" + configuration.showTime);
    this.comboTargetType.setValue(
        configuration.isHard ? "Важка" : "Легка");
    this.comboShowMode.setValue(
        configuration.isShowUntilHit
            ? "До першого враження"
            : "Підрахунок вражень");
    this.comboInternalSensor.setValue(
        configuration.isInternalSensorEnabled
            ? "Ввімкнений"
            : "Вимкнений");
    this.comboTruckControl.setValue(
        configuration.isTruckControlEnabled ? "Так"
                                            : "Ні");

    this.textSpeed.setText("" + configuration.speed);
    this.sliderSpeed.setValue(configuration.speed);

    // These controls stay visible only for TARGET, even though their rows were already collapsed
    // for the other types.
    this.comboImitation.setVisible(type ==
                                   DeviceType.TARGET);
    this.comboShowMode.setVisible(type ==
                                  DeviceType.TARGET);
    this.comboInternalSensor.setVisible(
        type == DeviceType.TARGET);
    this.comboTruckControl.setVisible(type ==
                                      DeviceType.TARGET);
    this.comboTargetType.setVisible(type ==
                                    DeviceType.TARGET);
    this.textTimeToShow.setVisible(type ==
                                   DeviceType.TARGET);

    // The height is 50 px plus every row's preferred height. For example, eight 40 px rows with
    // row 1 collapsed for a target give 50 + 7 × 40 = 330.
    double height = 50;
    for (int i = 0;
         i < this.gridPane.getRowConstraints().size();
         i++) {
      height += this.gridPane.getRowConstraints()
                    .get(i)
                    .getPrefHeight();
    }
    this.deleteButton.setVisible(
        this.shouldEnableDelete);
    this.stage.setHeight(height);
  }

  /**
   * Collapses rows 2 through second-to-last, leaving rows 0 and 1 and the last row; row 0 also
   * collapses when the channel is disabled.
   */
  private void hideRowsForTruck2() {
    hideChannelRow();

    for (int i = 2;
         i <
         this.gridPane.getRowConstraints().size() - 1;
         i++) {
      this.gridPane.getRowConstraints()
          .get(i)
          .setMinHeight(0);
      this.gridPane.getRowConstraints()
          .get(i)
          .setMaxHeight(0);
      this.gridPane.getRowConstraints()
          .get(i)
          .setPrefHeight(0);
    }
    this.label2.setVisible(false);
    this.label3.setVisible(false);
    this.label4.setVisible(false);
    this.label5.setVisible(false);
    this.label6.setVisible(false);
    this.label7.setVisible(false);
  }

  /**
   * Collapses rows 1 through second-to-last, so only the channel row and the last row can remain.
   */
  private void hideRowsForTruck() {
    hideChannelRow();

    for (int i = 1;
         i <
         this.gridPane.getRowConstraints().size() - 1;
         i++) {
      this.gridPane.getRowConstraints()
          .get(i)
          .setMinHeight(0);
      this.gridPane.getRowConstraints()
          .get(i)
          .setMaxHeight(0);
      this.gridPane.getRowConstraints()
          .get(i)
          .setPrefHeight(0);
    }
    this.label1.setVisible(false);
    this.label2.setVisible(false);
    this.label3.setVisible(false);
    this.label4.setVisible(false);
    this.label5.setVisible(false);
    this.label6.setVisible(false);
    this.label7.setVisible(false);
  }

  /**
   * Only row 1 is collapsed for targets; row 0 follows the channel flag.
   */
  private void hideRowsForTarget() {
    hideChannelRow();

    this.gridPane.getRowConstraints()
        .get(1)
        .setMinHeight(0);
    this.gridPane.getRowConstraints()
        .get(1)
        .setMaxHeight(0);
    this.gridPane.getRowConstraints()
        .get(1)
        .setPrefHeight(0);
    this.label1.setVisible(false);
  }

  /**
   * The channel combo's visibility follows shouldEnableChannel, and row 0 collapses only when that
   * flag is false.
   */
  private void hideChannelRow() {
    this.comboChannelNumber.setVisible(
        this.shouldEnableChannel);
    if (this.shouldEnableChannel)
      return;

    this.gridPane.getRowConstraints()
        .get(0)
        .setMinHeight(0);
    this.gridPane.getRowConstraints()
        .get(0)
        .setMaxHeight(0);
    this.gridPane.getRowConstraints()
        .get(0)
        .setPrefHeight(0);
    this.label0.setVisible(false);
  }
}
