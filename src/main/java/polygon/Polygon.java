/*
 * Starts the JavaFX application: loads FXMLMain.fxml into a window titled with the settings
 * version, then publishes the stage and its controller in static fields so dialog windows can
 * reach them. After the window is shown, it connects the serial service and registers
 * RefreshService and DeviceService as its listeners; on shutdown it disconnects the serial link
 * and saves the program logs.
 */
package polygon;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class Polygon extends Application {
    
    //rootController for FXML main
    public static FXMLMainController rootController;
    //rootStage for getting access from dialog windows
    public static Stage stage;

    @Override
    public void start(Stage stage) throws Exception {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("FXMLMain.fxml"));
        Parent root = loader.load();

        Scene scene = new Scene(root);

        stage.setScene(scene);
        stage.setTitle("Полігон"+Settings.getVersion());
        stage.show();
        //load rootController
        rootController = loader.getController();
        // Set only here, so Polygon.stage stays null until start has run.
        Polygon.stage=stage;
        rootController.setParrentStage(stage);
        //connect serial
        SerialService.getInstance().connect();
        //add listeners
        SerialService.getInstance().addListener(RefreshService.getInstance());
        SerialService.getInstance().addListener(DeviceService.getInstance());
    }
    
    @Override
    public void stop() throws Exception{
        super.stop();
        //disconnect serial
        SerialService.getInstance().disconnect();
        //save program logs
        LogService.save();
    }

    public static void main(String[] args) {
        launch(args);
    }

}
