/*
 * Starts the desktop program inside the test JVM and walks it through a fixed sequence of tests,
 * ordered by @Order, that share one main window, the DataModel instance, the user preferences and
 * the chip image named by XMC_STUB_TARGET. Each test relies on the state the earlier ones left
 * behind: the selected part and probe, the settings, the chosen file and the programmed memory.
 * Test code runs on the JUnit thread and reaches JavaFX nodes only through fx, fire, press and
 * click, which post work to the FX thread, while until polls a condition there. Native dialogs are
 * driven with xdotool, and the probe list is changed through the C library's setenv.
 */
package com.belvozo.XMCFlasher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvozo.XMCFlasher.Model.DataModel;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.bridj.BridJ;
import org.bridj.Pointer;
import org.bridj.ann.Library;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Drives the desktop program, as MainAppController starts it, against the probe stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DesktopTest {
    /**
     * The chip image, indexed by chip address; poke and peek edit it directly, and the .bmi file
     * beside it holds the boot mode.
     */
    static final Path CHIP = Path.of(System.getenv("XMC_STUB_TARGET"));
    static DataModel MODEL;
    static Stage mainStage;
    /**
     * The update server process currently running; each checkOpensNewVersionDialog call replaces
     * it, and stop ends the last one.
     */
    static Process updateServer;

    @TempDir
    static Path dir;

    /** the C library, to change the probe list the stand-in reads */
    @Library("c")
    static class LibC {
        static {
            // Finds the libc.so.6 already mapped into this process and binds "c" to that exact
            // file, so setenv changes the environment this process's native code reads.
            for (String line : readMaps()) {
                if (line.endsWith("/libc.so.6")) {
                    BridJ.setNativeLibraryFile("c", new File(line.substring(line.indexOf('/'))));
                    break;
                }
            }
            BridJ.register();
        }

        static List<String> readMaps() {
            try {
                return Files.readAllLines(Path.of("/proc/self/maps"));
            } catch (Exception e) {
                // Rethrown unchecked because the call runs inside a static initializer.
                throw new IllegalStateException(e);
            }
        }

        /**
         * Java has no call to change the process environment, so the C function is used; a
         * non-zero overwrite replaces an existing value.
         */
        static native int setenv(Pointer<Byte> name, Pointer<Byte> value, int overwrite);
    }

    /**
     * Takes a comma-separated list of serial numbers; an empty string leaves no probes, as test 5
     * needs.
     */
    static void probes(String serialNumbers) {
        LibC.setenv(Pointer.pointerToCString("XMC_STUB_PROBES"), Pointer.pointerToCString(serialNumbers), 1);
    }

    /**
     * Runs the task on the FX thread and waits up to 30 s; a task exception arrives wrapped in
     * ExecutionException. Calling this from the FX thread itself would block until the timeout.
     */
    static <T> T fx(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        Platform.runLater(future);
        return future.get(30, TimeUnit.SECONDS);
    }

    static void until(Callable<Boolean> condition) throws Exception {
        // Polls up to 300 times at 50 ms, about 15 s, then asserts once more so a failure lists
        // the titles of the open windows.
        for (int i = 0; i < 300 && !fx(condition); i++) {
            Thread.sleep(50);
        }
        assertTrue(fx(condition), () -> "windows: " + Window.getWindows().stream().map(w -> ((Stage) w).getTitle()).toList());
    }

    /** fires a button or menu item of the main window; a dialog it opens leaves it waiting */
    static void fire(String idOrText) {
        Platform.runLater(() -> {
            // A node id takes precedence; otherwise every top-level menu item with that exact text
            // is fired, while items inside submenus are not searched.
            Node node = mainStage.getScene().lookup("#" + idOrText);
            if (node != null) {
                ((ButtonBase) node).fire();
                return;
            }
            for (Menu menu : ((MenuBar) mainStage.getScene().lookup(".menu-bar")).getMenus()) {
                for (MenuItem item : menu.getItems()) {
                    if (idOrText.equals(item.getText())) {
                        item.fire();
                    }
                }
            }
        });
    }

    /** on the FX thread: a label's text */
    static String label(String id) {
        // Must run on the FX thread, as it does inside the conditions passed to until.
        return ((Label) mainStage.getScene().lookup("#" + id)).getText();
    }

    static String text(String id) throws Exception {
        return fx(() -> label(id));
    }

    /** on the FX thread: the open window with that title, else null */
    static Stage openWindow(String title) {
        // Only windows that are showing and have exactly that title match; if several match, the
        // first one is returned.
        return Window.getWindows().stream().filter(w -> w.isShowing() && title.equals(((Stage) w).getTitle()))
                .map(w -> (Stage) w).findFirst().orElse(null);
    }

    static Stage window(String title) throws Exception {
        // Waits up to about 15 s for the window to show, then fetches it again on the FX thread.
        until(() -> openWindow(title) != null);
        return fx(() -> openWindow(title));
    }

    static DialogPane pane(Stage dialog) {
        // The root of an Alert or Dialog stage is its DialogPane.
        return (DialogPane) dialog.getScene().getRoot();
    }

    static String header(Stage dialog) throws Exception {
        return fx(() -> pane(dialog).getHeaderText());
    }

    static void press(Stage dialog, ButtonType type) {
        // Posted without waiting, because the press may end a showAndWait that is holding the FX
        // thread's caller.
        Platform.runLater(() -> ((Button) pane(dialog).lookupButton(type)).fire());
    }

    @SuppressWarnings("unchecked")
    static void choose(Stage dialog, Object value) throws Exception {
        fx(() -> {
            ((ComboBox<Object>) dialog.getScene().getRoot().lookup(".combo-box")).setValue(value);
            return null;
        });
        press(dialog, ButtonType.OK);
    }

    /** closes the alert with that title, giving its header */
    static String dismiss(String title) throws Exception {
        Stage alert = window(title);
        // The header is read before OK is pressed, while the alert is still open.
        String header = header(alert);
        press(alert, ButtonType.OK);
        return header;
    }

    static <T extends Node> T node(Stage stage, String id) {
        @SuppressWarnings("unchecked")
        T node = (T) stage.getScene().lookup("#" + id);
        return node;
    }

    static void click(Stage stage, String buttonText) {
        // Buttons are found by their CSS class, and every one carrying that text is fired.
        Platform.runLater(() -> stage.getScene().getRoot().lookupAll(".button").stream()
                .filter(b -> buttonText.equals(((Button) b).getText())).forEach(b -> ((Button) b).fire()));
    }

    static void poke(long address, byte... bytes) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(CHIP.toFile(), "rw")) {
            file.seek(address);
            // Writing past the end of the file extends it, so any address can be poked.
            file.write(bytes);
        }
    }

    static byte[] peek(long address, int length) throws Exception {
        byte[] bytes = new byte[length];
        try (RandomAccessFile file = new RandomAccessFile(CHIP.toFile(), "r")) {
            file.seek(address);
            // Past the end of the file fewer bytes are read and the rest stay 0, unlike
            // JarRunner.memory, which fills them with 0xFF.
            file.read(bytes);
        }
        return bytes;
    }

    @BeforeAll
    static void start() throws Exception {
        // Removes the chip image, the boot-mode file and the log of opened links, so every one of
        // them starts empty.
        Files.deleteIfExists(CHIP);
        Files.deleteIfExists(Path.of(CHIP + ".bmi"));
        Files.deleteIfExists(Path.of(System.getenv("XDG_OPEN_LOG")));
        // Two probes are listed; test 2 picks the second one.
        probes("123456,654321");
        // Stored settings from earlier runs are cleared before the model and the window start.
        Preferences.userNodeForPackage(DataModel.class).clear();
        MODEL = DataModel.getInstance();
        // With implicit exit off, the FX runtime stays up when windows close between tests.
        Platform.startup(() -> Platform.setImplicitExit(false));
        fx(() -> {
            new MainAppController().start(new Stage());
            return null;
        });
        // Fetched only after start has run on the FX thread, because start is what sets the
        // primary stage.
        mainStage = MainAppController.getPrimaryStage();
    }

    @AfterAll
    static void stop() {
        if (updateServer != null) {
            updateServer.destroy();
        }
    }

    @Test
    @Order(1)
    void connectingWithNoPartAsksForOne() throws Exception {
        fire("connectDisconnectBtn");
        // With no part selected, connecting asks for one; cancelling leads to an error alert, and
        // the status stays unchanged.
        press(window("Select Device"), ButtonType.CANCEL);
        press(window("Error select device name"), ButtonType.OK);
        assertEquals("Not connected", text("connectionStatusLabel"));
    }

    @Test
    @Order(2)
    void choosesPartAndProbe() throws Exception {
        fire("Select Device");
        choose(window("Select Device"), "XMC1100-0064");
        until(() -> "XMC1100-0064".equals(label("selectedDeviceNameLabel")));
        // XMC1100-0064 supports the boot mode interface, so selecting it turns the model's flag
        // on.
        assertTrue(MODEL.bmiPresent.get());
        fire("Select Emulator");
        choose(window("Select Emulator"), "654321");
        until(() -> "654321".equals(label("selectedSerialNumberLabel")));
    }

    @Test
    @Order(3)
    void setupAlertsAndKeepsTheSettings() throws Exception {
        fire("Setup");
        Stage setup = window("Setup");
        // An empty speed makes OK show an input-format alert, whose title with its spaces must
        // match exactly; the dialog stays open.
        fx(() -> {
            ((TextField) node(setup, "SpeedOfConnection")).setText("");
            return null;
        });
        click(setup, "OK");
        press(window(" Invalid data input format "), ButtonType.OK);
        // With no debug port chosen, OK shows a different alert instead.
        fx(() -> {
            ((ComboBox<?>) node(setup, "DebugPortConfiguration")).setValue(null);
            return null;
        });
        click(setup, "OK");
        press(window("No Setup Connection Configurations"), ButtonType.OK);
        fx(() -> {
            ((ComboBox<DebuggerTarget.DebuggerType>) node(setup, "debuggerType")).setValue(DebuggerTarget.DebuggerType.DAP);
            assertEquals(List.of(Debugger2ControllerConnectionType.SWD), ((ComboBox<?>) node(setup, "DebugPortConfiguration")).getItems());
            ((TextField) node(setup, "SpeedOfConnection")).setText("2000");
            ((CheckBox) node(setup, "verifyAfterProgramming")).setSelected(true);
            return null;
        });
        click(setup, "OK");
        until(() -> !setup.isShowing());
        // The DAP choice selects MikroelectronicaDLL, which reports no boot-mode support.
        assertTrue(MODEL.selectedDebugger instanceof MikroelectronicaDLL);
        assertFalse(MODEL.debuggerSupportBMIBinding.get());

        fire("Setup");
        Stage again = window("Setup");
        // Switches back to SEGGER with JTAG and verify off; the speed of 2000 set earlier stays
        // and is stored with the other settings.
        fx(() -> {
            ((ComboBox<DebuggerTarget.DebuggerType>) node(again, "debuggerType")).setValue(DebuggerTarget.DebuggerType.SEGGER);
            ((ComboBox<Debugger2ControllerConnectionType>) node(again, "DebugPortConfiguration")).setValue(Debugger2ControllerConnectionType.JTAG);
            ((CheckBox) node(again, "verifyAfterProgramming")).setSelected(false);
            return null;
        });
        click(again, "OK");
        until(() -> !again.isShowing());
        assertTrue(MODEL.selectedDebugger instanceof SeggerDLL);
        assertEquals(Debugger2ControllerConnectionType.JTAG, MODEL.typeOfConnection);
        Preferences preferences = Preferences.userNodeForPackage(DataModel.class);
        assertEquals(2000, preferences.getInt("speedOfConnection", 0));
        assertEquals("JTAG", preferences.get("typeOfConnection", ""));
        assertFalse(preferences.getBoolean("verifyAfterProgramming", true));
    }

    @Test
    @Order(4)
    void connectsShowingTheChipIdAndDisconnects() throws Exception {
        // Sixteen bytes at 0x10000FF0 are read as the chip id, and the label shows them reversed
        // in hex: bytes 01 to 10 appear as 100F0E…0201.
        poke(0x10000FF0L, new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 });
        fire("connectDisconnectBtn");
        until(() -> "Connected".equals(label("connectionStatusLabel")));
        assertEquals("654321", text("selectedSerialNumberLabel"));
        assertEquals("100F0E0D0C0B0A090807060504030201", text("chipIDLabel"));
        // Disconnect is a menu item, since no node has that id.
        fire("Disconnect");
        until(() -> "Not connected".equals(label("connectionStatusLabel")));
    }

    @Test
    @Order(5)
    void connectingWithNoProbeShowsAnError() throws Exception {
        // With no probes, the emulator dialog offers nothing to choose and OK leaves the program
        // disconnected; finally restores the list for later tests.
        probes("");
        try {
            fire("connectDisconnectBtn");
            press(window("Select Emulator"), ButtonType.OK);
            until(() -> openWindow("Select Emulator") == null);
            assertEquals("Not connected", text("connectionStatusLabel"));
        } finally {
            probes("123456,654321");
        }
    }

    static void xdotool(String... args) throws Exception {
        List<String> command = new java.util.ArrayList<>(List.of("xdotool"));
        command.addAll(List.of(args));
        // inheritIO lets xdotool's output reach the test log; a non-zero exit fails the test with
        // the command line.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor(), String.join(" ", command));
    }

    @Test
    @Order(6)
    void choosesAFile() throws Exception {
        Path file = Files.writeString(dir.resolve("app.hex"), CommandLineTest.XMC1100_HEX);
        fire("Select File");
        // the file chooser is the desktop's own dialog: typed into as a user does
        xdotool("search", "--sync", "--name", "Select File", "windowfocus", "--sync");
        // Lets the chooser take focus before ctrl+l switches it to a typed location.
        Thread.sleep(500);
        xdotool("key", "ctrl+l");
        xdotool("type", "--delay", "20", file.toString());
        // Waits so every typed character has arrived before Return submits the path.
        Thread.sleep(1000);
        xdotool("key", "Return");
        // The label shows only the file name, while the model keeps the full path.
        until(() -> "app.hex".equals(label("filePathTextFieldLabel")));
        assertEquals(file.toString(), MODEL.FileSelected);
    }

    @Test
    @Order(7)
    void programsWithAndWithoutVerify() throws Exception {
        // Test 4 disconnected, so this connects again; verify is then turned off directly on the
        // model.
        fire("connectDisconnectBtn");
        until(() -> "Connected".equals(label("connectionStatusLabel")));
        fx(() -> {
            MODEL.verifyAfterProgramming.set(false);
            return null;
        });
        fire("programBtn");
        assertEquals("Programming is successful !", dismiss("Programming succeeded"));
        assertArrayEquals(MemoryDataFileTest.bytes(0, 16), peek(0x10001000L, 16));
        // Zeroing the programmed bytes means the second programming pass must write them again for
        // the next check to pass.
        poke(0x10001000L, new byte[16]);
        fx(() -> {
            MODEL.verifyAfterProgramming.set(true);
            return null;
        });
        fire("programBtn");
        assertEquals("Programming & verification after reset are successful !", dismiss("Programming succeeded"));
        assertArrayEquals(MemoryDataFileTest.bytes(0, 16), peek(0x10001000L, 16));
    }

    @Test
    @Order(8)
    void verifiesMatchAndMismatch() throws Exception {
        // a cancelled file chooser keeps the chosen file
        fire("Select File");
        // Escape cancels the chooser; the loop waits up to 10 s for its window to disappear, since
        // an exit code of 0 from search means it is still found.
        xdotool("search", "--sync", "--name", "Select File", "windowfocus", "--sync", "key", "Escape");
        for (int i = 0; i < 100 && new ProcessBuilder("xdotool", "search", "--name", "Select File").start().waitFor() == 0; i++) {
            Thread.sleep(100);
        }
        fire("verifyBtn");
        // The messages are compared verbatim, including their spelling and trailing space.
        assertEquals("Verfication Successful ! :) ", dismiss("Verify Result"));
        // Changing one programmed byte is enough to make verification fail.
        poke(0x10001004L, (byte) 0x55);
        fire("verifyBtn");
        assertEquals("Verfication Failed ! :( ", dismiss("Verify Result"));
    }

    @Test
    @Order(9)
    void erases() throws Exception {
        fire("eraseBtn");
        dismiss("Erasing succeeded");
        // After erasing, the chip image here is expected to shrink to zero bytes.
        assertEquals(0, Files.size(CHIP));
    }

    @Test
    @Order(10)
    void showsAndCleansTheLog() throws Exception {
        fire("Show Log");
        Stage log = window("Log");
        // The log is expected to contain the probe library's line for probe 654321, opened by the
        // earlier connects.
        assertTrue(fx(() -> ((TextArea) pane(log).getContent()).getText()).contains("J-Link stand-in: probe 654321 opened"));
        press(log, ButtonType.OK);
        fire("Clean Log");
        dismiss("Clean log ");
        // Cleaning the log empties the log file.
        assertEquals(0, Files.size(MainAppController.logFilePath));
    }

    @Test
    @Order(11)
    void getsAndSetsTheBootMode() throws Exception {
        // The boot-mode menu is enabled because the selected part and the SEGGER probe type both
        // support it.
        assertFalse(fx(() -> ((MenuBar) mainStage.getScene().lookup(".menu-bar")).getMenus().stream()
                .filter(menu -> "bmiMenu".equals(menu.getId())).findFirst().get().isDisable()));
        fire("Get/Set BMI");
        Stage bmi = window("BMI");
        // With no .bmi file left from setup, the mode read back is USER_DEBUG_SWD0.
        assertEquals("Present BMI mode: USER_DEBUG_SWD0", header(bmi));
        choose(bmi, BMIInterface.BMIMode.USER_HAR_SWD0);
        Path bmiFile = Path.of(CHIP + ".bmi");
        // The newly chosen mode is expected to be written to the .bmi file as the hex text F8C7.
        until(() -> Files.exists(bmiFile) && "F8C7".equals(Files.readString(bmiFile).trim()));
    }

    @Test
    @Order(12)
    void showsAbout() throws Exception {
        fire("About");
        assertEquals("XMCFlasher " + Version.getVersion(), dismiss("About XMCFlasher"));
    }

    /** runs the version check against the update server stand-in answering versionLine (null: no server) */
    static boolean checkOpensNewVersionDialog(String versionLine) throws Exception {
        // Stops the previous server and waits, so only one server runs at a time.
        if (updateServer != null) {
            updateServer.destroy();
            updateServer.waitFor();
        }
        int port;
        // Binding port 0 gets a free port from the system; the socket is closed so the server can
        // take that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // With null, nothing listens on the port, so the check's request fails.
        if (versionLine != null) {
            updateServer = new ProcessBuilder("python3", "stubs/update_server.py", String.valueOf(port), versionLine).inheritIO().start();
            // Waits up to about 10 s until the server accepts connections.
            for (int i = 0; i < 100; i++) {
                try (Socket socket = new Socket("127.0.0.1", port)) {
                    break;
                } catch (Exception e) {
                    Thread.sleep(100);
                }
            }
        }
        // Routes plain HTTP through the local port as a proxy, so the check's request reaches the
        // server whatever host it names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        Thread check = new ServerSupport.CheckVersionThread();
        check.start();
        check.join();
        // Running an empty task drains anything the check posted to the FX thread, so a dialog it
        // opened is already showing.
        fx(() -> null);
        return fx(() -> openWindow("New version Available") != null);
    }

    @Test
    @Order(13)
    void equalOrOlderVersionOrNoServerOpensNothing() throws Exception {
        assertFalse(checkOpensNewVersionDialog("1.0.6,b1"));
        assertFalse(checkOpensNewVersionDialog("1.0.5,b1"));
        // The last known version follows the most recent reply, here 1.0.5.
        assertEquals("1.0.5", ServerSupport.getLastKnownVersion());
        assertFalse(checkOpensNewVersionDialog(null));
    }

    @Test
    @Order(14)
    void newerVersionOpensTheDialogUntilItIsTurnedOff() throws Exception {
        assertTrue(checkOpensNewVersionDialog("1.0.7,b42"));
        Stage dialog = fx(() -> openWindow("New version Available"));
        // Only the version before the comma appears in the dialog text.
        assertEquals("XMCFlasher 1.0.7 is available.", fx(() -> ((Label) node(dialog, "textLabel")).getText()));
        // Firing the link opens the URL through xdg-open, which the test environment logs to
        // XDG_OPEN_LOG; unticking the box is what gets stored when the dialog closes.
        fx(() -> {
            ((Hyperlink) node(dialog, "updateHyperLink")).fire();
            ((CheckBox) node(dialog, "showUpdateMessage")).setSelected(false);
            dialog.close();
            return null;
        });
        Path opened = Path.of(System.getenv("XDG_OPEN_LOG"));
        until(() -> Files.exists(opened) && Files.readString(opened).contains("http://www.vendor.example/XMCFlasher"));
        assertFalse(Preferences.userNodeForPackage(DataModel.class).getBoolean("showUpdateMessage", true));
        // With showUpdateMessage off, even a newer version opens nothing.
        assertFalse(checkOpensNewVersionDialog("1.0.7,b42"));
    }

    @Test
    @Order(20)
    void exits() throws Exception {
        // Order 20 keeps this test last; the Exit menu item should hide the main window within
        // about 10 s.
        fire("Exit");
        for (int i = 0; i < 100 && mainStage.isShowing(); i++) {
            Thread.sleep(100);
        }
        assertFalse(mainStage.isShowing());
    }
}
