/*
 * Loads the platform's native OpenCV library, then builds a JavaFX window whose toolbar buttons
 * and Images menu items load an image, run StampFix's loadImage, fix, resize and save steps on it,
 * and show the original and processed Mats side by side through updateImage. The batch actions run
 * the same steps for each file on a background Task that has its own StampFix, bind a progress bar
 * to it, and report successes and failed file names once the task succeeds. Settings are stored as
 * strings in a user Preferences node. start seeds any empty keys, the menus copy values between
 * the controls and the node, and FC turns the stored chooser option into the folder that each
 * chooser opens at. Single-image Save and Reprocess depend on an earlier Load, which fills the
 * shared StampFix and the hidden path field.
 */
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Pair;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * The only instance state is the Preferences node. Every control, the shared StampFix and every
 * handler are locals of start, captured by anonymous classes and lambdas. Handlers therefore reach
 * one another only through those captured locals and through updateImage and FC.
 */
public class Main extends Application {
    // Set preferences folder
    Preferences prefs = Preferences.userRoot().node(this.getClass().getName());

    static { // Load the native OpenCV library based upon OS version
        File lib = null;
        String os = System.getProperty("os.name");
        // JVM data-model property, such as "64" or "32". It selects the library that matches the
        // running JVM rather than the OS, because a 32-bit JVM cannot load a 64-bit native
        // library.
        String bitness = System.getProperty("sun.arch.data.model");

        if (os.toUpperCase().contains("WINDOWS")) { // Windows
            if (bitness.endsWith("64")) { // 64-bit
                // System.mapLibraryName adds the platform prefix and suffix, so on Windows this
                // resolves to lib/lib_win/x64/opencv_java300.dll under the working directory.
                lib = new File("lib/lib_win/x64/" + System.mapLibraryName("opencv_java300"));
            } else { // 32-bit
                lib = new File("lib/lib_win/x86/" + System.mapLibraryName("opencv_java300"));
            }
        } else if (os.toUpperCase().contains("OS X")) { // Mac OS X
            // On OS X the binding ships beside separate module libraries. mapLibraryName yields
            // names such as libopencv_core.3.0.dylib for each of them.
            lib = new File("lib/lib_osx/" + System.mapLibraryName("opencv_java300"));
            File lib1 = new File("lib/lib_osx/" + System.mapLibraryName("opencv_photo.3.0"));
            File lib2 = new File("lib/lib_osx/" + System.mapLibraryName("opencv_video.3.0"));
            File lib3 = new File("lib/lib_osx/" + System.mapLibraryName("opencv_objdetect.3.0"));
            File lib4 = new File("lib/lib_osx/" + System.mapLibraryName("opencv_calib3d.3.0"));
            File lib5 = new File("lib/lib_osx/" + System.mapLibraryName("opencv_features2d.3.0"));
            File lib6 = new File("lib/lib_osx/" + System.mapLibraryName("opencv_flann.3.0"));
            File lib7 = new File("lib/lib_osx/" + System.mapLibraryName("opencv_ml.3.0"));
            File lib8 = new File("lib/lib_osx/" + System.mapLibraryName("opencv_highgui.3.0"));
            File lib9 = new File("lib/lib_osx/" + System.mapLibraryName("opencv_videoio.3.0"));
            File lib10 = new File("lib/lib_osx/" + System.mapLibraryName("opencv_imgcodecs.3.0"));
            File lib11 = new File("lib/lib_osx/" + System.mapLibraryName("opencv_imgproc.3.0"));
            File lib12 = new File("lib/lib_osx/" + System.mapLibraryName("opencv_core.3.0"));
            // The module libraries are loaded one at a time from the bundled folder, so they are
            // already in the process when the binding chosen in this branch is loaded after the if
            // chain. A module added to the folder needs its own load call here.
            System.load(lib11.getAbsolutePath());
            System.load(lib1.getAbsolutePath());
            System.load(lib2.getAbsolutePath());
            System.load(lib3.getAbsolutePath());
            System.load(lib4.getAbsolutePath());
            System.load(lib5.getAbsolutePath());
            System.load(lib6.getAbsolutePath());
            System.load(lib7.getAbsolutePath());
            System.load(lib8.getAbsolutePath());
            System.load(lib9.getAbsolutePath());
            System.load(lib10.getAbsolutePath());
            System.load(lib12.getAbsolutePath());
        } else if (os.toUpperCase().contains("LINUX")) { // Linux
            lib = new File("lib/lib_linux/" + System.mapLibraryName("opencv_java300"));
        }
        // Loads the binding selected above. On OS X this call comes after all the module loads in
        // that branch.
        System.load(lib.getAbsolutePath());
    }

