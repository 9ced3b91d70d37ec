/*
 * Main window controller. It builds the work field and the new-devices field and registers them,
 * and itself, as listeners on the device and serial services. Each toolbar button press becomes a
 * call on those services or on the field's script editor. Most handlers end in updateBottomMenu,
 * which recomputes icons and enabled states from the serial state, the running script and whether
 * refreshTimer exists. Synchronization polls the devices once a second until they report
 * synchronized or a timeout based on device count runs out.
 */
package polygon;

import bo.FireMode;
import bo.LLRequestBuilder;
import bo.XBeeMessage;

import components.NewDevicesField;
import components.WorkField;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.stage.Stage;
import javafx.util.Duration;

public class FXMLMainController implements Controller, SerialServiceListener {

    /**
     * Kept as a field so the lock toggle can flip its flag along with wf's.
     */
    private NewDevicesField ndf;
    /**
     * Owns the script editor used to load, save, select, start and stop scripts; updateBottomMenu
     * reads its lock flag and its editor state.
     */
    private WorkField wf;
    //Parrent stage for showing mods
    private Stage stage;
    //media player for bip event
    private MediaPlayer mediaPlayer;
    @FXML
    private VBox mainVBox;
    @FXML
    private Label exeTimeLabel;
    @FXML
    private Button upAllButton;
    @FXML
    private Button downAllButton;
    @FXML
    private Button settingsButton;
    @FXML
    private Button synhroButton;
    @FXML
    private Button lockButton;
    @FXML
    private Button newButton;
    @FXML
    private Button openButton;
    @FXML
    private Button saveButton;
    @FXML
    private Button exeEditButton;
    @FXML
    private Button exe1Button;
    @FXML
    private Button exe2Button;
    @FXML
    private Button exe3Button;
    @FXML
    private Button exe4Button;
    @FXML
    private Button bipButton;
    @FXML
    private Button exeStartButton;
    @FXML
    private Button exeStopButton;
    @FXML
    private Button rfButton;
    //Timeline for synchro after getting permission and its timeout
    private Timeline refreshTimer;
    /**
     * Seconds of polling left in the current synchronization, reduced by one on each one-second
     * tick.
     */
    private float synchro_timeout;

    @FXML
    private void handleUpAllButton(ActionEvent event) {
        // Builds the request with LLRequestBuilder and queues it at HI priority, passing
        // Settings.hiRepeaterCount; no button state changes here.
        SerialService.getInstance().sendMessage(LLRequestBuilder.setTargetMode((byte) -1, (byte) -1, FireMode.OFF, 3600), SerialService.MessagePrio.HI, Settings.hiRepeaterCount);
    }

    @FXML
    private void handleDownAllButton(ActionEvent event) {
        SerialService.getInstance().sendMessage(LLRequestBuilder.setHiding((byte) -1, (byte) -1), SerialService.MessagePrio.HI, Settings.hiRepeaterCount);
    }

    @FXML
    private void handleSettingsButton(ActionEvent event) {
        Dialogs.showDevicesTableScreen();
        // updateBottomMenu runs once the dialog call returns, so button states reflect any change
        // the dialog left behind.
        updateBottomMenu();
    }

