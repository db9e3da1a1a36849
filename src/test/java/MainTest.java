/*
 * Starts the application once on a real JavaFX stage and drives its Settings menu, checking both
 * the on-screen widgets and the "Main" user preferences node the handlers read and write. Every
 * touch of the scene goes through fx, which runs a callable on the FX application thread and
 * blocks the test thread for the result, so test code and UI never race. Controls are found by
 * walking the scene graph for a matching tooltip, menu items by their label, and dialogs by
 * polling the open windows for a DialogPane. The settings test is order-dependent, each step
 * relying on the state the previous one left.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Control;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Main.start on a stage under headless Monocle, and the Settings menu's handlers. */
class MainTest {
    /**
     * The node the tests read back after Save and write before Load.
     */
    static final Preferences prefs = Preferences.userRoot().node("Main");
    /**
     * Built once and shared by every test, so widget changes made by one test are still there in
     * the next.
     */
    static Stage stage;

    @BeforeAll
    static void start() throws Exception {
        // Clearing before start means the window opens on the values the program uses when nothing
        // is stored, not on those left by an earlier run.
        prefs.clear();
        // Starts the toolkit that Stage needs; it may be called only once per JVM, which is why
        // this runs in BeforeAll.
        Platform.startup(() -> { });
        stage = fx(() -> {
            Stage s = new Stage();
            new Main().start(s);
            return s;
        });
    }

