/*
 * Contract for JavaFX controllers: Initializable plus a setter that receives a Stage.
 */
package polygon;

import javafx.fxml.Initializable;
import javafx.stage.Stage;

public interface Controller extends Initializable {
    void setParrentStage(Stage stage);
}