    @FXML
    private void handleSynchroButton(ActionEvent event) {
        //reset all information and start timer on synchronization
        DeviceService.getInstance().resetAll();
        // The budget grows with the known device count: with 3 targets and 2 trucks it is 10 + 5 *
        // 2 = 20, so at most 20 one-second polls run before giving up.
        synchro_timeout = 10 + (DeviceService.getInstance().targets.size() + DeviceService.getInstance().trucks.size()) * 2;
        // Automatic refresh stays paused until the timeline ends, either because the devices are
        // synchronized or because the timeout ran out.
        RefreshService.getInstance().setEnable(false);
        //stop
        if (refreshTimer != null) {
            // Any previous timeline is stopped first, so two timers never poll and count down at
            // the same time.
            refreshTimer.stop();
        }
        refreshTimer = null;
        refreshTimer = new Timeline(new KeyFrame(Duration.millis(1000), timeEvent -> {
            Platform.runLater(() -> {
                //send request
                SerialService.getInstance().sendMessage(LLRequestBuilder.getAvailableTargetsAndTrucks(), SerialService.MessagePrio.HI, Settings.hiRepeaterCount);
                //decrease timeout
                synchro_timeout -= 1.0f;
                //check for timeout or synchronized
                if ((DeviceService.getInstance().isSynchronized()) || (synchro_timeout <= 0.0f)) {
                    // Clearing refreshTimer matters: updateBottomMenu treats a non-null timer as
                    // synchronizing and keeps many buttons disabled until it is null.
                    refreshTimer.stop();
                    refreshTimer = null;
                    RefreshService.getInstance().setEnable(true);
                }
                //update bottom menu
                updateBottomMenu();
            });
        }));
        //start
        refreshTimer.setCycleCount(Timeline.INDEFINITE);
        // Runs until the tick handler stops it; the first request goes out after one second, not
        // immediately.
        refreshTimer.play();
        //update bottom menu
        updateBottomMenu();
    }

    @FXML
    private void handleLockButton(ActionEvent event) {
        //toggle lock state of both fields
        wf.setUnlock(!wf.isUnlock());
        // Each flag is inverted separately, and the menu reads only wf's flag.
        ndf.setUnlock(!ndf.isUnlock());
        //update bottom menu
        updateBottomMenu();
    }

    @FXML
    private void handleNewButton(ActionEvent event) {
        // The device database is cleared only after confirmation; cancelling leaves the data and
        // the menu untouched.
        boolean state = Dialogs.showConfirmMessage("Очистити поле?", true);
        if (!state) {
            return;
        }
        DeviceService.getInstance().clearDB();
        //update bottom menu
        updateBottomMenu();
    }

    @FXML
    private void handleOpenButton(ActionEvent event) {
        // A null file returns early; otherwise the editor reloads its scripts only after unzipDB
        // has replaced the device data.
        File file = Dialogs.showFileSelector("Виберіть поле для відкриття", true);
        if (file == null) {
            return;
        }
        //read DB
        DeviceService.getInstance().unzipDB(file.getAbsolutePath());
        //load exe
        wf.editor.loadExe();
        //update bottom menu
        updateBottomMenu();
    }

    @FXML
    private void handleSaveButton(ActionEvent event) {
        // saveExe runs before zipDB, so pending editor changes are stored first; the menu is not
        // refreshed afterwards.
        File file = Dialogs.showFileSelector("Виберіть файл для збереження поля або введіть нову назву файлу", false);
        if (file == null) {
            return;
        }
        //save exe
        wf.editor.saveExe();
        //save devices information
        DeviceService.getInstance().zipDB(file.getAbsolutePath());
    }

    @FXML
    private void handleExeEditButton(ActionEvent event) {
        // Visibility is toggled and the current script is saved on every press, whether the editor
        // is opening or closing.
        wf.setEditorVisible(!wf.isEditorVisible());
        wf.editor.saveExe();
        //update bottom menu
        updateBottomMenu();
    }

    @FXML
    private void handleSelectExeButton(ActionEvent event) {
        if (event.getSource() instanceof Button) {
            Button b = (Button) event.getSource();
            // The button text is the 1-based script number, so text "3" selects index 2;
            // non-numeric text would throw NumberFormatException.
            selectExe(Integer.valueOf(b.getText()) - 1);
        }
    }

    private void selectExe(int number) {
        // The current script is saved before switching, so its edits stay under the old index; the
        // menu then recolours the selected button.
        wf.editor.saveExe();
        wf.editor.selectExe(number);
        updateBottomMenu();
    }

    @FXML
    private void handleBipButton(ActionEvent event) {
        // mediaPlayer is created only at startup when beep.mp3 exists, so if the file was absent
        // then, this button does nothing for the whole session.
        if (mediaPlayer == null) {
            return;
        }
        // If the file has vanished since startup, the old player is stopped and not replaced.
        mediaPlayer.stop();
        //reopen file, if exists
        if (new File("beep.mp3").exists()) {
            //play sound on press
            mediaPlayer.dispose();
            // A new player is built on each press, after the old one is disposed, so the sound
            // restarts from the beginning and picks up a replaced file.
            Media sound = new Media(new File("beep.mp3").toURI().toString());
            mediaPlayer = new MediaPlayer(sound);
            mediaPlayer.play();
        }
    }

