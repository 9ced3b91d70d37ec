/*
 * Runs New, Save and Open through the DeviceService singleton. Devices are announced as radio
 * packets, placed, saved with the exercise file into a .fld archive, cleared and restored. The
 * second test checks that opening an archive replaces what WorkField and NewDevicesField show.
 * Each test starts with clearDB and a wait for isEmpty, because the singleton keeps devices
 * between tests.
 */
package polygon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;

import bo.ExeAction;
import bo.Target;
import components.DevicePane;
import components.ExeEditor;
import components.NewDevicesField;
import components.WorkField;

// New, Save and Open of a field file, through DeviceService as the main window calls it
class FieldFileTest {

    @Test
    void newClearsTheFieldAndOpenRestoresDevicesAndExercises() throws Exception {
        Fx.start();
        DeviceService ds = DeviceService.getInstance();
        Fx.run(ds::clearDB);
        // Waits until the store is seen as empty rather than assuming clearDB had finished when it
        // returned.
        Fx.waitFor("an empty field", ds::isEmpty);
        ExeEditor editor = Fx.call(ExeEditor::new);
        // Called from the test thread; command 1E adds a target and 20 a truck, so the next wait
        // expects one of each.
        ds.serialServiceDidReceiveMessage(Fx.announce(0x1E, 0x0013A200, 0x41000001));
        ds.serialServiceDidReceiveMessage(Fx.announce(0x20, 0x0013A200, 0x41000002));
        Fx.waitFor("two new devices", () -> ds.targets.size() == 1 && ds.trucks.size() == 1);
        Fx.run(() -> {
            ds.updateDeviceWhere(0x41000001, 2, 5);
            editor.addAction(new ExeAction(0, 0, 2, 0));
            editor.saveExe();
            ds.zipDB("field");
        });
        String exercises = Files.readString(Paths.get("exe/exe.prg"));
        assertTrue(new File("field.fld").exists());

        Fx.run(ds::clearDB);
        Fx.waitFor("an empty field", ds::isEmpty);
        assertEquals(0, new File("store").list().length);

        // Overwriting the exercise file shows that the content compared below comes from the
        // archive.
        Files.writeString(Paths.get("exe/exe.prg"), "0\n0\n0\n0\n");
        Fx.run(() -> {
            ds.unzipDB(new File("field.fld").getAbsolutePath());
            editor.loadExe();
        });
        assertEquals(exercises, Files.readString(Paths.get("exe/exe.prg")));
        // loadExe reads the restored file, so the editor shows the one action saved before.
        assertEquals(1, ((TableView<?>) editor.lookup(".table-view")).getItems().size());
        assertEquals(1, ds.trucks.size());
        Target target = ds.targets.get(0);
        assertEquals(0x41000001, target.macL);
        assertEquals(1, target.address);
        assertEquals(2, target.configuration.line);
        assertEquals(5, target.configuration.position);
        // Only the target was placed, and the truck comes back unconfigured.
        assertFalse(ds.trucks.get(0).isConfigured());
    }

    @Test
    void openingAFieldFileTakesTheShownDevicesOffTheFieldAndTheStrip() {
        Fx.start();
        DeviceService ds = DeviceService.getInstance();
        Fx.run(ds::clearDB);
        Fx.waitFor("an empty field", ds::isEmpty);
        WorkField field = Fx.call(() -> new WorkField(16, 20));
        NewDevicesField strip = Fx.call(NewDevicesField::new);
        ds.addListener(field);
        ds.addListener(strip);
        ds.serialServiceDidReceiveMessage(Fx.announce(0x1E, 3, 0x71000001));
        Fx.waitFor("the target", () -> ds.targets.size() == 1);
        Fx.run(() -> {
            // Placing at 0, 0 before saving puts a target on the field that other.fld then holds.
            ds.updateDeviceWhere(0x71000001, 0, 0);
            ds.zipDB("other");
        });
        Fx.run(ds::clearDB);
        Fx.waitFor("an empty field", ds::isEmpty);

        ds.serialServiceDidReceiveMessage(Fx.announce(0x1E, 3, 0x72000001));
        ds.serialServiceDidReceiveMessage(Fx.announce(0x1E, 3, 0x73000001));
        Fx.waitFor("two targets", () -> ds.targets.size() == 2);
        // Only 73000001 is placed, so it appears on the field while 72000001 stays in the strip.
        Fx.run(() -> ds.updateDeviceWhere(0x73000001, 1, 1));
        Fx.waitFor("the placed target in its cell", () -> shown(field).equals(List.of(0x73000001)));
        assertEquals(List.of(0x72000001), shown(strip));

        Fx.run(() -> ds.unzipDB(new File("other.fld").getAbsolutePath()));
        // After opening, the field shows only the archived target and the strip is empty, so
        // devices shown before are taken off both panes.
        Fx.waitFor("only the opened field's target", () -> shown(field).equals(List.of(0x71000001)));
        assertEquals(List.of(), shown(strip));
    }

    // the macL of each device shown by the panes below a node
    private static List<Integer> shown(Parent parent) {
        // Walks the tree depth first; a DevicePane without a device falls to the Parent branch and
        // is searched like any other container.
        List<Integer> macs = new ArrayList<>();
        for (Node node : parent.getChildrenUnmodifiable()) {
            if (node instanceof DevicePane && ((DevicePane) node).getDevice() != null) {
                macs.add(((DevicePane) node).getDevice().macL);
            } else if (node instanceof Parent) {
                macs.addAll(shown((Parent) node));
            }
        }
        return macs;
    }
}
