/*
 * Drives ExeEditor on the FX thread. Actions are added, their start and duration typed in several
 * formats, a row inserted, the rows organized, and the exercise saved to exe/exe.prg and loaded
 * back. The second test checks the request packets that ExeAction.getCommand builds as the show
 * type and direction change.
 */
package components;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static polygon.Fx.bytes;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;

import bo.ExeAction;
import polygon.Fx;

// The exercise editor and the requests its actions send
class ExeEditorTest {

    private static final int S = 0x53, T = 0x54, R = 0x52, O = 0x4F, P = 0x50;

    @Test
    void actionsAreEditedOrganizedSavedAndLoadedBack() throws Exception {
        Fx.start();
        ExeAction line = new ExeAction(0, 0, 3, 0);
        ExeAction target = new ExeAction(0, 0, 7, 0x41000001);
        List<String> saved = Fx.call(() -> {
            ExeEditor editor = new ExeEditor();
            editor.setEnableEditing(true);
            editor.selectExe(1);
            editor.addAction(line);
            editor.addAction(target);
            // Minutes and seconds are accepted with :, -, a comma or . between them; the saved
            // lines show 1:30 as 90 and 0.20 as 20.
            line.setStart("1:30");
            line.setDuration("0.20");
            target.setStart("0-45");
            target.setDuration("0,15");
            // Buttons are picked by their index in lookupAll order, so a change in the editor's
            // button layout changes which ones fire.
            Node[] buttons = editor.lookupAll(".button").toArray(new Node[0]);
            TableView<?> table = (TableView<?>) editor.lookup(".table-view");
            table.getSelectionModel().select(0);
            ((Button) buttons[2]).fire(); // an empty row after the first
            assertEquals(3, table.getItems().size());
            ((Button) buttons[4]).fire(); // organize: empty rows out, sorted by start
            editor.saveExe();
            return Files.readAllLines(Paths.get("exe/exe.prg"));
        });
        // Each action is one semicolon-separated line starting with start and duration in seconds,
        // with macL 41000001 written as decimal 1090519041. The empty row is gone, and the action
        // at 45 comes before the one at 90.
        assertEquals(List.of("0", "2", "45;15;7;52;0;1090519041", "90;20;3;63;0;0", "0", "0"), saved);

        List<String> loaded = Fx.call(() -> {
            ExeEditor editor = new ExeEditor();
            editor.loadExe();
            editor.selectExe(1);
            TableView<?> table = (TableView<?>) editor.lookup(".table-view");
            ExeAction first = (ExeAction) table.getItems().get(0);
            ExeAction second = (ExeAction) table.getItems().get(1);
            return List.of(first.getStringStart(), first.getStringDuration(), first.getStringAdr(),
                    second.getStringStart(), second.getStringAdr());
        });
        // Seconds are shown back as minutes.seconds, so 90 becomes 01.30, and the action built
        // with 3 shows as P 4.
        assertEquals(List.of("00.45", "00.15", "A 7", "01.30", "P 4"), loaded);
    }

    @Test
    void actionCommandsAddressATargetOrAWholeLine() {
        Fx.start();
        ExeAction target = new ExeAction(0, 15, 7, 0x41000001);
        target.changeFor(1);
        target.changeFor(1);
        target.changeFor(1); // show type 3: cannon
        // Checksum E4 makes 07+00+03+03+0F+00+E4 = 100, so the packet sums to 0 modulo 256.
        assertArrayEquals(bytes(S, T, R, T, 0x07, 0x00, 0x03, 0x03, 0x0F, 0x00, 0xE4, S, T, O, P), target.getCommand());
        target.changeFor(0); // down
        assertArrayEquals(bytes(S, T, R, T, 0x07, 0x00, 0x02, 0xF7, S, T, O, P), target.getCommand());

        ExeAction line = new ExeAction(0, 0, 3, 0); // line 4, to the right
        // With address FF the packet is for a whole line, here 03, and command 09 turns into 0B
        // after changeFor(0).
        assertArrayEquals(bytes(S, T, R, T, 0xFF, 0x03, 0x09, 0xF5, S, T, O, P), line.getCommand());
        line.changeFor(0);
        assertArrayEquals(bytes(S, T, R, T, 0xFF, 0x03, 0x0B, 0xF3, S, T, O, P), line.getCommand());
    }
}