    @FXML
    private void handleExeStartButton(ActionEvent event) {
        wf.editor.startExe();
        //update bottom menu
        updateBottomMenu();
    }

    @FXML
    private void handleExeStopButton(ActionEvent event) {
        wf.editor.stopExe();
        //update bottom menu
        updateBottomMenu();
    }

    @FXML
    private void handleRfButton(ActionEvent event) {
        Dialogs.showRfSettingsScreen();
    }

    @FXML
    private void handleOnKeyPressed(KeyEvent event) {
        // Editing is enabled only while Control is the pressed key; pressing any other key
        // disables it, and so does releasing any key.
        wf.setEnableEditing(event.getCode() == KeyCode.CONTROL);
    }

    @FXML
    private void handleOnKeyReleased(KeyEvent event) {
        wf.setEnableEditing(false);
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        //Enable refresh service
        RefreshService.getInstance().setEnable(true);
        //create new work field
        wf = new WorkField(16, 20);
        AnchorPane.setTopAnchor(wf, 0d);
        AnchorPane.setBottomAnchor(wf, 0d);
        AnchorPane.setLeftAnchor(wf, 0d);
        AnchorPane.setRightAnchor(wf, 0d);
        //create new devices list
        ndf = new NewDevicesField();
        AnchorPane.setTopAnchor(ndf, 0d);
        AnchorPane.setBottomAnchor(ndf, 0d);
        AnchorPane.setLeftAnchor(ndf, 0d);
        AnchorPane.setRightAnchor(ndf, 0d);
        // wf goes first and ndf second in mainVBox; only wf is set to grow vertically.
        mainVBox.getChildren().add(0, wf);
        wf.editor.loadExe();
        wf.editor.selectExe(0);
        // The editor writes its time output into exeTimeLabel from here on.
        wf.editor.setOutputTimeLabel(exeTimeLabel);
        mainVBox.getChildren().add(1, ndf);

        VBox.setVgrow(wf, Priority.ALWAYS);
        //add listeners - necessary
        DeviceService.getInstance().addListener(wf);
        // Registration happens before loadFromDB, so any notifications sent during loading reach
        // both fields and this controller.
        DeviceService.getInstance().addListener(ndf);
        SerialService.getInstance().addListener(this);
        //load devices data from DB
        DeviceService.getInstance().loadFromDB();
        //updateBottomMenu
        updateBottomMenu();
        //prepare mediaplayer
        if (new File("beep.mp3").exists()) {
            // The player is created here but not started; handleBipButton relies on it being
            // non-null.
            Media sound = new Media(new File("beep.mp3").toURI().toString());
            mediaPlayer = new MediaPlayer(sound);
        }
    }

    @Override
    public void setParrentStage(Stage stage) {
        this.stage = stage;
        // The window cannot be resized below 800 by 600.
        stage.setMinWidth(800);
        stage.setMinHeight(600);
    }