    @Override
    public void start(Stage primaryStage) throws Exception {
        primaryStage.setTitle("PMGS StampFix");
        primaryStage.setWidth(810);
        primaryStage.setHeight(500);
        // The window cannot be resized by dragging. Its size changes only when sizeToScene is
        // called after new content is placed, for example after an image is shown or a batch
        // starts.
        primaryStage.setResizable(false);
        // Icons are read from the classpath root. The same window icon is reapplied to alerts,
        // dialogs and the stage in updateImage.
        primaryStage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));

        // One StampFix serves the single-image handlers and Reprocess; each batch task has its own.
        StampFix stampFix = new StampFix();

        // Create root node
        VBox root = new VBox();
        // Both updateImage and the initial layout fill this same VBox, so the scene keeps one root
        // whose children are swapped each time an image is shown.
        Scene scene = new Scene(root);

        // Declare variables
        String sep = System.getProperty("line.separator");
        // Read once and captured by most handlers to gate the Windows-only Last Folder logic. The
        // match is on a substring of the upper-cased name, so a value such as "Windows 10" counts
        // as Windows.
        String os = System.getProperty("os.name");

        // Check user preferences from last run
        String initPad = prefs.get("PADDING", "");
        // Each key is read with an empty default, so an absent key and a blank value look the
        // same. The checks below write a default only for those keys and leave every stored value
        // as it is.
        String initRot = prefs.get("ROTATION", "");
        String initPathB = prefs.get("BATCHPATH", "");
        String initPathBopt = prefs.get("USEBATCHPATH", "");
        String initSizeopt = prefs.get("SIZEOPT", "");
        String initChooseropt = prefs.get("CHOOSEROPT", "");
        String initFormat = prefs.get("FORMAT", "");
        String initLastFolder = prefs.get("LASTFOLDER", "");
        String initSuffix = prefs.get("SUFFIX", "");
        String initChooser = prefs.get("CHOOSER", "");
        String initSize = prefs.get("SIZE", "");
        String initPrerot = prefs.get("PREROTATION", "");

        // Set initial default options
        if (initPad.equals("")) {
            // First-run defaults. Reset Settings writes the same values again, so a change to one
            // list should be made to the other.
            prefs.put("PADDING", "10");
        }

        if (initRot.equals("")) {
            prefs.put("ROTATION", "0");
        }

        if (initPrerot.equals("")) {
            prefs.put("PREROTATION", "0");
        }

        if (initPathBopt.equals("")) {
            prefs.put("USEBATCHPATH", "false");
        }

        if (initSizeopt.equals("")) {
            // Must contain one of the chSize item texts, because the regex mapping further down
            // selects the item by substring.
            prefs.put("SIZEOPT", "None");
        }

        if (initChooseropt.equals("")) {
            // One of the three option texts offered by the Interface Settings dialog. FC maps this
            // option to an empty folder string, so the choosers are not given an initial directory
            // and open wherever the OS decides.
            prefs.put("CHOOSEROPT", "Open to OS Default Folder");
        }

        if (initFormat.equals("")) {
            // Matches chExt's first item, which the batch handlers pass to saveImageB as the
            // extension choice.
            prefs.put("FORMAT", "Source");
        }

        if (initSuffix.equals("")) {
            prefs.put("SUFFIX", "_fixed");
        }

        if (initSize.equals("")) {
            prefs.put("SIZE", "500");
        }

        if (initPathB.equals("")) { // Set default folder for batch output path if none stored
            // Default folders are written with forward slashes even on Windows. java.io.File
            // accepts both separators there, and every handler converts backslashes before storing
            // a path.
            if (os.toUpperCase().contains("WINDOWS")) { // Windows
                prefs.put("BATCHPATH", "C:/Users/");
            } else {
                prefs.put("BATCHPATH", "/Users/"); // Mac OS... probably also works on Linux
            }
        }

        if (initLastFolder.equals("")) { // Set last folder if none stored
            if (os.toUpperCase().contains("WINDOWS")) { // Windows
                prefs.put("LASTFOLDER", "C:/Users/");
            } else {
                prefs.put("LASTFOLDER", "/Users/"); // Mac OS... probably also works on Linux
            }
        }

        // CHOOSER is the folder used when the chooser option is Open to User Default Folder.
        // LASTFOLDER, seeded above, is used for Open to Last Folder, and the handlers apply it
        // only on Windows.
        if (initChooser.equals("")) { // Set default chooser folder if none stored
            if (os.toUpperCase().contains("WINDOWS")) { // Windows
                prefs.put("CHOOSER", "C:/Users/");
            } else {
                prefs.put("CHOOSER", "/Users/"); // Mac OS... probably also works on Linux
            }
        }

        // Main toolbar
        ToolBar toolbar = new ToolBar();

        // Image Processing toolbar
        ToolBar toolbarI = new ToolBar();
        Label lblSizeGp = new Label("Resizing on Save");
        // A raw ChoiceBox whose item texts act as keys. The preference mapping and the save and
        // batch handlers match substrings such as "None", "Percentage", "Max H", "Max W" and
        // "Longest", so renaming an item changes which branch is taken.
        ChoiceBox chSize = new ChoiceBox();
        chSize.getItems().addAll("None", "Percentage", "Max H", "Max W", "Longest Side");
        chSize.getSelectionModel().selectFirst();
        root.getChildren().add(chSize);
        // The resize amount, parsed with Double.parseDouble each time an image is saved or a batch
        // starts. chSize decides how resize uses it.
        TextField txtSize = new TextField();
        txtSize.setAlignment(Pos.CENTER);
        Tooltip tptxtSize = new Tooltip();
        tptxtSize.setText("Resizing value.");
        txtSize.setTooltip(tptxtSize);
        // Parsed as a double and passed to StampFix.fix as its third argument, after padding and
        // post-rotation.
        TextField txtPrerot = new TextField(); // Prerotation
        txtPrerot.setAlignment(Pos.CENTER);
        Label lblPrerot = new Label("Pre-Processing Rot. Adj.");
        lblPrerot.setAlignment(Pos.CENTER);
        Tooltip tptxtPrerot = new Tooltip();
        tptxtPrerot.setText("Manually adjust rotation prior to processing." + sep +
                "This is to get the stamp in " + "roughly the" + sep +
                " correct orientation prior to processing.");
        txtPrerot.setTooltip(tptxtPrerot);
        // Parsed as a double and passed as the second argument of fix. The tooltip describes it as
        // a fine adjustment applied after processing.
        TextField txtRot = new TextField();
        txtRot.setAlignment(Pos.CENTER); // center text field
        Label lblRot = new Label("Post-Processing Rot. Adj.");
        lblRot.setAlignment(Pos.CENTER);
        Tooltip tptxtRot = new Tooltip();
        tptxtRot.setText("Fine-tune rotation after processing.");
        txtRot.setTooltip(tptxtRot);
        // Parsed as a double and passed as the first argument of fix on every Load, Reprocess and
        // batch file.
        TextField txtPad = new TextField();
        txtPad.setAlignment(Pos.CENTER); // center text field
        Label lblPad = new Label("Padding");
        lblPad.setAlignment(Pos.CENTER);
        Tooltip tptxtPad = new Tooltip();
        tptxtPad.setText("Set padding around edge of stamp.");
        txtPad.setTooltip(tptxtPad);

        // Batch Processing toolbar
        ToolBar toolbarB = new ToolBar();
        // Read for each batch file and passed to saveImageB with the format, the target flag and
        // the path.
        TextField txtSuff = new TextField();
        txtSuff.setAlignment(Pos.CENTER); // center text field
        Label lblSuff = new Label("Naming Suffix");
        lblSuff.setAlignment(Pos.CENTER);
        Tooltip tptxtSuff = new Tooltip();
        tptxtSuff.setText("Append a suffix to filename during batch processing.");
        txtSuff.setTooltip(tptxtSuff);
        Label lblExt = new Label("Ext.");
        // The first item, Source, is the default. The selected text is passed to saveImageB
        // unchanged, so these strings form the contract with StampFix.
        ChoiceBox chExt = new ChoiceBox();
        chExt.getItems().addAll("Source", ".jpg", ".jpeg", ".tif", ".tiff", ".png", ".bmp");
        chExt.getSelectionModel().selectFirst();
        root.getChildren().add(chExt);
        Tooltip tptxtExt = new Tooltip();
        tptxtExt.setText("Select output format.");
        chExt.setTooltip(tptxtExt);
        // Not editable. Only the batch folder button, Load Default Settings and Reset Settings
        // change its text, so it always holds a chosen or stored folder path.
        TextField txtPathB = new TextField();
        txtPathB.setAlignment(Pos.CENTER_LEFT);
        Label lblPathB = new Label("Default Batch Output Path");
        lblPathB.setAlignment(Pos.CENTER);
        txtPathB.setEditable(false);
        Tooltip tptxtPathB = new Tooltip();
        tptxtPathB.setText("Set a target folder for saving batch-processed files.");
        txtPathB.setTooltip(tptxtPathB);
        // Holds the path of the image last shown. updateImage fills it and places it in a hidden
        // status bar, and both Reprocess handlers read it back to reload that file.
        TextField txtName = new TextField();
        txtName.setAlignment(Pos.CENTER_RIGHT); // right aligned

        // General Settings Processing toolbar
        ToolBar toolbarG = new ToolBar();
        // Not editable. Its text comes from the default-folder button, the Interface Settings
        // dialog, Load Default Settings and Reset Settings, and Save Default Settings stores it as
        // CHOOSER.
        TextField txtChooser = new TextField();
        txtChooser.setAlignment(Pos.CENTER_LEFT);
        Label lblChooser = new Label("Use Default Folder in Chooser");
        lblChooser.setAlignment(Pos.CENTER);
        txtChooser.setEditable(false);
        Tooltip tptxtChooser = new Tooltip();
        tptxtChooser.setText("Set default folder for file/folder chooser.");
        txtChooser.setTooltip(tptxtChooser);
        CheckBox chkChooser = new CheckBox("");
        Tooltip tpchkChooser = new Tooltip();
        tpchkChooser.setText("Set a default view for file/folder chooser.");
        chkChooser.setTooltip(tpchkChooser);
        Pane tbGSpacer1 = new Pane();
        HBox.setHgrow(tbGSpacer1, Priority.ALWAYS);

        // Credits and Version toolbar
        ToolBar toolbarCR = new ToolBar();
        Label lblCredits = new Label("philately-tools.example");
        lblCredits.setAlignment(Pos.CENTER);
        Label lblVersion = new Label("v1.08");
        lblVersion.setAlignment(Pos.CENTER_RIGHT);
        // One slot that holds the credits toolbar and the three settings toolbars stacked
        // together. StackPane paints its children in insertion order, so a settings toolbar made
        // visible covers toolbarCR in the same place.
        StackPane crPane = new StackPane();
        Pane tbCRSpacer1 = new Pane();
        HBox.setHgrow(tbCRSpacer1, Priority.ALWAYS);
        Pane tbCRSpacer2 = new Pane();
        HBox.setHgrow(tbCRSpacer2, Priority.ALWAYS);

        // Its state is passed to saveImageB as dPath together with txtPathB's text. It is stored
        // as the string "true" or "false" under USEBATCHPATH.
        CheckBox chkPatB = new CheckBox("Target");
        Tooltip tpchkPatB = new Tooltip();
        tpchkPatB.setText("Batch output to a target folder other than the source folder.");
        chkPatB.setTooltip(tpchkPatB);
        // Hidden until a batch starts. Each batch binds its progress to the task's progress, and
        // the success handler hides the bar again.
        ProgressBar progressBar = new ProgressBar();
        progressBar.setVisible(false);
        progressBar.setProgress(0);

        // Determine what values should be preset in text fields
        // Padding
        txtPad.setText(prefs.get("PADDING", ""));
        // Suffix
        txtSuff.setText(prefs.get("SUFFIX", ""));
        // Resizing
        txtSize.setText(prefs.get("SIZE", ""));
        // Rotation
        txtRot.setText(prefs.get("ROTATION", ""));
        // Prerotation
        txtPrerot.setText(prefs.get("PREROTATION", ""));
        // Resizing option
        String strSizeR = prefs.get("SIZEOPT", "");
        // Maps the stored option back to an item by substring, tested in this order. "Max W" fails
        // the H test because it has no capital H, so it reaches the W test. Both "Percentage" and
        // a bare "%" select Percentage. A value that matches nothing leaves the item chosen by
        // selectFirst.
        if (strSizeR.matches("(.*)None(.*)")) {
            chSize.setValue("None");
        } else if (strSizeR.matches("(.*)(%|Percentage)(.*)")) {
            chSize.setValue("Percentage");
        } else if (strSizeR.matches("(.*)H(.*)")) {
            chSize.setValue("Max H");
        } else if (strSizeR.matches("(.*)W(.*)")) {
            chSize.setValue("Max W");
        } else if (strSizeR.matches("(.*)Longest(.*)")) {
            chSize.setValue("Longest Side");
        }
        String strExt = prefs.get("FORMAT", "");
        // Source is tested first. "(.*)jpg(.*)" does not match ".jpeg", which falls through to the
        // jpeg test. The tif pattern must match the whole string and end in "tif", so ".tiff"
        // fails it and reaches the tiff test.
        if (strExt.matches("(.*)Source(.*)")) {
            chExt.setValue("Source");
        } else if (strExt.matches("(.*)jpg(.*)")) {
            chExt.setValue(".jpg");
        } else if (strExt.matches("(.*)jpeg(.*)")) {
            chExt.setValue(".jpeg");
        } else if (strExt.matches("(.*)tif")) {
            chExt.setValue(".tif");
        } else if (strExt.matches("(.*)tiff(.*)")) {
            chExt.setValue(".tiff");
        } else if (strExt.matches("(.*)png(.*)")) {
            chExt.setValue(".png");
        } else if (strExt.matches("(.*)bmp(.*)")) {
            chExt.setValue(".bmp");
        }

        // Default batch output path
        txtPathB.setText(prefs.get("BATCHPATH", ""));
        txtPathB.setMinWidth(50);
        // Roughly 7 px per character plus 7, clamped by the min and max. "C:/Users/" has 9
        // characters, giving 70. Paths of 64 or more characters would ask for over 450 and are
        // capped at 450.
        txtPathB.setPrefWidth((txtPathB.getText().length() * 7) + 7); // Size width based on path length
        txtPathB.setMaxWidth(450);
        txtPathB.setAlignment(Pos.CENTER_LEFT);

        // Default open directory in file and folder choosers
        txtChooser.setText(prefs.get("CHOOSER", ""));
        txtChooser.setMinWidth(50);
        txtChooser.setPrefWidth((txtChooser.getText().length() * 7) + 7); // Size width based on path length
        txtChooser.setMaxWidth(450);
        txtChooser.setAlignment(Pos.CENTER_LEFT);

        // Set batch output path checkbox
        String useBP = prefs.get("USEBATCHPATH", "");
        // Only the exact string "true" selects the box. Any other stored value, including an empty
        // one, clears it.
        if (useBP.equals("true")) {
            chkPatB.setSelected(true);
        } else {
            chkPatB.setSelected(false);
        }

        // Use toggle buttons instead of tabs
        ToggleGroup tglGroup = new ToggleGroup();
        ToggleButton tglSettingsI = new ToggleButton("Image");
        ToggleButton tglSettingsB = new ToggleButton("Batch");
        ToggleButton tglSettingsG = new ToggleButton("General");
        tglSettingsI.setToggleGroup(tglGroup);
        tglSettingsB.setToggleGroup(tglGroup);
        tglSettingsG.setToggleGroup(tglGroup);
        // All settings toolbars start hidden, leaving only the credits toolbar visible in crPane.
        toolbarB.setVisible(false);
        toolbarI.setVisible(false);
        toolbarG.setVisible(false);
        // Keeps at most one settings toolbar visible. Because the toolbars share the crPane slot,
        // showing two at once would overlap them.
        tglGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            public void changed(ObservableValue<? extends Toggle> observable, Toggle oldValue, Toggle newValue) {
                if (newValue != null) {
                    if (newValue == tglSettingsI) {
                        toolbarI.setVisible(true);
                        toolbarB.setVisible(false);
                        toolbarG.setVisible(false);
                    } else if (newValue == tglSettingsB) {
                        toolbarB.setVisible((true));
                        toolbarI.setVisible(false);
                        toolbarG.setVisible(false);
                    } else {
                        toolbarB.setVisible((false));
                        toolbarI.setVisible(false);
                        toolbarG.setVisible(true);
                    }
                } else {
                    toolbarB.setVisible((false));
                    toolbarI.setVisible(false);
                    toolbarG.setVisible(false);
                }
            }
        });

        ImageView imgSettingsI = new ImageView(
                new javafx.scene.image.Image(Main.class.getResourceAsStream("/icon_settingsi_256.png")));
        // Each icon is scaled to a 30 px fit height with its aspect ratio kept. Caching keeps the
        // scaled bitmap between redraws.
        imgSettingsI.setFitHeight(30);
        imgSettingsI.setPreserveRatio(true);
        imgSettingsI.setSmooth(true);
        imgSettingsI.setCache(true);
        ImageView imgSettingsB = new ImageView(
                new javafx.scene.image.Image(Main.class.getResourceAsStream("/icon_settingsb_256.png")));
        imgSettingsB.setFitHeight(30);
        imgSettingsB.setPreserveRatio(true);
        imgSettingsB.setSmooth(true);
        imgSettingsB.setCache(true);
        ImageView imgSettingsG = new ImageView(
                new javafx.scene.image.Image(Main.class.getResourceAsStream("/icon_settingsg_256.png")));
        imgSettingsG.setFitHeight(30);
        imgSettingsG.setPreserveRatio(true);
        imgSettingsG.setSmooth(true);
        imgSettingsG.setCache(true);
        Tooltip tptglSettingsI = new Tooltip();
        tptglSettingsI.setText("Set image processing options.");
        tglSettingsI.setTooltip(tptglSettingsI);
        Tooltip tptglSettingsB = new Tooltip();
        tptglSettingsB.setText("Set batch processing options.");
        tglSettingsB.setTooltip(tptglSettingsB);
        Tooltip tptglSettingsG = new Tooltip();
        tptglSettingsG.setText("Set interface options.");
        tglSettingsG.setTooltip(tptglSettingsG);

        // MenuBar
        MenuBar menuBar = new MenuBar();
        // The Images menu duplicates the main toolbar actions. Each item's handler repeats the
        // matching button handler's code, so the two must be changed together.
        Menu menuFile = new Menu("Images");
        Menu menuSettings = new Menu("Settings");

        // File Menu
        MenuItem open = new MenuItem("Load Image");
        // Same flow as the Load button handler, except that its error alert keeps the default
        // window icon.
        open.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // For Load Image
                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle("Load Image");
                // The combined filter is listed first, followed by one filter per extension. The
                // same six extensions are accepted by the batch folder filter.
                FileChooser.ExtensionFilter extFilterALL =
                        new FileChooser.ExtensionFilter("Image files", "*.jpg", "*.jpeg", "*.tif", "*.tiff", "*.png", "*.bmp");
                FileChooser.ExtensionFilter extFilterJPG =
                        new FileChooser.ExtensionFilter("JPG files (*.jpg)", "*.jpg");
                FileChooser.ExtensionFilter extFilterJPEG =
                        new FileChooser.ExtensionFilter("JPEG files (*.jpeg)", "*.jpeg");
                FileChooser.ExtensionFilter extFilterTIF =
                        new FileChooser.ExtensionFilter("TIF files (*.tif)", "*.tif");
                FileChooser.ExtensionFilter extFilterTIFF =
                        new FileChooser.ExtensionFilter("TIFF files (*.tiff)", "*.tiff");
                FileChooser.ExtensionFilter extFilterPNG =
                        new FileChooser.ExtensionFilter("PNG files (*.png)", "*.png");
                FileChooser.ExtensionFilter extFilterBMP =
                        new FileChooser.ExtensionFilter("BMP files (*.bmp)", "*.bmp");
                fileChooser.getExtensionFilters().addAll(extFilterALL, extFilterJPG, extFilterJPEG, extFilterTIF, extFilterTIFF,
                        extFilterPNG, extFilterBMP);
                // FC reads CHOOSEROPT at the moment the handler runs, so a change made in
                // Interface Settings applies to the next chooser without a restart.
                whatFC result = FC();
                String strFC = result.getFC();

                // Set property string
                String strFCret = result.getFCret();

                // For User Default the stored folder is used on every OS. For Last Folder it is
                // used only on Windows. Any other option gives no initial directory. For example,
                // with Last Folder on OS X the chooser opens where the OS last left it.
                if (strFC.equals("Open to User Default Folder")) {
                    File fChooser = new File(strFCret);
                    fileChooser.setInitialDirectory(fChooser);
                } else if (strFC.equals("Open to Last Folder") && os.toUpperCase().contains("WINDOWS")) {
                    File fChooser = new File(strFCret);
                    fileChooser.setInitialDirectory(fChooser);
                }

                // Show open file dialog
                File file = fileChooser.showOpenDialog(primaryStage);

                // The chooser returns null on cancel, which leaves the current image and settings
                // unchanged.
                if (file != null) {
                    String fName = file.getName();
                    // Called before the fields are parsed and outside the try, so it runs even
                    // when fix later fails.
                    stampFix.loadImage(file.getAbsolutePath(), fName);
                    String filepath = file.getAbsolutePath();
                    // Process image
                    double pad = Double.parseDouble(txtPad.getText());
                    double rot = Double.parseDouble(txtRot.getText());
                    double prerot = Double.parseDouble(txtPrerot.getText());
                    try {
                        stampFix.fix(pad, rot, prerot);
                        // The root is cleared only after fix succeeds, so a failing image leaves
                        // the previous display in place. Clearing is required because updateImage
                        // adds the menu bar and toolbar again, and a parent may not list the same
                        // node twice among its children.
                        root.getChildren().clear();
                        updateImage(root, primaryStage, menuBar, toolbar, toolbarI, toolbarB, filepath, txtName, crPane, stampFix.originalImage, stampFix.fixedImage);
                    } catch (Exception e) { // error processing image
                        Alert alert = new Alert(Alert.AlertType.ERROR);
                        alert.setTitle("Image Processing");
                        alert.setHeaderText("ERROR!");
                        alert.setContentText("StampFix was unable to process the selected image." + sep + sep +
                                "This is normally caused by non-black artifacts in the background.  Ensure the stamp is on a solid black background.");
                        alert.showAndWait();
                    }
                    // Runs whether or not processing succeeded, so a file that failed still
                    // updates the last folder.
                    if (strFC.equals("Open to Last Folder") && os.toUpperCase().contains("WINDOWS")) {
                        // Only for Windows because other OSes set the open directory automatically
                        String strFilepathO = filepath.substring(0, filepath.lastIndexOf(File.separator)) + "/";
                        strFilepathO = strFilepathO.replace("\\", "/");
                        prefs.put("LASTFOLDER", strFilepathO);
                    }
                }
            }
        });

        MenuItem folder = new MenuItem("Batch Process Folder");
        folder.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Same flow as the Batch Folder button handler. The two must be changed together.
                DirectoryChooser directoryChooser = new DirectoryChooser();
                directoryChooser.setTitle("Select a Folder");
                whatFC result = FC();
                String strFC = result.getFC();

                // Set property string
                String strFCret = result.getFCret();

                if (strFC.equals("Open to User Default Folder")) {
                    File fChooser = new File(strFCret);
                    directoryChooser.setInitialDirectory(fChooser);
                } else if (strFC.equals("Open to Last Folder") && os.toUpperCase().contains("WINDOWS")) {
                    File fChooser = new File(strFCret);
                    directoryChooser.setInitialDirectory(fChooser);
                }

                File dir = directoryChooser.showDialog(primaryStage);

                if (dir != null) {
                    // Resizing values
                    String strX = "N";
                    String strSizeR = chSize.getValue().toString();
                    // Turns the choice text into the one-letter code passed to resize: None to N,
                    // Percentage to P, Max H to H, Max W to W, and Longest Side to L. N stays if
                    // nothing matches.
                    if (strSizeR.matches("(.*)None(.*)")) {
                        strX = "N";
                    } else if (strSizeR.matches("(.*)Percentage(.*)")) {
                        strX = "P";
                    } else if (strSizeR.matches("(.*)Max H(.*)")) {
                        strX = "H";
                    } else if (strSizeR.matches("(.*)Max W(.*)")) {
                        strX = "W";
                    } else if (strSizeR.matches("(.*)Longest(.*)")) {
                        strX = "L";
                    }

                    String strSize = txtSize.getText();
                    // Parsed once on the FX thread, before the folder is listed. A non-numeric
                    // size throws here, so no task starts and no alert appears.
                    Double dblX = Double.parseDouble(strSize);
                    String strX2 = strX; // because variable must be declared final for Task

                    // The filter matches suffixes case-insensitively, so SCAN.JPG is accepted and
                    // notes.txt is skipped. The order of the returned array is whatever listFiles
                    // gives, which is not guaranteed to be sorted.
                    File[] listOfFiles = dir.listFiles(new FilenameFilter() {
                        public boolean accept(File dir, String name) {
                            return name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".jpeg") || name.toLowerCase().endsWith(".tif") || name.toLowerCase().endsWith(".tiff") || name.toLowerCase().endsWith(".png") || name.toLowerCase().endsWith(".bmp");
                        }
                    });

                    if (listOfFiles.length >= 1) { // If there are images files
                        // Filled by the background task with the names of failed files, and read
                        // only by the success handler once the task has finished.
                        final ArrayList<String> strLNP = new ArrayList<String>(); // Create array of files that fail processing

                        // Returns the number of files saved without an exception, which the
                        // success handler compares with the total to choose between the
                        // information alert and the warning alert.
                        Task<Integer> task = new Task<Integer>() {
                            @Override
                            protected Integer call() throws Exception {
                                // The batch has its own StampFix, so a Load or Reprocess while it runs
                                // cannot swap the images that it saves.
                                StampFix stampFix = new StampFix();
                                int intCount = 0;
                                // The task body runs off the FX thread, so scene-graph changes are
                                // posted with runLater.
                                Platform.runLater(() -> progressBar.setVisible(true));
                                for (int i = 0; i < listOfFiles.length; i++) {
                                    // A separate try for each file means an exception from load,
                                    // parse, fix, resize or save only records that file's name and
                                    // moves on to the next file.
                                    try {
                                        stampFix.loadImage(listOfFiles[i].getAbsolutePath(), listOfFiles[i].getName());
                                        // Process image
                                        double pad = Double.parseDouble(txtPad.getText());
                                        double rot = Double.parseDouble(txtRot.getText());
                                        double prerot = Double.parseDouble(txtPrerot.getText());
                                        stampFix.fix(pad, rot, prerot);
                                        // Fields for saving iamge
                                        String suff = txtSuff.getText();
                                        Boolean dPath = chkPatB.isSelected();
                                        String PathB = txtPathB.getText();
                                        String ext = chExt.getValue().toString();
                                        // Resize runs after fix and before the save, so the saved
                                        // file has both the processing and the chosen size
                                        // applied.
                                        stampFix.resize(strX2, dblX);
                                        stampFix.saveImageB(suff, ext, dPath, PathB);
                                        // Images have process, hide image processing toolbars
                                        Platform.runLater(() -> {
                                            toolbarI.setVisible(false);
                                            toolbarB.setVisible(false);
                                            toolbarG.setVisible(false);
                                            tglSettingsI.setSelected(false);
                                            tglSettingsB.setSelected(false);
                                            tglSettingsG.setSelected(false);
                                        });
                                        // Reached only on success, with the index as work done. If
                                        // file 2 of 4 fails, progress goes 0.25, then stays there,
                                        // then 0.75, then 1.0.
                                        updateProgress(i + 1, listOfFiles.length);
                                        intCount++;
                                    } catch (Exception e) { // processing exception
                                        String f = listOfFiles[i].getName();
                                        strLNP.add(f);
                                    }
                                }
                                return intCount;
                            }
                        };

                        // A Task reports indeterminate progress (-1) until its first
                        // updateProgress, so the bound bar animates until the first file succeeds.
                        // Binding again on a later batch replaces the earlier binding.
                        progressBar.progressProperty().bind(task.progressProperty());
                        new Thread(task).start(); // run the batch in a background thread
                        // Task state events are delivered on the FX thread, which is still running
                        // this handler, so registering after start cannot miss the succeeded
                        // event. Only success is handled, because the per-file catch keeps
                        // exceptions inside call.
                        task.addEventHandler(WorkerStateEvent.WORKER_STATE_SUCCEEDED, new EventHandler<WorkerStateEvent>() {
                            @Override
                            public void handle(WorkerStateEvent t) {
                                // On task completition    
                                int intCountx = task.getValue();
                                // Equal only when no file failed. Otherwise strLNP holds exactly
                                // the names of the files that were not counted.
                                if (intCountx == listOfFiles.length) { // All images processed
                                    Alert alert = new Alert(Alert.AlertType.INFORMATION);
                                    alert.setTitle("Batch Processing");
                                    alert.setHeaderText("Success!");
                                    alert.setContentText(intCountx + " of " + listOfFiles.length + " images processed successfully.");
                                    Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
                                    stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
                                    alert.showAndWait();
                                } else { // Some or all images failed processing
                                    Alert alert = new Alert(Alert.AlertType.WARNING);
                                    alert.setTitle("Batch Processing");
                                    alert.setHeaderText("WARNING!");
                                    alert.setContentText(intCountx + " of " + listOfFiles.length + " images processed successfully." + sep);
                                    Label label = new Label("The following images generated errors and were not processed:" + sep + sep);
                                    // Modify window icon
                                    Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
                                    stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
                                    // Create list of error files
                                    String strLNP2 = "";
                                    for (int i = 0; i < strLNP.size(); i++) {
                                        strLNP2 = strLNP2 + strLNP.get(i) + sep;
                                    }
                                    // Create expandable Exception.
                                    TextArea textArea = new TextArea(strLNP2);
                                    textArea.setEditable(false);
                                    textArea.setWrapText(true);

                                    textArea.setMaxWidth(Double.MAX_VALUE);
                                    textArea.setMaxHeight(Double.MAX_VALUE);
                                    GridPane.setVgrow(textArea, Priority.ALWAYS);
                                    GridPane.setHgrow(textArea, Priority.ALWAYS);

                                    GridPane expContent = new GridPane();
                                    expContent.setMaxWidth(Double.MAX_VALUE);
                                    expContent.add(label, 0, 0);
                                    expContent.add(textArea, 0, 1);

                                    // Set expandable Exception into the dialog pane.
                                    alert.getDialogPane().setExpandableContent(expContent);
                                    alert.showAndWait();
                                }
                                // Hides the bar only after the alert closes, because showAndWait
                                // blocks this handler until then.
                                progressBar.setVisible(false);
                            }
                        });

                        // Runs right after the task starts, not when it ends.
                        primaryStage.sizeToScene();
                        // Stores the chosen folder itself, without a trailing slash, and does so
                        // while the batch may still be running.
                        if (strFC.equals("Open to Last Folder") && os.toUpperCase().contains("WINDOWS")) { // Only for Windows because other OSes set the open directory automatically
                            String dirO = dir.toString();
                            dirO = dirO.replace("\\", "/");
                            prefs.put("LASTFOLDER", dirO);
                        }
                    } else { // No image files in selected folder
                        // Reached when the folder has no file with a supported extension. No task
                        // is created in that case.
                        Alert alert = new Alert(Alert.AlertType.WARNING);
                        alert.setTitle("Batch Processing");
                        alert.setHeaderText("OOPS!");
                        alert.setContentText("No images in selected folder.");
                        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
                        stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
                        alert.showAndWait();
                    }
                }
            }
        });

        MenuItem files = new MenuItem("Batch Process Files");
        // Same flow as the Batch File button handler. The two must be changed together.
        files.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // For selecting files to batch process
                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle("Select Files");
                FileChooser.ExtensionFilter extFilterALL =
                        new FileChooser.ExtensionFilter("Image files", "*.jpg", "*.jpeg", "*.tif", "*.tiff", "*.png", "*.bmp");
                FileChooser.ExtensionFilter extFilterJPG =
                        new FileChooser.ExtensionFilter("JPG files (*.jpg)", "*.jpg");
                FileChooser.ExtensionFilter extFilterJPEG =
                        new FileChooser.ExtensionFilter("JPEG files (*.jpeg)", "*.jpeg");
                FileChooser.ExtensionFilter extFilterTIF =
                        new FileChooser.ExtensionFilter("TIF files (*.tif)", "*.tif");
                FileChooser.ExtensionFilter extFilterTIFF =
                        new FileChooser.ExtensionFilter("TIFF files (*.tiff)", "*.tiff");
                FileChooser.ExtensionFilter extFilterPNG =
                        new FileChooser.ExtensionFilter("PNG files (*.png)", "*.png");
                FileChooser.ExtensionFilter extFilterBMP =
                        new FileChooser.ExtensionFilter("BMP files (*.bmp)", "*.bmp");
                fileChooser.getExtensionFilters().addAll(extFilterALL, extFilterJPG, extFilterJPEG, extFilterTIF, extFilterTIFF,
                        extFilterPNG, extFilterBMP);
                whatFC result = FC();
                String strFC = result.getFC();

                // Set property string
                String strFCret = result.getFCret();

                if (strFC.equals("Open to User Default Folder")) {
                    File fChooser = new File(strFCret);
                    fileChooser.setInitialDirectory(fChooser);
                } else if (strFC.equals("Open to Last Folder") && os.toUpperCase().contains("WINDOWS")) {
                    File fChooser = new File(strFCret);
                    fileChooser.setInitialDirectory(fChooser);
                }

                // Show open file dialog
                List<File> list = fileChooser.showOpenMultipleDialog(primaryStage);

                // showOpenMultipleDialog returns null when nothing is chosen, so an existing list
                // holds at least one file.
                if (list != null) {
                    // Resizing values
                    String strX = "N";
                    String strSizeR = chSize.getValue().toString();
                    if (strSizeR.matches("(.*)None(.*)")) {
                        strX = "N";
                    } else if (strSizeR.matches("(.*)Percentage(.*)")) {
                        strX = "P";
                    } else if (strSizeR.matches("(.*)Max H(.*)")) {
                        strX = "H";
                    } else if (strSizeR.matches("(.*)Max W(.*)")) {
                        strX = "W";
                    } else if (strSizeR.matches("(.*)Longest(.*)")) {
                        strX = "L";
                    }

                    String strSize = txtSize.getText();
                    Double dblX = Double.parseDouble(strSize);
                    String strX2 = strX; // because variable must be declared final for Task

                    int intTotal = list.size();
                    // The last chosen file's path is kept so the Windows Last Folder update after
                    // the task starts can use its folder.
                    String strFP = list.get(intTotal - 1).getAbsolutePath(); // File path for Last Folder
                    final ArrayList<String> strLNP = new ArrayList<String>(); // Create array of files that fail processing

                    Task<Integer> task = new Task<Integer>() {
                        @Override
                        protected Integer call() throws Exception {
                            // The batch has its own StampFix, so a Load or Reprocess while it runs
                            // cannot swap the images that it saves.
                            StampFix stampFix = new StampFix();
                            int intCount = 0;
                            Platform.runLater(() -> progressBar.setVisible(true));
                            for (File f : list) {
                                try {
                                    // The file's position in the list, used for progress, so
                                    // progress rises by one step per successful file, just as in
                                    // the folder batch.
                                    int intFile = list.indexOf(f);
                                    stampFix.loadImage(f.getAbsolutePath(), f.getName());
                                    // Process image
                                    double pad = Double.parseDouble(txtPad.getText());
                                    double rot = Double.parseDouble(txtRot.getText());
                                    double prerot = Double.parseDouble(txtPrerot.getText());
                                    stampFix.fix(pad, rot, prerot);
                                    // Fields for saving iamge
                                    String suff = txtSuff.getText();
                                    Boolean dPath = chkPatB.isSelected();
                                    String PathB = txtPathB.getText();
                                    String ext = chExt.getValue().toString();
                                    stampFix.resize(strX2, dblX);
                                    stampFix.saveImageB(suff, ext, dPath, PathB);
                                    // Images have process, hide image processing toolbars    
                                    Platform.runLater(() -> {
                                        toolbarI.setVisible(false);
                                        toolbarB.setVisible(false);
                                        toolbarG.setVisible(false);
                                        tglSettingsI.setSelected(false);
                                        tglSettingsB.setSelected(false);
                                        tglSettingsG.setSelected(false);
                                    });
                                    updateProgress(intFile + 1, intTotal);
                                    intCount++;
                                } catch (Exception e) { // processing exception
                                    String strf = f.getName();
                                    strLNP.add(strf);
                                }
                            }
                            // Counts only the files that completed every step.
                            return intCount;
                        }
                    };

                    progressBar.progressProperty().bind(task.progressProperty());
                    new Thread(task).start(); // run the batch in a background thread
                    task.addEventHandler(WorkerStateEvent.WORKER_STATE_SUCCEEDED, new EventHandler<WorkerStateEvent>() {
                        @Override
                        public void handle(WorkerStateEvent t) {
                            // On task completition    
                            int intCountx = task.getValue();
                            // Compared with the list size taken before the task started, so the
                            // outcome depends only on the successes counted in call.
                            if (intCountx == intTotal) { // All images processed
                                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                                alert.setTitle("Batch Processing");
                                alert.setHeaderText("Success!");
                                alert.setContentText(intCountx + " of " + intTotal + " images processed successfully.");
                                Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
                                stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
                                alert.showAndWait();
                            } else { // Some or all images failed processing
                                Alert alert = new Alert(Alert.AlertType.WARNING);
                                alert.setTitle("Batch Processing");
                                alert.setHeaderText("WARNING!");
                                alert.setContentText(intCountx + " of " + intTotal + " images processed successfully." + sep);
                                Label label = new Label("The following images generated errors and were not processed:" + sep + sep);
                                // Modify window icon
                                Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
                                stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
                                // Create list of error files
                                String strLNP2 = "";
                                for (int i = 0; i < strLNP.size(); i++) {
                                    strLNP2 = strLNP2 + strLNP.get(i) + sep;
                                }
                                // Create expandable Exception.
                                TextArea textArea = new TextArea(strLNP2);
                                textArea.setEditable(false);
                                textArea.setWrapText(true);

                                textArea.setMaxWidth(Double.MAX_VALUE);
                                textArea.setMaxHeight(Double.MAX_VALUE);
                                GridPane.setVgrow(textArea, Priority.ALWAYS);
                                GridPane.setHgrow(textArea, Priority.ALWAYS);

                                GridPane expContent = new GridPane();
                                expContent.setMaxWidth(Double.MAX_VALUE);
                                expContent.add(label, 0, 0);
                                expContent.add(textArea, 0, 1);

                                // Set expandable Exception into the dialog pane.
                                alert.getDialogPane().setExpandableContent(expContent);
                                alert.showAndWait();
                            }
                            progressBar.setVisible(false);
                        }
                    });

                    primaryStage.sizeToScene();
                    if (strFC.equals("Open to Last Folder") && os.toUpperCase().contains("WINDOWS")) {
                        // Only for Windows because other OSes set the open directory automatically
                        String strFilepathO = strFP.substring(0, strFP.lastIndexOf(File.separator)) + "/";
                        strFilepathO = strFilepathO.replace("\\", "/");
                        prefs.put("LASTFOLDER", strFilepathO);
                    }
                }
            }
        });

        MenuItem save = new MenuItem("Save Image");
        // Same flow as the Save button handler. The two must be changed together.
        save.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // fixedImage is read from the shared StampFix, so Save works only after a Load or
                // Reprocess has run fix.
                if (stampFix.fixedImage == null) {
                    // Do nothing if no image has been processed.
                    return;
                }

                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle("Save Image");
                //Set extension filter
                FileChooser.ExtensionFilter extFilterJPG =
                        new FileChooser.ExtensionFilter("JPG files (*.jpg)", "*.jpg");
                FileChooser.ExtensionFilter extFilterJPEG =
                        new FileChooser.ExtensionFilter("JPEG files (*.jpeg)", "*.jpeg");
                FileChooser.ExtensionFilter extFilterTIF =
                        new FileChooser.ExtensionFilter("TIF files (*.tif)", "*.tif");
                FileChooser.ExtensionFilter extFilterTIFF =
                        new FileChooser.ExtensionFilter("TIFF files (*.tiff)", "*.tiff");
                FileChooser.ExtensionFilter extFilterPNG =
                        new FileChooser.ExtensionFilter("PNG files (*.png)", "*.png");
                FileChooser.ExtensionFilter extFilterBMP =
                        new FileChooser.ExtensionFilter("BMP files (*.bmp)", "*.bmp");
                // There is no combined filter here, because a save target needs one concrete
                // format.
                fileChooser.getExtensionFilters().addAll(extFilterJPG, extFilterJPEG, extFilterTIF, extFilterTIFF,
                        extFilterPNG, extFilterBMP);
                whatFC result = FC();
                String strFC = result.getFC();

                // Set property string
                String strFCret = result.getFCret();

                if (strFC.equals("Open to User Default Folder")) {
                    File fChooser = new File(strFCret);
                    fileChooser.setInitialDirectory(fChooser);
                } else if (strFC.equals("Open to Last Folder") && os.toUpperCase().contains("WINDOWS")) {
                    File fChooser = new File(strFCret);
                    fileChooser.setInitialDirectory(fChooser);
                }

                // Show save file dialog
                File file = fileChooser.showSaveDialog(primaryStage);

                if (file != null) {
                    // Resizing values
                    String strX = "N";
                    String strSizeR = chSize.getValue().toString();
                    if (strSizeR.matches("(.*)None(.*)")) {
                        strX = "N";
                    } else if (strSizeR.matches("(.*)Percentage(.*)")) {
                        strX = "P";
                    } else if (strSizeR.matches("(.*)Max H(.*)")) {
                        strX = "H";
                    } else if (strSizeR.matches("(.*)Max W(.*)")) {
                        strX = "W";
                    } else if (strSizeR.matches("(.*)Longest(.*)")) {
                        strX = "L";
                    }

                    String strSize = txtSize.getText();
                    Double dblX = Double.parseDouble(strSize);

                    // The size is parsed and applied only at save time, so a changed size takes
                    // effect on the next save without reprocessing. The shared StampFix is resized
                    // before saveImage writes the file.
                    stampFix.resize(strX, dblX);
                    stampFix.saveImage(file.getAbsolutePath());
                    if (strFC.equals("Open to Last Folder") && os.toUpperCase().contains("WINDOWS")) {
                        // Only for Windows because other OSes set the open directory automatically
                        String strFilepath = file.toString();
                        // For example, C:\Out\a_fixed.jpg gives C:/Out/ as the stored last folder.
                        strFilepath = strFilepath.substring(0, strFilepath.lastIndexOf(File.separator)) + "/";
                        strFilepath = strFilepath.replace("\\", "/");
                        prefs.put("LASTFOLDER", strFilepath);
                    }
                }
            }
        });

        MenuItem reprocess = new MenuItem("Reprocess");
        // Same flow as the Reprocess button handler. The two must be changed together.
        reprocess.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                String filepathR = txtName.getText();
                String fName = "";
                // The path is empty until a Load succeeds, because only updateImage fills txtName.
                // In that case the handler does nothing.
                if (!filepathR.isEmpty()) {
                    // The empty name is passed on purpose. Only the path matters to a reload of
                    // the image already shown.
                    stampFix.loadImage(filepathR, fName);
                    // Process image
                    double pad = Double.parseDouble(txtPad.getText());
                    double rot = Double.parseDouble(txtRot.getText());
                    double prerot = Double.parseDouble(txtPrerot.getText());
                    // Unlike Load, fix is not wrapped in a try here, so a failure propagates out
                    // of the handler and the root is not cleared.
                    stampFix.fix(pad, rot, prerot);
                    root.getChildren().clear();
                    updateImage(root, primaryStage, menuBar, toolbar, toolbarI, toolbarB, filepathR, txtName, crPane, stampFix.originalImage, stampFix.fixedImage);
                }
            }
        });

        // Settings Menu
        MenuItem svsettings = new MenuItem("Save Default Settings");
        // Copies every control into the node as raw text, without validation. A non-numeric
        // padding saved here fails on the next parse, not now.
        svsettings.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                String strPad = txtPad.getText();
                prefs.put("PADDING", strPad);

                String strSuff = txtSuff.getText();
                prefs.put("SUFFIX", strSuff);

                String strSize = txtSize.getText();
                prefs.put("SIZE", strSize);

                String strSizeR = chSize.getValue().toString();
                prefs.put("SIZEOPT", strSizeR);

                String strExt = chExt.getValue().toString();
                prefs.put("FORMAT", strExt);

                String strPathB = txtPathB.getText();
                // Backslashes become forward slashes, so stored paths use one form on every OS.
                // "C:\Out\" is stored as "C:/Out/".
                strPathB = strPathB.replace("\\", "/");
                prefs.put("BATCHPATH", strPathB);

                String strChooser = txtChooser.getText();
                strChooser = strChooser.replace("\\", "/");
                prefs.put("CHOOSER", strChooser);

                String strRot = txtRot.getText();
                prefs.put("ROTATION", strRot);

                String strPrerot = txtPrerot.getText();
                prefs.put("PREROTATION", strPrerot);

                // Stored as the string "true" or "false", which is the form start and Load Default
                // Settings compare against.
                if (chkPatB.isSelected()) {
                    prefs.put("USEBATCHPATH", "true");
                } else {
                    prefs.put("USEBATCHPATH", "false");
                }
            }
        });

        MenuItem ldsettings = new MenuItem("Load Default Settings");
        // Refreshes the controls from the node with the same mappings start uses, so a value saved
        // from a control always maps back to the same item.
        ldsettings.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Padding
                txtPad.setText(prefs.get("PADDING", ""));
                // Suffix
                txtSuff.setText(prefs.get("SUFFIX", ""));
                // Rotation
                txtRot.setText(prefs.get("ROTATION", ""));
                txtPrerot.setText(prefs.get("PREROTATION", ""));
                // Resizing
                txtSize.setText(prefs.get("SIZE", ""));
                // Resizing option
                String strSizeR = prefs.get("SIZEOPT", "");
                // Same ordered substring mapping as at start. "Max W" reaches the W branch because
                // it has no capital H.
                if (strSizeR.matches("(.*)None(.*)")) {
                    chSize.setValue("None");
                } else if (strSizeR.matches("(.*)(%|Percentage)(.*)")) {
                    chSize.setValue("Percentage");
                } else if (strSizeR.matches("(.*)H(.*)")) {
                    chSize.setValue("Max H");
                } else if (strSizeR.matches("(.*)W(.*)")) {
                    chSize.setValue("Max W");
                } else if (strSizeR.matches("(.*)Longest(.*)")) {
                    chSize.setValue("Longest Side");
                }
                String strExt = prefs.get("FORMAT", "");
                if (strExt.matches("(.*)Source(.*)")) {
                    chExt.setValue("Source");
                } else if (strExt.matches("(.*)jpg(.*)")) {
                    chExt.setValue(".jpg");
                } else if (strExt.matches("(.*)jpeg(.*)")) {
                    chExt.setValue(".jpeg");
                } else if (strExt.matches("(.*)tif")) {
                    chExt.setValue(".tif");
                } else if (strExt.matches("(.*)tiff(.*)")) {
                    chExt.setValue(".tiff");
                } else if (strExt.matches("(.*)png(.*)")) {
                    chExt.setValue(".png");
                } else if (strExt.matches("(.*)bmp(.*)")) {
                    chExt.setValue(".bmp");
                }
                // Default batch output path
                txtPathB.setText(prefs.get("BATCHPATH", ""));
                txtPathB.setMinWidth(50);
                txtPathB.setPrefWidth((txtPathB.getText().length() * 7) + 7); // Size width based on path length
                txtPathB.setMaxWidth(450);
                txtPathB.setAlignment(Pos.CENTER_LEFT);
                // Default open directory in file and folder choosers
                txtChooser.setText(prefs.get("CHOOSER", ""));
                txtChooser.setMinWidth(50);
                txtChooser.setPrefWidth((txtChooser.getText().length() * 7) + 7); // Size width based on path length
                txtChooser.setMaxWidth(450);
                txtChooser.setAlignment(Pos.CENTER_LEFT);
                // Set batch output path checkbox
                String useBP = prefs.get("USEBATCHPATH", "");
                if (useBP.equals("true")) {
                    chkPatB.setSelected(true);
                } else {
                    chkPatB.setSelected(false);
                }
            }
        });

        MenuItem ixsettings = new MenuItem("Interface Settings");
        // Edits CHOOSEROPT and CHOOSER together in a small dialog. The result is stored
        // immediately, not through Save Default Settings.
        ixsettings.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                String strDefault = prefs.get("CHOOSEROPT", "");
                // Create the custom dialog.
                Dialog<Pair<String, String>> dialog = new Dialog<>();
                // Owned by the main stage but non-modal, so the main window stays usable.
                // showAndWait still blocks this handler until the dialog closes.
                dialog.initOwner(primaryStage);
                dialog.initModality(Modality.NONE);
                dialog.setTitle("PMGS StampFix");

                dialog.setHeaderText("Select File/Folder Chooser Behavior");
                dialog.setGraphic(new ImageView(new Image(Main.class.getResourceAsStream("/icon_question.png"))));
                // Modify window icon
                Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
                stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
                // Set the button types.
                ButtonType btnType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
                dialog.getDialogPane().getButtonTypes().addAll(btnType);

                // Create the layout grid for the chooser options.
                GridPane grid = new GridPane();
                grid.setHgap(20);
                grid.setVgap(10);
                grid.setPadding(new Insets(20, 20, 10, 10));

                ChoiceBox<String> ixchDef = new ChoiceBox<String>();
                ixchDef.getItems().add(0, "Open to OS Default Folder");
                ixchDef.getItems().add(1, "Open to User Default Folder");
                ixchDef.getItems().add(2, "Open to Last Folder");
                // Preselects the stored option text, which must equal one of the three items to
                // show as selected.
                ixchDef.setValue(strDefault);

                TextField ixtxtChooser = new TextField();
                ixtxtChooser.setText(prefs.get("CHOOSER", ""));
                ixtxtChooser.setEditable(false);
                Tooltip tpixtxtChooser = new Tooltip();
                tpixtxtChooser.setText("Set a defaul folder for file/folder chooser.");
                ixtxtChooser.setTooltip(tpixtxtChooser);

                Label ixlblChooser = new Label("Default OS behavior varies by OS." + sep + sep +
                        "Later Windows versions default to the \"User Home\"." + sep + sep +
                        "Mac OS X defaults to the last folder which was opened," + sep +
                        "so \"Open to Last Folder\" will equal \"Open to OS Default Folder\"."
                );
                Button ixbtnFolder = new Button("");
                GridPane.setHalignment(ixbtnFolder, HPos.RIGHT);
                // Picks a new default folder for the dialog only. Nothing is stored until OK is
                // pressed.
                ixbtnFolder.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        DirectoryChooser directoryChooser = new DirectoryChooser();
                        directoryChooser.setTitle("Select a Folder");
                        File dir = directoryChooser.showDialog(primaryStage);
                        if (dir != null) {
                            String strOSc = "";
                            String strPath = dir.getAbsolutePath();
                            String os = System.getProperty("os.name");

                            // Append system separator character
                            if (os.toUpperCase().contains("WINDOWS")) { // Windows
                                strOSc = "\\";
                            } else if (os.toUpperCase().contains("OS X")) { // Mac OS X
                                strOSc = "/";
                            } else if (os.toUpperCase().contains("LINUX")) { // Linux
                                strOSc = "/";
                            }
                            // A separator is appended so the field ends like the stored defaults.
                            // C:\Stamps becomes C:\Stamps\, which becomes C:/Stamps/ once stored.
                            ixtxtChooser.setText(strPath + strOSc);
                            ixtxtChooser.setAlignment(Pos.CENTER_LEFT);
                        }
                    }
                });
                ImageView imgixFC = new ImageView(
                        new javafx.scene.image.Image(Main.class.getResourceAsStream("/icon_folderx_256.png")));
                imgixFC.setFitHeight(16);
                imgixFC.setPreserveRatio(true);
                imgixFC.setSmooth(true);
                imgixFC.setCache(true);
                ixbtnFolder.setGraphic(imgixFC);
                Tooltip tpixbtnFolder = new Tooltip();
                tpixbtnFolder.setText("Set a defaul folder for file/folder chooser.");
                ixbtnFolder.setTooltip(tpixbtnFolder);

                grid.add(ixlblChooser, 0, 0, 1, 3);
                grid.add(ixchDef, 1, 0, 1, 1);
                grid.add(ixtxtChooser, 1, 1, 1, 1);
                grid.add(ixbtnFolder, 1, 2, 1, 1);

                dialog.getDialogPane().setContent(grid);

                // Convert the result to a chooser-option/folder pair when the OK button is clicked.
                dialog.setResultConverter(dialogButton -> {
                    if (dialogButton == btnType) {
                        return new Pair<>(ixchDef.getValue(), ixtxtChooser.getText());
                    }
                    return null;
                });

                Optional<Pair<String, String>> resultd = dialog.showAndWait();

                // Runs only when OK produced a pair. The main General toolbar field is also
                // updated, so it matches the stored value.
                resultd.ifPresent(pair -> {
                    String strFCDefOpt = pair.getKey();
                    String strFCDefPath = pair.getValue();
                    // Change backslashes to forward slashes for path
                    strFCDefPath = strFCDefPath.replace("\\", "/");
                    prefs.put("CHOOSEROPT", strFCDefOpt);
                    prefs.put("CHOOSER", strFCDefPath);
                    txtChooser.setText(strFCDefPath);

                });
            }
        });

        MenuItem resetsettings = new MenuItem("Reset Settings");
        // Asks for confirmation, then writes the same defaults start seeds on first run and
        // refreshes every control from them.
        resetsettings.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setTitle("PMGS StampFix");
                alert.setHeaderText("Reset Settings");
                alert.setContentText("Replace user default settings with factory defaults?" + sep + sep);
                // Modify window icon
                Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
                stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
                Optional<ButtonType> result = alert.showAndWait();
                // Only OK resets anything. Any other choice in the alert leaves the settings as
                // they are.
                if (result.get() == ButtonType.OK) {
                    // Reset default settings
                    prefs.put("PADDING", "10");
                    prefs.put("ROTATION", "0");
                    prefs.put("PREROTATION", "0");
                    prefs.put("USEBATCHPATH", "false");
                    prefs.put("SIZEOPT", "None");
                    prefs.put("CHOOSEROPT", "Open to OS Default Folder");
                    prefs.put("FORMAT", "Source");
                    prefs.put("SUFFIX", "_fixed");
                    prefs.put("SIZE", "500");

                    // On Windows all three folders become C:/Users/, and elsewhere /Users/.
                    if (os.toUpperCase().contains("WINDOWS")) { // Windows
                        prefs.put("BATCHPATH", "C:/Users/");
                        prefs.put("LASTFOLDER", "C:/Users/");
                        prefs.put("CHOOSER", "C:/Users/"); // Set new default path
                    } else {
                        prefs.put("BATCHPATH", "/Users/"); // Mac OS... probably also works on Linux
                        prefs.put("LASTFOLDER", "/Users/"); // Mac OS... probably also works on Linux
                        prefs.put("CHOOSER", "/Users/"); // Set new default path
                    }
                    // Set settings in controls

                    // Padding
                    txtPad.setText(prefs.get("PADDING", ""));
                    // Suffix
                    txtSuff.setText(prefs.get("SUFFIX", ""));
                    // Rotation
                    txtRot.setText(prefs.get("ROTATION", ""));
                    txtPrerot.setText(prefs.get("PREROTATION", ""));
                    // Resizing
                    txtSize.setText(prefs.get("SIZE", ""));
                    // Resizing option
                    String strSizeR = prefs.get("SIZEOPT", "");
                    if (strSizeR.matches("(.*)None(.*)")) {
                        chSize.setValue("None");
                    } else if (strSizeR.matches("(.*)%(.*)")) {
                        chSize.setValue("Percentage");
                    } else if (strSizeR.matches("(.*)H(.*)")) {
                        chSize.setValue("Max H");
                    } else if (strSizeR.matches("(.*)W(.*)")) {
                        chSize.setValue("Max W");
                    } else if (strSizeR.matches("(.*)Longest(.*)")) {
                        chSize.setValue("Longest Side");
                    }
                    String strExt = prefs.get("FORMAT", "");
                    // FORMAT was just set to Source, so Source is the item selected after a reset.
                    if (strExt.matches("(.*)Source(.*)")) {
                        chExt.setValue("Source");
                    } else if (strExt.matches("(.*)jpg(.*)")) {
                        chExt.setValue(".jpg");
                    } else if (strExt.matches("(.*)jpeg(.*)")) {
                        chExt.setValue(".jpeg");
                    } else if (strExt.matches("(.*)tif(.*)")) {
                        chExt.setValue(".tif");
                    } else if (strExt.matches("(.*)tiff(.*)")) {
                        chExt.setValue(".tiff");
                    } else if (strExt.matches("(.*)png(.*)")) {
                        chExt.setValue(".png");
                    } else if (strExt.matches("(.*)bmp(.*)")) {
                        chExt.setValue(".bmp");
                    }
                    // Default batch output path
                    txtPathB.setText(prefs.get("BATCHPATH", ""));
                    txtPathB.setMinWidth(50);
                    txtPathB.setPrefWidth((txtPathB.getText().length() * 7) + 7); // Size width based on path length
                    txtPathB.setMaxWidth(450);
                    txtPathB.setAlignment(Pos.CENTER_LEFT);
                    // Set default open directory in file and folder choosers
                    txtChooser.setText(prefs.get("CHOOSER", ""));
                    txtChooser.setMinWidth(50);
                    txtChooser.setPrefWidth((txtChooser.getText().length() * 7) + 7); // Size width based on path length
                    txtChooser.setMaxWidth(450);
                    txtChooser.setAlignment(Pos.CENTER_LEFT);
                    // Set batch output path checkbox
                    String useBP = prefs.get("USEBATCHPATH", "");
                    if (useBP.equals("true")) {
                        chkPatB.setSelected(true);
                    } else {
                        chkPatB.setSelected(false);
                    }
                }
            }
        });

        // Exit menu item
        MenuItem exit = new MenuItem("Exit");
        exit.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Ends the JVM at once, so Application.stop does not run.
                System.exit(0);
            }
        });

        // Load menus
        menuFile.getItems().addAll(open, save, folder, files, reprocess, exit);
        menuSettings.getItems().addAll(ldsettings, svsettings, ixsettings, resetsettings);
        menuBar.getMenus().addAll(menuFile, menuSettings);

        // Load button
        Button btnLoad = new Button("Load");
        // Loads one image, runs fix with the current field values, and redraws through
        // updateImage. The only difference from the Load Image menu item is the icon set on the
        // error alert.
        btnLoad.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // For Load Image
                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle("Load Image");
                FileChooser.ExtensionFilter extFilterALL =
                        new FileChooser.ExtensionFilter("Image files", "*.jpg", "*.jpeg", "*.tif", "*.tiff", "*.png", "*.bmp");
                FileChooser.ExtensionFilter extFilterJPG =
                        new FileChooser.ExtensionFilter("JPG files (*.jpg)", "*.jpg");
                FileChooser.ExtensionFilter extFilterJPEG =
                        new FileChooser.ExtensionFilter("JPEG files (*.jpeg)", "*.jpeg");
                FileChooser.ExtensionFilter extFilterTIF =
                        new FileChooser.ExtensionFilter("TIF files (*.tif)", "*.tif");
                FileChooser.ExtensionFilter extFilterTIFF =
                        new FileChooser.ExtensionFilter("TIFF files (*.tiff)", "*.tiff");
                FileChooser.ExtensionFilter extFilterPNG =
                        new FileChooser.ExtensionFilter("PNG files (*.png)", "*.png");
                FileChooser.ExtensionFilter extFilterBMP =
                        new FileChooser.ExtensionFilter("BMP files (*.bmp)", "*.bmp");
                fileChooser.getExtensionFilters().addAll(extFilterALL, extFilterJPG, extFilterJPEG, extFilterTIF, extFilterTIFF,
                        extFilterPNG, extFilterBMP);
                whatFC result = FC();
                String strFC = result.getFC();

                // Set property string
                String strFCret = result.getFCret();

                if (strFC.equals("Open to User Default Folder")) {
                    File fChooser = new File(strFCret);
                    fileChooser.setInitialDirectory(fChooser);
                } else if (strFC.equals("Open to Last Folder") && os.toUpperCase().contains("WINDOWS")) {
                    File fChooser = new File(strFCret);
                    fileChooser.setInitialDirectory(fChooser);
                }

                // Show open file dialog
                File file = fileChooser.showOpenDialog(primaryStage);

                if (file != null) {
                    String fName = file.getName();
                    // As in the menu version, the load runs before parsing and outside the try.
                    stampFix.loadImage(file.getAbsolutePath(), fName);
                    String filepath = file.getAbsolutePath();
                    // Process image
                    double pad = Double.parseDouble(txtPad.getText());
                    double rot = Double.parseDouble(txtRot.getText());
                    double prerot = Double.parseDouble(txtPrerot.getText());
                    try {
                        stampFix.fix(pad, rot, prerot);
                        // The root is cleared only after a successful fix, so updateImage can add
                        // the shared menu bar and toolbar without listing them twice.
                        root.getChildren().clear();
                        updateImage(root, primaryStage, menuBar, toolbar, toolbarI, toolbarB, filepath, txtName, crPane, stampFix.originalImage, stampFix.fixedImage);
                    } catch (Exception e) { // error processing image
                        Alert alert = new Alert(Alert.AlertType.ERROR);
                        alert.setTitle("Image Processing");
                        alert.setHeaderText("ERROR!");
                        alert.setContentText("StampFix was unable to process the selected image." + sep + sep +
                                "This is normally caused by non-black artifacts in the background.  Ensure the stamp is on a solid black background.");
                        // Modify window icon
                        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
                        stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
                        alert.showAndWait();
                    }
                    // Updates the last folder whether or not fix succeeded.
                    if (strFC.equals("Open to Last Folder") && os.toUpperCase().contains("WINDOWS")) {
                        // Only for Windows because other OSes set the open directory automatically
                        String strFilepathO = filepath.substring(0, filepath.lastIndexOf(File.separator)) + "/";
                        strFilepathO = strFilepathO.replace("\\", "/");
                        prefs.put("LASTFOLDER", strFilepathO);
                    }
                }
            }
        });

        ImageView imgLoad = new ImageView(
                new javafx.scene.image.Image(Main.class.getResourceAsStream("/icon_load_256.png")));
        imgLoad.setFitHeight(30);
        imgLoad.setPreserveRatio(true);
        imgLoad.setSmooth(true);
        imgLoad.setCache(true);
        Tooltip tpbtnLoad = new Tooltip();
        tpbtnLoad.setText("Load and process a single image.");
        btnLoad.setTooltip(tpbtnLoad);

        // Save button
        Button btnSave = new Button("Save");
        // Saves the processed image of the shared StampFix to a chosen path after resizing it with
        // the current size option.
        btnSave.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Returns early until a fix has produced an image, so neither the chooser nor the
                // size parse runs.
                if (stampFix.fixedImage == null) {
                    // Do nothing if no image has been processed.
                    return;
                }

                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle("Save Image");
                //Set extension filter
                FileChooser.ExtensionFilter extFilterJPG =
                        new FileChooser.ExtensionFilter("JPG files (*.jpg)", "*.jpg");
                FileChooser.ExtensionFilter extFilterJPEG =
                        new FileChooser.ExtensionFilter("JPEG files (*.jpeg)", "*.jpeg");
                FileChooser.ExtensionFilter extFilterTIF =
                        new FileChooser.ExtensionFilter("TIF files (*.tif)", "*.tif");
                FileChooser.ExtensionFilter extFilterTIFF =
                        new FileChooser.ExtensionFilter("TIFF files (*.tiff)", "*.tiff");
                FileChooser.ExtensionFilter extFilterPNG =
                        new FileChooser.ExtensionFilter("PNG files (*.png)", "*.png");
                FileChooser.ExtensionFilter extFilterBMP =
                        new FileChooser.ExtensionFilter("BMP files (*.bmp)", "*.bmp");
                fileChooser.getExtensionFilters().addAll(extFilterJPG, extFilterJPEG, extFilterTIF, extFilterTIFF,
                        extFilterPNG, extFilterBMP);
                whatFC result = FC();
                String strFC = result.getFC();

                // Set property string
                String strFCret = result.getFCret();

                if (strFC.equals("Open to User Default Folder")) {
                    File fChooser = new File(strFCret);
                    fileChooser.setInitialDirectory(fChooser);
                } else if (strFC.equals("Open to Last Folder") && os.toUpperCase().contains("WINDOWS")) {
                    File fChooser = new File(strFCret);
                    fileChooser.setInitialDirectory(fChooser);
                }

                // Show save file dialog
                File file = fileChooser.showSaveDialog(primaryStage);

                if (file != null) {
                    // Resizing values
                    String strX = "N";
                    // The same text-to-code mapping the batch handlers use. A value with no match
                    // leaves N.
                    String strSizeR = chSize.getValue().toString();
                    if (strSizeR.matches("(.*)None(.*)")) {
                        strX = "N";
                    } else if (strSizeR.matches("(.*)Percentage(.*)")) {
                        strX = "P";
                    } else if (strSizeR.matches("(.*)Max H(.*)")) {
                        strX = "H";
                    } else if (strSizeR.matches("(.*)Max W(.*)")) {
                        strX = "W";
                    } else if (strSizeR.matches("(.*)Longest(.*)")) {
                        strX = "L";
                    }

                    String strSize = txtSize.getText();
                    // A non-numeric size throws here, before resize and the save, so no file is
                    // written.
                    Double dblX = Double.parseDouble(strSize);

                    stampFix.resize(strX, dblX);
                    stampFix.saveImage(file.getAbsolutePath());
                    if (strFC.equals("Open to Last Folder") && os.toUpperCase().contains("WINDOWS")) {
                        // Only for Windows because other OSes set the open directory automatically
                        String strFilepath = file.toString();
                        strFilepath = strFilepath.substring(0, strFilepath.lastIndexOf(File.separator)) + "/";
                        strFilepath = strFilepath.replace("\\", "/");
                        prefs.put("LASTFOLDER", strFilepath);
                    }
                }
            }
        });

        ImageView imgSave = new ImageView(
                new javafx.scene.image.Image(Main.class.getResourceAsStream("/icon_save_256.png")));
        imgSave.setFitHeight(30);
        imgSave.setPreserveRatio(true);
        imgSave.setSmooth(true);
        imgSave.setCache(true);
        Tooltip tpbtnSave = new Tooltip();
        tpbtnSave.setText("Save a single image.");
        btnSave.setTooltip(tpbtnSave);

        // Batch buttons
        Button btnBatch = new Button("Batch Folder");
        // Batch-processes every supported image in a chosen folder on a background Task and
        // reports the result when it finishes.
        btnBatch.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                DirectoryChooser directoryChooser = new DirectoryChooser();
                directoryChooser.setTitle("Select a Folder");
                whatFC result = FC();
                String strFC = result.getFC();

                // Set property string
                String strFCret = result.getFCret();

                if (strFC.equals("Open to User Default Folder")) {
                    File fChooser = new File(strFCret);
                    directoryChooser.setInitialDirectory(fChooser);
                } else if (strFC.equals("Open to Last Folder") && os.toUpperCase().contains("WINDOWS")) {
                    File fChooser = new File(strFCret);
                    directoryChooser.setInitialDirectory(fChooser);
                }

                File dir = directoryChooser.showDialog(primaryStage);

                if (dir != null) {
                    // Resizing values
                    String strX = "N";
                    String strSizeR = chSize.getValue().toString();
                    if (strSizeR.matches("(.*)None(.*)")) {
                        strX = "N";
                    } else if (strSizeR.matches("(.*)Percentage(.*)")) {
                        strX = "P";
                    } else if (strSizeR.matches("(.*)Max H(.*)")) {
                        strX = "H";
                    } else if (strSizeR.matches("(.*)Max W(.*)")) {
                        strX = "W";
                    } else if (strSizeR.matches("(.*)Longest(.*)")) {
                        strX = "L";
                    }

                    String strSize = txtSize.getText();
                    Double dblX = Double.parseDouble(strSize);
                    String strX2 = strX; // because variable must be declared final for Task

                    // The filter is case-insensitive, so PHOTO.TIFF is accepted. The file order is
                    // whatever listFiles returns.
                    File[] listOfFiles = dir.listFiles(new FilenameFilter() {
                        public boolean accept(File dir, String name) {
                            return name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".jpeg") || name.toLowerCase().endsWith(".tif") || name.toLowerCase().endsWith(".tiff") || name.toLowerCase().endsWith(".png") || name.toLowerCase().endsWith(".bmp");
                        }
                    });

                    // At least one matching file is needed to start a task. An empty folder shows
                    // the warning in the else branch.
                    if (listOfFiles.length >= 1) { // If there are images files
                        final ArrayList<String> strLNP = new ArrayList<String>(); // Create array of files that fail processing

                        // Method for processing batch
                        Task<Integer> task = new Task<Integer>() {
                            @Override
                            protected Integer call() throws Exception {
                                // The batch has its own StampFix, so a Load or Reprocess while it runs
                                // cannot swap the images that it saves.
                                StampFix stampFix = new StampFix();
                                int intCount = 0;
                                // Posted with runLater because call runs off the FX thread.
                                Platform.runLater(() -> progressBar.setVisible(true));
                                for (int i = 0; i < listOfFiles.length; i++) {
                                    try {
                                        // Every step for a file sits inside one try, so a failure
                                        // adds only that file's name to strLNP.
                                        stampFix.loadImage(listOfFiles[i].getAbsolutePath(), listOfFiles[i].getName());
                                        // Process image
                                        double pad = Double.parseDouble(txtPad.getText());
                                        double rot = Double.parseDouble(txtRot.getText());
                                        double prerot = Double.parseDouble(txtPrerot.getText());
                                        stampFix.fix(pad, rot, prerot);
                                        // Fields for saving iamge
                                        String suff = txtSuff.getText();
                                        Boolean dPath = chkPatB.isSelected();
                                        String PathB = txtPathB.getText();
                                        String ext = chExt.getValue().toString();
                                        // The option code and size were fixed before the task
                                        // started. Padding and rotation are read again for each
                                        // file.
                                        stampFix.resize(strX2, dblX);
                                        stampFix.saveImageB(suff, ext, dPath, PathB);
                                        // Images have process, hide image processing toolbars
                                        Platform.runLater(() -> {
                                            toolbarI.setVisible(false);
                                            toolbarB.setVisible(false);
                                            toolbarG.setVisible(false);
                                            tglSettingsI.setSelected(false);
                                            tglSettingsB.setSelected(false);
                                            tglSettingsG.setSelected(false);
                                        });
                                        // Advances only on success. With 3 files where the first
                                        // fails, progress stays indeterminate until it jumps to
                                        // 0.67, then reaches 1.0.
                                        updateProgress(i + 1, listOfFiles.length);
                                        intCount++;
                                    } catch (Exception e) { // processing exception
                                        String f = listOfFiles[i].getName();
                                        strLNP.add(f);
                                    }
                                }
                                return intCount;
                            }
                        };

                        // Bound before start so no update is missed.
                        progressBar.progressProperty().bind(task.progressProperty());
                        new Thread(task).start(); // run the batch in a background thread
                        // Registered after start, which is still in time because state events are
                        // queued to the FX thread that is running this handler.
                        task.addEventHandler(WorkerStateEvent.WORKER_STATE_SUCCEEDED, new EventHandler<WorkerStateEvent>() {
                            @Override
                            public void handle(WorkerStateEvent t) {
                                // On task completition    
                                int intCountx = task.getValue();
                                // A full count shows the success alert. Any shortfall shows the
                                // warning alert with the names collected in strLNP.
                                if (intCountx == listOfFiles.length) { // All images processed
                                    Alert alert = new Alert(Alert.AlertType.INFORMATION);
                                    alert.setTitle("Batch Processing");
                                    alert.setHeaderText("Success!");
                                    alert.setContentText(intCountx + " of " + listOfFiles.length + " images processed successfully.");
                                    Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
                                    stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
                                    alert.showAndWait();
                                } else { // Some or all images failed processing
                                    Alert alert = new Alert(Alert.AlertType.WARNING);
                                    alert.setTitle("Batch Processing");
                                    alert.setHeaderText("WARNING!");
                                    alert.setContentText(intCountx + " of " + listOfFiles.length + " images processed successfully." + sep);
                                    Label label = new Label("The following images generated errors and were not processed:" + sep + sep);
                                    // Modify window icon
                                    Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
                                    stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
                                    // Create list of error files
                                    String strLNP2 = "";
                                    for (int i = 0; i < strLNP.size(); i++) {
                                        strLNP2 = strLNP2 + strLNP.get(i) + sep;
                                    }
                                    // Create expandable Exception.
                                    TextArea textArea = new TextArea(strLNP2);
                                    textArea.setEditable(false);
                                    textArea.setWrapText(true);

                                    textArea.setMaxWidth(Double.MAX_VALUE);
                                    textArea.setMaxHeight(Double.MAX_VALUE);
                                    GridPane.setVgrow(textArea, Priority.ALWAYS);
                                    GridPane.setHgrow(textArea, Priority.ALWAYS);

                                    GridPane expContent = new GridPane();
                                    expContent.setMaxWidth(Double.MAX_VALUE);
                                    expContent.add(label, 0, 0);
                                    expContent.add(textArea, 0, 1);

                                    // Set expandable Exception into the dialog pane.
                                    alert.getDialogPane().setExpandableContent(expContent);
                                    alert.showAndWait();
                                }
                                // Hidden after the alert closes. The binding stays until the next
                                // batch rebinds the bar.
                                progressBar.setVisible(false);
                            }
                        });

                        primaryStage.sizeToScene();
                        // Stores the chosen folder without a trailing slash.
                        if (strFC.equals("Open to Last Folder") && os.toUpperCase().contains("WINDOWS")) { // Only for Windows because other OSes set the open directory automatically
                            String dirO = dir.toString();
                            dirO = dirO.replace("\\", "/");
                            prefs.put("LASTFOLDER", dirO);
                        }
                    } else { // No image files in selected folder
                        Alert alert = new Alert(Alert.AlertType.WARNING);
                        alert.setTitle("Batch Processing");
                        alert.setHeaderText("OOPS!");
                        alert.setContentText("No images in selected folder.");
                        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
                        stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
                        alert.showAndWait();
                    }
                }
            }
        });

        ImageView imgBatch = new ImageView(
                new javafx.scene.image.Image(Main.class.getResourceAsStream("/icon_batch_256.png")));
        imgBatch.setFitHeight(30);
        imgBatch.setPreserveRatio(true);
        imgBatch.setSmooth(true);
        imgBatch.setCache(true);
        Tooltip tpbtnBatch = new Tooltip();
        tpbtnBatch.setText("Batch process a folder of images.");
        btnBatch.setTooltip(tpbtnBatch);

        Button btnBatchFile = new Button("Batch File");
        // Batch-processes a chosen set of files. Apart from the source of the list, it follows the
        // folder batch step for step.
        btnBatchFile.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // For selecting files to batch process
                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle("Select Files");
                FileChooser.ExtensionFilter extFilterALL =
                        new FileChooser.ExtensionFilter("Image files", "*.jpg", "*.jpeg", "*.tif", "*.tiff", "*.png", "*.bmp");
                FileChooser.ExtensionFilter extFilterJPG =
                        new FileChooser.ExtensionFilter("JPG files (*.jpg)", "*.jpg");
                FileChooser.ExtensionFilter extFilterJPEG =
                        new FileChooser.ExtensionFilter("JPEG files (*.jpeg)", "*.jpeg");
                FileChooser.ExtensionFilter extFilterTIF =
                        new FileChooser.ExtensionFilter("TIF files (*.tif)", "*.tif");
                FileChooser.ExtensionFilter extFilterTIFF =
                        new FileChooser.ExtensionFilter("TIFF files (*.tiff)", "*.tiff");
                FileChooser.ExtensionFilter extFilterPNG =
                        new FileChooser.ExtensionFilter("PNG files (*.png)", "*.png");
                FileChooser.ExtensionFilter extFilterBMP =
                        new FileChooser.ExtensionFilter("BMP files (*.bmp)", "*.bmp");
                fileChooser.getExtensionFilters().addAll(extFilterALL, extFilterJPG, extFilterJPEG, extFilterTIF, extFilterTIFF,
                        extFilterPNG, extFilterBMP);
                whatFC result = FC();
                String strFC = result.getFC();

                // Set property string
                String strFCret = result.getFCret();

                if (strFC.equals("Open to User Default Folder")) {
                    File fChooser = new File(strFCret);
                    fileChooser.setInitialDirectory(fChooser);
                } else if (strFC.equals("Open to Last Folder") && os.toUpperCase().contains("WINDOWS")) {
                    File fChooser = new File(strFCret);
                    fileChooser.setInitialDirectory(fChooser);
                }

                // Show open file dialog
                List<File> list = fileChooser.showOpenMultipleDialog(primaryStage);

                // Null means the chooser was cancelled. Otherwise the list has at least one file.
                if (list != null) {
                    // Resizing values
                    String strX = "N";
                    String strSizeR = chSize.getValue().toString();
                    if (strSizeR.matches("(.*)None(.*)")) {
                        strX = "N";
                    } else if (strSizeR.matches("(.*)Percentage(.*)")) {
                        strX = "P";
                    } else if (strSizeR.matches("(.*)Max H(.*)")) {
                        strX = "H";
                    } else if (strSizeR.matches("(.*)Max W(.*)")) {
                        strX = "W";
                    } else if (strSizeR.matches("(.*)Longest(.*)")) {
                        strX = "L";
                    }

                    String strSize = txtSize.getText();
                    Double dblX = Double.parseDouble(strSize);
                    String strX2 = strX; // because variable must be declared final for Task

                    int intTotal = list.size();
                    // The last chosen file gives the folder stored as LASTFOLDER on Windows.
                    String strFP = list.get(intTotal - 1).getAbsolutePath(); // File path for Last Folder
                    final ArrayList<String> strLNP = new ArrayList<String>(); // Create array of files that fail processing

                    Task<Integer> task = new Task<Integer>() {
                        @Override
                        protected Integer call() throws Exception {
                            // The batch has its own StampFix, so a Load or Reprocess while it runs
                            // cannot swap the images that it saves.
                            StampFix stampFix = new StampFix();
                            int intCount = 0;
                            Platform.runLater(() -> progressBar.setVisible(true));
                            for (File f : list) {
                                try {
                                    // Position of the file in the list, used only to compute
                                    // progress.
                                    int intFile = list.indexOf(f);
                                    stampFix.loadImage(f.getAbsolutePath(), f.getName());
                                    // Process image
                                    double pad = Double.parseDouble(txtPad.getText());
                                    double rot = Double.parseDouble(txtRot.getText());
                                    double prerot = Double.parseDouble(txtPrerot.getText());
                                    stampFix.fix(pad, rot, prerot);
                                    // Fields for saving iamge
                                    String suff = txtSuff.getText();
                                    Boolean dPath = chkPatB.isSelected();
                                    String PathB = txtPathB.getText();
                                    String ext = chExt.getValue().toString();
                                    stampFix.resize(strX2, dblX);
                                    stampFix.saveImageB(suff, ext, dPath, PathB);
                                    // Images have process, hide image processing toolbars    
                                    Platform.runLater(() -> {
                                        toolbarI.setVisible(false);
                                        toolbarB.setVisible(false);
                                        toolbarG.setVisible(false);
                                        tglSettingsI.setSelected(false);
                                        tglSettingsB.setSelected(false);
                                        tglSettingsG.setSelected(false);
                                    });
                                    // For 5 files with the third failing, progress goes 0.2, 0.4,
                                    // stays there, then 0.8 and 1.0.
                                    updateProgress(intFile + 1, intTotal);
                                    intCount++;
                                } catch (Exception e) { // processing exception
                                    String strf = f.getName();
                                    strLNP.add(strf);
                                }
                            }
                            return intCount;
                        }
                    };

                    progressBar.progressProperty().bind(task.progressProperty());
                    new Thread(task).start(); // run the batch in a background thread
                    task.addEventHandler(WorkerStateEvent.WORKER_STATE_SUCCEEDED, new EventHandler<WorkerStateEvent>() {
                        @Override
                        public void handle(WorkerStateEvent t) {
                            // On task completition    
                            int intCountx = task.getValue();
                            // Compared with the size of the chosen list.
                            if (intCountx == intTotal) { // All images processed
                                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                                alert.setTitle("Batch Processing");
                                alert.setHeaderText("Success!");
                                alert.setContentText(intCountx + " of " + intTotal + " images processed successfully.");
                                Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
                                stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
                                alert.showAndWait();
                            } else { // Some or all images failed processing
                                Alert alert = new Alert(Alert.AlertType.WARNING);
                                alert.setTitle("Batch Processing");
                                alert.setHeaderText("WARNING!");
                                alert.setContentText(intCountx + " of " + intTotal + " images processed successfully." + sep);
                                Label label = new Label("The following images generated errors and were not processed:" + sep + sep);
                                // Modify window icon
                                Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
                                stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
                                // Create list of error files
                                String strLNP2 = "";
                                for (int i = 0; i < strLNP.size(); i++) {
                                    strLNP2 = strLNP2 + strLNP.get(i) + sep;
                                }
                                // Create expandable Exception.
                                TextArea textArea = new TextArea(strLNP2);
                                textArea.setEditable(false);
                                textArea.setWrapText(true);

                                textArea.setMaxWidth(Double.MAX_VALUE);
                                textArea.setMaxHeight(Double.MAX_VALUE);
                                GridPane.setVgrow(textArea, Priority.ALWAYS);
                                GridPane.setHgrow(textArea, Priority.ALWAYS);

                                GridPane expContent = new GridPane();
                                expContent.setMaxWidth(Double.MAX_VALUE);
                                expContent.add(label, 0, 0);
                                expContent.add(textArea, 0, 1);

                                // Set expandable Exception into the dialog pane.
                                alert.getDialogPane().setExpandableContent(expContent);
                                alert.showAndWait();
                            }
                            progressBar.setVisible(false);
                        }
                    });

                    primaryStage.sizeToScene();
                    if (strFC.equals("Open to Last Folder") && os.toUpperCase().contains("WINDOWS")) { // Only for Windows because other OSes set the open directory automatically
                        // For example, C:\Scans\z.bmp gives C:/Scans/.
                        String strFilepathO = strFP.substring(0, strFP.lastIndexOf(File.separator)) + "/";
                        strFilepathO = strFilepathO.replace("\\", "/");
                        prefs.put("LASTFOLDER", strFilepathO);
                    }
                }
            }
        });

        ImageView imgBatchFile = new ImageView(
                new javafx.scene.image.Image(Main.class.getResourceAsStream("/icon_batch2_256.png")));
        imgBatchFile.setFitHeight(30);
        imgBatchFile.setPreserveRatio(true);
        imgBatchFile.setSmooth(true);
        imgBatchFile.setCache(true);
        Tooltip tpbtnBatchFile = new Tooltip();
        tpbtnBatchFile.setText("Batch process multiple images.");
        btnBatchFile.setTooltip(tpbtnBatchFile);

        Button btnReprocess = new Button("Reprocess");
        // Reloads the file recorded in txtName and runs fix again with the current padding and
        // rotation fields, then redraws both images.
        btnReprocess.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                String filepathR = txtName.getText();
                String fName = "";
                // Nothing happens until a Load has succeeded, because txtName is empty until then.
                if (!filepathR.isEmpty()) {
                    stampFix.loadImage(filepathR, fName);
                    // Process image
                    double pad = Double.parseDouble(txtPad.getText());
                    double rot = Double.parseDouble(txtRot.getText());
                    double prerot = Double.parseDouble(txtPrerot.getText());
                    // Outside any try, so a failing fix propagates from the handler and the
                    // current display is kept.
                    stampFix.fix(pad, rot, prerot);
                    // Cleared before updateImage re-adds the shared menu bar and toolbar.
                    root.getChildren().clear();
                    updateImage(root, primaryStage, menuBar, toolbar, toolbarI, toolbarB, filepathR, txtName, crPane, stampFix.originalImage, stampFix.fixedImage);
                }
            }
        });

        ImageView imgReprocess = new ImageView(
                new javafx.scene.image.Image(Main.class.getResourceAsStream("/icon_reprocess_256.png")));
        imgReprocess.setFitHeight(30);
        imgReprocess.setPreserveRatio(true);
        imgReprocess.setSmooth(true);
        imgReprocess.setCache(true);
        Tooltip tpbtnReprocess = new Tooltip();
        tpbtnReprocess.setText("Reprocess the loaded image (useful for quickly changing padding or rotation).");
        btnReprocess.setTooltip(tpbtnReprocess);

        Button btnFolderChooser = new Button();
        // Chooses the batch output folder shown in txtPathB. The choice is stored only by Save
        // Default Settings, except for the Windows Last Folder update.
        btnFolderChooser.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                DirectoryChooser directoryChooser = new DirectoryChooser();
                directoryChooser.setTitle("Select a Folder");
                whatFC result = FC();
                String strFC = result.getFC();

                // Set property string
                String strFCret = result.getFCret();
                // Reads the OS name again locally instead of using the captured value. The result
                // is the same property.
                String os = System.getProperty("os.name");

                if (strFC.equals("Open to User Default Folder")) {
                    File fChooser = new File(strFCret);
                    directoryChooser.setInitialDirectory(fChooser);
                } else if (strFC.equals("Open to Last Folder") && os.toUpperCase().contains("WINDOWS")) {
                    File fChooser = new File(strFCret);
                    directoryChooser.setInitialDirectory(fChooser);
                }

                File dir = directoryChooser.showDialog(primaryStage);

                if (dir != null) {
                    String strOSc = "";
                    String strPathB = dir.getAbsolutePath();
                    os = System.getProperty("os.name");

                    // Append system separator character
                    if (os.toUpperCase().contains("WINDOWS")) { // Windows
                        strOSc = "\\";
                    } else if (os.toUpperCase().contains("OS X")) { // Mac OS X
                        strOSc = "/";
                    } else if (os.toUpperCase().contains("LINUX")) { // Linux
                        strOSc = "/";
                    }
                    // Appends the separator, so C:\Out becomes C:\Out\. Save Default Settings
                    // later stores it as C:/Out/.
                    txtPathB.setText(strPathB + strOSc);
                    txtPathB.setMinWidth(50);
                    txtPathB.setPrefWidth((txtPathB.getText().length() * 7) + 7); // Size width based on path length
                    txtPathB.setMaxWidth(450);
                    txtPathB.setAlignment(Pos.CENTER_LEFT);

                    // Stores the folder as the last folder, so the next chooser on Windows opens
                    // there.
                    if (strFC.equals("Open to Last Folder") && os.toUpperCase().contains("WINDOWS")) {
                        // Only for Windows because other OSes set the open directory automatically
                        String dirO = dir.toString();
                        dirO = dirO.replace("\\", "/");
                        prefs.put("LASTFOLDER", dirO);
                    }
                }
            }
        });

        ImageView imgFolderChooser = new ImageView(
                new javafx.scene.image.Image(Main.class.getResourceAsStream("/icon_folderx_256.png")));
        imgFolderChooser.setFitHeight(16);
        imgFolderChooser.setPreserveRatio(true);
        imgFolderChooser.setSmooth(true);
        imgFolderChooser.setCache(true);
        Tooltip tpbtnFolderChooser = new Tooltip();
        tpbtnFolderChooser.setText("Select a folder for batch output.");
        btnFolderChooser.setTooltip(tpbtnFolderChooser);

        Button btnFolderChooserDef = new Button();
        // Sets the General toolbar's default chooser folder. FC is not consulted, so this chooser
        // opens at the OS default.
        btnFolderChooserDef.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                DirectoryChooser directoryChooserDef = new DirectoryChooser();
                directoryChooserDef.setTitle("Select a Folder");

                File dirDef = directoryChooserDef.showDialog(primaryStage);

                if (dirDef != null) {
                    String strOScDef = "";
                    String strChooser = dirDef.getAbsolutePath();
                    String os = System.getProperty("os.name");

                    // Append system separator character
                    if (os.toUpperCase().contains("WINDOWS")) { // Windows
                        strOScDef = "\\";
                    } else if (os.toUpperCase().contains("OS X")) { // Mac OS X
                        strOScDef = "/";
                    } else if (os.toUpperCase().contains("LINUX")) { // Linux
                        strOScDef = "/";
                    }
                    // Only the field changes here. CHOOSER is written later by Save Default
                    // Settings.
                    txtChooser.setText(strChooser + strOScDef);
                    txtChooser.setMinWidth(50);
                    txtChooser.setPrefWidth((txtChooser.getText().length() * 7) + 7); // Size width based on path length
                    txtChooser.setMaxWidth(450);
                    txtChooser.setAlignment(Pos.CENTER_LEFT);
                }
            }
        });

        ImageView imgFolderChooserDef = new ImageView(
                new javafx.scene.image.Image(Main.class.getResourceAsStream("/icon_folderx_256.png")));
        imgFolderChooserDef.setFitHeight(16);
        imgFolderChooserDef.setPreserveRatio(true);
        imgFolderChooserDef.setSmooth(true);
        imgFolderChooserDef.setCache(true);
        Tooltip tpbtnFolderChooserDef = new Tooltip();
        tpbtnFolderChooserDef.setText("Select default folder for file/folder chooser.");
        btnFolderChooserDef.setTooltip(tpbtnFolderChooserDef);

        // Create pane to separate button controls
        Pane tb1Spacer = new Pane();
        HBox.setHgrow(tb1Spacer, Priority.ALWAYS);
        Pane tb2Spacer = new Pane();
        HBox.setHgrow(tb2Spacer, Priority.ALWAYS);
        // The main toolbar and the batch toolbar use ALWAYS spacers to push their later items to
        // the right. The Image toolbar uses SOMETIMES spacers, which share spare width only where
        // no ALWAYS sibling competes.
        Pane tbISpacer = new Pane();
        HBox.setHgrow(tbISpacer, Priority.SOMETIMES);
        Pane tbISpacer2 = new Pane();
        HBox.setHgrow(tbISpacer2, Priority.SOMETIMES);
        Pane tbBSpacer = new Pane();
        HBox.setHgrow(tbBSpacer, Priority.ALWAYS);

        // Load fields on Image Processing toolbar
        HBox hbPad = new HBox();
        // Insets run top, right, bottom, left, so the 15 px left inset separates each label from
        // the field before it.
        lblPad.setPadding(new Insets(5, 5, 5, 15));
        lblRot.setPadding(new Insets(5, 5, 5, 15));
        lblPrerot.setPadding(new Insets(5, 5, 5, 5));
        hbPad.getChildren().addAll(lblPrerot, txtPrerot, lblRot, txtRot, tbISpacer2, lblPad, txtPad);
        hbPad.setAlignment(Pos.CENTER_RIGHT);

        // Caps the field sizes so the toolbar rows fit the fixed 810 px window.
        txtSuff.setMaxSize(75, 12);
        txtPad.setMaxSize(45, 12);
        txtRot.setMaxSize(45, 12);
        txtPrerot.setMaxSize(45, 12);

        // Load toolbar
        toolbar.getItems().addAll(btnLoad, btnSave, btnBatch, btnBatchFile, tb1Spacer, tglSettingsI, tglSettingsB, tb2Spacer, btnReprocess);
        // Graphics are attached after the buttons are listed. The icons were built earlier at a 30
        // px fit height, and the folder buttons use 16 px icons.
        btnLoad.setGraphic(imgLoad);
        btnSave.setGraphic(imgSave);
        btnBatch.setGraphic(imgBatch);
        btnBatchFile.setGraphic(imgBatchFile);
        tglSettingsI.setGraphic(imgSettingsI);
        tglSettingsG.setGraphic(imgSettingsG);
        tglSettingsB.setGraphic(imgSettingsB);
        btnReprocess.setGraphic(imgReprocess);
        btnFolderChooser.setGraphic(imgFolderChooser);
        btnFolderChooserDef.setGraphic(imgFolderChooserDef);

        // Load toolbar for Image Processing
        toolbarI.getItems().addAll(lblSizeGp, chSize, txtSize, tbISpacer, hbPad);
        txtSize.setMaxSize(65, 12);

        // Load toolbar for Batch Processing
        toolbarB.getItems().addAll(lblSuff, txtSuff, chExt, tbBSpacer, chkPatB, txtPathB, btnFolderChooser);
        // Starts hidden until the Batch toggle is selected.
        toolbarB.setVisible(false);

        // Load toolbar for General Settings
        toolbarG.getItems().addAll(tbGSpacer1, chkChooser, lblChooser, txtChooser, btnFolderChooserDef);

        // Credits box
        HBox hbCR = new HBox();
        HBox.setHgrow(hbCR, Priority.ALWAYS);
        hbCR.getChildren().addAll(lblCredits);

        // Progress bar
        StackPane crPanePB = new StackPane();
        crPanePB.getChildren().addAll(progressBar);
        crPanePB.setAlignment(Pos.CENTER);

        toolbarCR.getItems().addAll(lblVersion, tbCRSpacer1, crPanePB);
        // The minimum height keeps the bottom strip tall enough for the toolbars stacked on it.
        toolbarCR.setMinHeight(38);

        // Build main GUI
        HBox hbSpacer = new HBox();
        // The start-up layout: the BorderPane holds an empty ImageView with a fit size in the
        // centre and crPane at the bottom. updateImage later replaces it.
        BorderPane bPane = new BorderPane();
        ImageView imgSpacer = new ImageView();
        imgSpacer.setFitHeight(358);
        imgSpacer.setFitWidth(850);
        bPane.setCenter(imgSpacer);
        bPane.setBottom(crPane);
        // Insertion order sets the paint order. The settings toolbars come after toolbarCR so they
        // draw over it when visible.
        crPane.getChildren().addAll(toolbarCR, lblCredits, toolbarB, toolbarI, toolbarG);
        crPane.setAlignment(Pos.CENTER);

        // Initial root order is menu bar, main toolbar, spacer, border pane. updateImage rebuilds
        // root with the image grid in place of the last two.
        root.getChildren().add(menuBar);
        root.getChildren().add(toolbar);
        root.getChildren().add(hbSpacer);
        root.getChildren().add(bPane);

        primaryStage.setScene(scene);
        // Fits the window to the scene before showing it. Resizing is locked, so only code changes
        // the size.
        primaryStage.sizeToScene();
        primaryStage.show();
    }

    /**
     * Fills a cleared root in order: menu bar, toolbar, image grid, hidden status bar, settings
     * stack. It records filepath in txtName for Reprocess and shows both Mats by encoding them to
     * BMP bytes for JavaFX Image. The caller must clear root first, or adding the shared menu bar
     * and toolbar again would duplicate children.
     */
    public void updateImage(VBox root, Stage stage, MenuBar menuBar, ToolBar toolbar, ToolBar toolbarI, ToolBar toolbarB, String filepath, TextField txtName, StackPane crPane, Mat originalMat, Mat fixedMat) {
        // Boxes to show images side-by-side 
        GridPane gridPane = new GridPane();
        HBox originalBox = new HBox();
        HBox fixedBox = new HBox();
        ImageView originalImageView = new ImageView();
        ImageView fixedImageView = new ImageView();

        // Add main menu
        root.getChildren().add(menuBar);
        // Re-adds the same toolbar node used before, which is possible only because the caller
        // cleared root.
        root.getChildren().add(toolbar);
        root.getChildren().add(gridPane);

        // Keep the loaded filepath in a hidden status bar field for reprocessing
        txtName.setText(filepath);
        txtName.setMinWidth(50);
        // No +7 here. A 40-character path gives a preferred width of 280, within the 50 to 450
        // bounds.
        txtName.setPrefWidth(((txtName.getText().length() * 7))); // Size width based on path length
        txtName.setMaxWidth(450);
        Pane statusSpacer = new Pane();
        HBox.setHgrow(statusSpacer, Priority.ALWAYS);
        HBox statusbar = new HBox();
        HBox.setHgrow(statusbar, Priority.ALWAYS);
        statusbar.setPadding(new Insets(5, 5, 5, 5));
        statusbar.getChildren().addAll(statusSpacer, txtName);
        // Tying managed to visible means the hidden status bar takes no layout space while txtName
        // still holds the path.
        statusbar.managedProperty().bind(statusbar.visibleProperty());
        statusbar.setVisible(false);
        root.getChildren().add(statusbar);
        // Adding crPane to root moves it out of the BorderPane that held it at start-up, because a
        // node can have only one parent.
        root.getChildren().add(crPane);

        MatOfByte byteMat = new MatOfByte();
        // BMP is a lossless format that JavaFX Image can decode, so the Mat's pixels reach the
        // view without recompression.
        Imgcodecs.imencode(".bmp", originalMat, byteMat);
        Image originalImage = new Image(new ByteArrayInputStream(byteMat.toArray()));

        originalImageView.setImage(originalImage);

        // The byte buffer is reused. The first Image was already decoded from its own array, so
        // overwriting the buffer does not affect it.
        Imgcodecs.imencode(".bmp", fixedMat, byteMat);
        Image fixedImage = new Image(new ByteArrayInputStream(byteMat.toArray()));
        fixedImageView.setImage(fixedImage);
        // Wide results are limited by width and others by height. An 800 px wide result gets a 600
        // px fit width, and a 400 px wide one gets a 500 px fit height.
        if (fixedImage.getWidth() >= 600.0) {
            fixedImageView.setFitWidth(600);
        } else {
            fixedImageView.setFitHeight(500);
        }
        fixedImageView.setPreserveRatio(true);

        // For a wide original, its fit height is copied from the fixed view's current bounds, so
        // both images show at the same height. Narrow originals get a 500 px fit height.
        if (originalImage.getWidth() >= 600.0) {
            double boundHeight = fixedImageView.getBoundsInParent().getHeight();
            originalImageView.setFitHeight(boundHeight);
        } else {
            originalImageView.setFitHeight(500);
        }
        originalImageView.setPreserveRatio(true);
        gridPane.setPadding(new Insets(1));
        gridPane.setHgap(1);
        gridPane.setVgap(1);
        originalBox.getChildren().add(originalImageView);
        fixedBox.getChildren().add(fixedImageView);
        // The original goes in column 1 and the result in column 2 of the same row, with 1 px
        // gaps.
        gridPane.add(originalBox, 1, 1);
        gridPane.add(fixedBox, 2, 1);

        // Expand window if images are too big to show
        stage.sizeToScene();
        stage.getIcons().add(new Image(Main.class.getResourceAsStream("/pmgs_icon_mi_256.png")));
    }

    // Files and Folder Chooser OS-independent configurations
    final class whatFC {
        /**
         * Immutable result of FC: the stored option text, the folder string chosen for it, and a
         * third string that FC always passes as empty.
         */
        private final String strFC;
        private final String strFCret;
        private final String strProp;

        public whatFC(String strFC, String strFCret, String strProp) {
            this.strFC = strFC;
            this.strFCret = strFCret;
            this.strProp = strProp;
        }

        public String getFC() {
            return strFC;
        }

        public String getFCret() {
            return strFCret;
        }

        public String getProp() {
            return strProp;
        }
    }

    /**
     * Reads CHOOSEROPT each time it is called. Open to User Default Folder returns CHOOSER, Open
     * to Last Folder returns LASTFOLDER, and any other text returns an empty folder. The callers
     * apply the folder only for User Default on any OS, or for Last Folder on Windows.
     */
    public whatFC FC() {
        String strPropx = "";
        String strFCx = "";
        String strFCretx = "";

        // Retrieve property for opening file/folder choosers
        strFCx = prefs.get("CHOOSEROPT", "");
        // For the stored "Open to OS Default Folder", no branch matches and the folder stays
        // empty. That is the same result this branch gives.
        if (strFCx.equals("Open to Default OS Folder")) {
            strFCretx = "";
        } else if (strFCx.equals("Open to User Default Folder")) {
            strFCretx = prefs.get("CHOOSER", "");
        } else if (strFCx.equals("Open to Last Folder")) {
            strFCretx = prefs.get("LASTFOLDER", "");
        }

        return new whatFC(strFCx, strFCretx, strPropx);
    }

    public static void main(String[] args) {
        // Hands control to JavaFX, which calls start on the FX thread. The static block has
        // already loaded OpenCV by then.
        launch(args);
    }
}