    /**
     * Hands back the callable's value or exception; get rethrows a failure wrapped in
     * ExecutionException and gives up after 20 seconds, so a stuck UI fails the test instead of
     * hanging. Since runLater runs in queue order, this returns only after every runnable queued
     * before it has run.
     */
    static <T> T fx(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    /**
     * Depth-first, each node before its children. A ToolBar's items are walked instead of its
     * children because its skin may not place every item among them.
     */
    static List<Node> nodes(Node node, List<Node> found) {
        found.add(node);
        if (node instanceof ToolBar) {
            ((ToolBar) node).getItems().forEach(n -> nodes(n, found));
        } else if (node instanceof Parent) {
            ((Parent) node).getChildrenUnmodifiable().forEach(n -> nodes(n, found));
        }
        return found;
    }

    /** The control of the main window whose tooltip reads so. */
    static <T extends Control> T control(String tooltip) {
        // First match in walk order; no match throws NoSuchElementException. The cast is
        // unchecked, so a wrong type fails at the caller's assignment.
        return (T) nodes(stage.getScene().getRoot(), new ArrayList<>()).stream()
                .filter(n -> n instanceof Control && ((Control) n).getTooltip() != null
                        && ((Control) n).getTooltip().getText().equals(tooltip))
                .findFirst().orElseThrow();
    }

    static MenuBar menuBar() {
        // Relies on the menu bar being the root's first child.
        return (MenuBar) stage.getScene().getRoot().getChildrenUnmodifiable().get(0);
    }

    static MenuItem menuItem(String text) {
        // Only each menu's top-level items are searched, not items inside submenus.
        return menuBar().getMenus().stream().flatMap(m -> m.getItems().stream())
                .filter(i -> i.getText().equals(text)).findFirst().orElseThrow();
    }

    /** Fires the item, waits for the dialog it opens, lets answer change it, then presses OK. */
    static void fireAndAnswer(String item, java.util.function.Consumer<DialogPane> answer) throws Exception {
        // Queued rather than run through fx because the handler blocks in showAndWait until the
        // dialog closes, and waiting on it here would never return.
        Platform.runLater(() -> menuItem(item).fire());
        DialogPane pane = null;
        // Up to 200 polls of 50 ms, about ten seconds; if no dialog shows, dialog stays null and
        // the step below fails inside fx.
        for (int i = 0; i < 200 && pane == null; i++) {
            Thread.sleep(50);
            pane = fx(() -> Window.getWindows().stream().filter(w -> w != stage && w.getScene() != null)
                    .map(w -> w.getScene().getRoot()).filter(r -> r instanceof DialogPane)
                    .map(r -> (DialogPane) r).findFirst().orElse(null));
        }
        DialogPane dialog = pane;
        fx(() -> {
            answer.accept(dialog);
            for (ButtonType type : dialog.getButtonTypes()) {
                // Only OK_DONE buttons are pressed; a dialog without one stays open.
                if (type.getButtonData() == ButtonBar.ButtonData.OK_DONE) {
                    ((Button) dialog.lookupButton(type)).fire();
                }
            }
            return null;
        });
        fx(() -> null); // lets the handler finish after its showAndWait returns
    }

    @Test
    void startShowsTheWindowWithItsMenus() throws Exception {
        assertEquals("PMGS StampFix", stage.getTitle());
        assertTrue(stage.isShowing());
        assertEquals(List.of("Images", "Settings"), menuBar().getMenus().stream().map(Menu::getText).toList());
    }

    @Test
    void settingsAreSavedLoadedResetAndChosen() throws Exception {
        // Looked up by tooltip so the test does not depend on where the controls sit in the
        // layout.
        TextField pad = control("Set padding around edge of stamp.");
        TextField suffix = control("Append a suffix to filename during batch processing.");
        ChoiceBox<Object> ext = control("Select output format.");
        CheckBox target = control("Batch output to a target folder other than the source folder.");

        // Setting and saving in one FX call guarantees the handler sees the new values.
        fx(() -> {
            pad.setText("12");
            suffix.setText("_x");
            ext.setValue(".png");
            target.setSelected(true);
            menuItem("Save Default Settings").fire();
            return null;
        });
        assertEquals("12", prefs.get("PADDING", ""));
        assertEquals("_x", prefs.get("SUFFIX", ""));
        assertEquals(".png", prefs.get("FORMAT", ""));
        // The checkbox is stored as the string "true".
        assertEquals("true", prefs.get("USEBATCHPATH", ""));

        // Preferences are changed behind the widgets' back, so matching widgets after Load prove
        // it reads the stored values.
        prefs.put("PADDING", "7");
        prefs.put("FORMAT", ".tiff");
        prefs.put("USEBATCHPATH", "false");
        fx(() -> {
            menuItem("Load Default Settings").fire();
            return null;
        });
        assertEquals("7", pad.getText());
        assertEquals(".tiff", ext.getValue());
        assertFalse(target.isSelected());

        // The empty answer accepts the reset dialog as shown; afterwards both the preferences and
        // the widgets hold 10, "_fixed" and "Source".
        fireAndAnswer("Reset Settings", dialog -> { });
        assertEquals("10", prefs.get("PADDING", ""));
        assertEquals("_fixed", prefs.get("SUFFIX", ""));
        assertEquals("Source", prefs.get("FORMAT", ""));
        assertEquals("10", pad.getText());
        assertEquals("Source", ext.getValue());

        fireAndAnswer("Interface Settings", dialog -> {
            List<Node> content = nodes(dialog.getContent(), new ArrayList<>());
            // The first ChoiceBox and the first TextField in walk order of the dialog content.
            content.stream().filter(n -> n instanceof ChoiceBox).map(n -> (ChoiceBox<String>) n)
                    .findFirst().orElseThrow().setValue("Open to User Default Folder");
            content.stream().filter(n -> n instanceof TextField).map(n -> (TextField) n)
                    .findFirst().orElseThrow().setText("C:\\scans\\");
        });
        assertEquals("Open to User Default Folder", prefs.get("CHOOSEROPT", ""));
        // The backslashes typed into the field are expected back as forward slashes.
        assertEquals("C:/scans/", prefs.get("CHOOSER", ""));

        // Saving again must leave the folder chosen through the interface dialog unchanged.
        fx(() -> {
            menuItem("Save Default Settings").fire();
            return null;
        });
        assertEquals("C:/scans/", prefs.get("CHOOSER", ""));
    }
}