    //update bottom menu
    private void updateBottomMenu() {
        // isSyncronizing mirrors refreshTimer: it is true from the synchro press until the tick
        // that stops the timeline.
        boolean isConfigured = SerialService.getInstance().getState() == SerialWorker.SerialState.CONFIGURED;
        boolean isSyncronizing = refreshTimer != null;
        boolean isExeInProgress = wf.editor.isInProgress();
        //update icons
        upAllButton.setGraphic(Settings.getImage("upAll"));
        downAllButton.setGraphic(Settings.getImage("downAll"));
        settingsButton.setGraphic(Settings.getImage("settings"));
        synhroButton.setGraphic(Settings.getImage("synhro"));
        lockButton.setGraphic(Settings.getImage(wf.isUnlock() ? "unlock" : "lock"));
        newButton.setGraphic(Settings.getImage("new"));
        openButton.setGraphic(Settings.getImage("open"));
        saveButton.setGraphic(Settings.getImage("save"));
        exeEditButton.setGraphic(Settings.getImage("edit"));
        bipButton.setGraphic(Settings.getImage("bip"));
        exeStartButton.setGraphic(Settings.getImage("start"));
        exeStopButton.setGraphic(Settings.getImage("stop"));
        //update components
        upAllButton.setDisable((!isConfigured) || (isExeInProgress) || (isSyncronizing));
        downAllButton.setDisable((!isConfigured) || (isExeInProgress) || (isSyncronizing));
        // Synchro is also refused when devices already report synchronized or the field is
        // unlocked.
        synhroButton.setDisable((!isConfigured) || (isExeInProgress) || (DeviceService.getInstance().isSynchronized()) || (isSyncronizing) || (wf.isUnlock()));
        settingsButton.setDisable((isExeInProgress) || (isSyncronizing));
        lockButton.setDisable((isExeInProgress) || (refreshTimer != null));
        // Clearing, opening and saving the field require the unlocked state, and saving also needs
        // DeviceService to be non-empty.
        newButton.setDisable((!wf.isUnlock()) || (isExeInProgress) || (isSyncronizing));
        openButton.setDisable((!wf.isUnlock()) || (isExeInProgress) || (isSyncronizing));
        saveButton.setDisable((DeviceService.getInstance().isEmpty()) || (!wf.isUnlock()) || (isExeInProgress) || (isSyncronizing));
        exeEditButton.setDisable((isExeInProgress));
        //Color for choosen script
        int selectedExe = wf.editor.getSelectedExe();
        // The selected index 0 to 3 shows its button in red and the others in black; any other
        // index leaves all four black.
        exe1Button.setStyle(selectedExe == 0 ? "-fx-text-fill:red;" : "-fx-text-fill:black;");
        exe2Button.setStyle(selectedExe == 1 ? "-fx-text-fill:red;" : "-fx-text-fill:black;");
        exe3Button.setStyle(selectedExe == 2 ? "-fx-text-fill:red;" : "-fx-text-fill:black;");
        exe4Button.setStyle(selectedExe == 3 ? "-fx-text-fill:red;" : "-fx-text-fill:black;");
        //Buttons
        exe1Button.setDisable((selectedExe != 0) && (isExeInProgress));
        exe2Button.setDisable((selectedExe != 1) && (isExeInProgress));
        exe3Button.setDisable((selectedExe != 2) && (isExeInProgress));
        exe4Button.setDisable((selectedExe != 3) && (isExeInProgress));
        //bip button - available only if there is beep.mp3
        bipButton.setDisable(!(new File("beep.mp3").exists()));
        // Starting needs a configured port, a locked field, no running script and no
        // synchronization in progress.
        exeStartButton.setDisable((!isConfigured) || (isExeInProgress) || (wf.isUnlock()) || (isSyncronizing));
        exeStopButton.setDisable(!isExeInProgress);
        //settings button
        rfButton.setDisable((isExeInProgress) || (isSyncronizing));
        // The rf icon name is taken from the current serial state.
        rfButton.setGraphic(Settings.getImage(SerialService.getInstance().getState().getImageName()));
    }

    @Override
    public void serialServiceDidReceiveMessage(XBeeMessage message) {

    }

    @Override
    public void serialServiceDidChangeState(SerialWorker.SerialState state) {
        //create tip
        Tooltip tt;
        String sn = SerialService.getInstance().getSerialNumber();
        // The tooltip is created on the first state change and reused afterwards; only its text is
        // rewritten.
        if (rfButton.getTooltip() == null) {
            tt = new Tooltip("");
            rfButton.setTooltip(tt);
        } else {
            tt = rfButton.getTooltip();
        }
        // The serial number part is appended, lower-cased, only when a non-empty one is reported.
        if (sn.isEmpty()) {
            tt.setText("Стан: " + state.getLocalisedString() + " " + SerialService.getInstance().selectedComPortName);
        } else {
            tt.setText("Стан: " + state.getLocalisedString() + " " + SerialService.getInstance().selectedComPortName + ", sn: " + sn.toLowerCase());
        }
        updateBottomMenu();
    }

}
