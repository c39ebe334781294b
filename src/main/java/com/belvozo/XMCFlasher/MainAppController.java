/*
 * Runs the JavaFX desktop program. start sets up appending file logging, loads the probe libraries
 * into the shared DataModel, shows the root window and starts a version check. The root window's
 * controller then calls the show methods, which open dialogs owned by the primary stage. These
 * dialogs read and write DataModel and the controller's chosen probe and labels. primaryStage and
 * application are static and set only in start, so every dialog needs start to have run first. The
 * probe dialogs get their list through listEmulators, which shows an alert when no probe is
 * connected.
 */
package com.belvozo.XMCFlasher;

import com.belvozo.XMCFlasher.Model.DataModel;
import com.belvozo.XMCFlasher.view.ErrorAlert;
import com.belvozo.XMCFlasher.view.RootLayoutOverviewController;
import com.belvozo.XMCFlasher.view.SetupController;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * The desktop program.
 */
public class MainAppController extends Application {
	/**
	 * The J-Link log callbacks write to this logger as well, so their messages also reach the log
	 * file.
	 */
	public static final Logger LOGGER = Logger.getLogger(MainAppController.class.getName());
	/**
	 * The log file sits in the JVM's temp directory; showLogDialog reads this same path back.
	 */
	public static final Path logFilePath = Paths.get(System.getProperty("java.io.tmpdir"), "XMCFlasher.log");

	private static Stage primaryStage;
	private static MainAppController application;

	public static void main(String[] args) {
		launch(args);
	}

	public static Stage getPrimaryStage() {
		return primaryStage;
	}

	public static Application getApplication() {
		return application;
	}

	@Override
	public void start(Stage stage) throws IOException {
		application = this;
		primaryStage = stage;
		// true appends, so the file grows across runs and the log dialog shows earlier runs too.
		FileHandler logFile = new FileHandler(logFilePath.toString(), true);
		logFile.setFormatter(new SimpleFormatter());
		LOGGER.addHandler(logFile);
		// Runs before the FXML is loaded, so DataModel.selectedDebugger is set before the root
		// controller is created.
		loadDebuggers();

		FXMLLoader loader = new FXMLLoader(MainAppController.class.getResource("view/RootLayout.fxml"));
		Parent rootLayout = loader.load();
		loader.<RootLayoutOverviewController>getController().setMainApp(this);
		stage.setTitle("XMCFlasher");
		stage.getIcons().add(new Image("/com/belvozo/XMCFlasher/view/newlogo.png"));
		stage.setScene(new Scene(rootLayout));
		stage.show();
		ServerSupport.startVersionCheck();
	}

	/** loads the probe libraries that can be had; without the J-Link one, DAP is selected */
	private static void loadDebuggers() {
		DataModel dataModel = DataModel.getInstance();
		try {
			// Each library is tried on its own, so a missing one is only logged and the other can
			// still load.
			SeggerDLL.checkAvailabilityAndLoad();
		} catch (DebuggerExceptions e) {
			LOGGER.warning(e.getMessage());
		}
		try {
			MikroelectronicaDLL.checkAvailabilityAndLoad();
		} catch (DebuggerExceptions e) {
			LOGGER.warning(e.getMessage());
		}
		// Without J-Link, a stored SEGGER choice is overridden to DAP; the DataModel listener then
		// saves that change.
		if (!SeggerDLL.isAvailable()) {
			dataModel.debuggerType.set(DebuggerTarget.DebuggerType.DAP.ordinal());
		}
		// If the DAP library also failed to load, MikroelectronicaDLL.getInstance returns null,
		// and that null becomes selectedDebugger.
		dataModel.selectedDebugger = dataModel.debuggerType.get() == DebuggerTarget.DebuggerType.SEGGER.ordinal()
				? SeggerDLL.getInstance() : MikroelectronicaDLL.getInstance();
	}

	private static <T> Optional<T> choose(String title, String header, T defaultChoice, List<T> choices) {
		// The dialog opens on defaultChoice; a null default leaves nothing preselected.
		ChoiceDialog<T> dialog = new ChoiceDialog<>(defaultChoice, choices);
		dialog.setTitle(title);
		dialog.setHeaderText(header);
		dialog.initOwner(primaryStage);
		// Blocks until the dialog closes; returns empty when the user cancels.
		return dialog.showAndWait();
	}

	public void showChangeDeviceNameDialog(RootLayoutOverviewController controller) {
		DataModel dataModel = DataModel.getInstance();
		// An empty name means no device has been chosen yet, so it is passed as null and nothing
		// is preselected.
		String current = dataModel.selectedDeviceName.isEmpty() ? null : dataModel.selectedDeviceName;
		choose("Select Device", "Select the target device", current, controller.deviceNames).ifPresent(deviceName -> {
			dataModel.selectedDeviceName = deviceName;
			// The name must be one Device knows, since getDeviceByUserName returns null otherwise.
			// bmiPresent is a property, so anything bound to it follows the switch between XMC1000
			// and XMC4000 parts.
			dataModel.bmiPresent.set(Device.getDeviceByUserName(deviceName).isBMIPresent());
			controller.selectedDeviceNameLabel.setText(deviceName);
		});
	}

	/** @return the connected probes; none is an error alert */
	private static List<EmulatorConnectInfo> listEmulators() {
		List<EmulatorConnectInfo> emulators = DataModel.getInstance().selectedDebugger.getListOfEmulator();
		// The empty list is still returned so each caller can test it; the alert is shown here
		// once for all callers.
		if (emulators.isEmpty()) {
			LOGGER.warning("No emulator connected");
			ErrorAlert.noteErrorAlert("No emulator connected", primaryStage, "Select Emulator");
		}
		return emulators;
	}

	public static void showChangeEmulatorDialog(RootLayoutOverviewController controller) {
		List<EmulatorConnectInfo> emulators = listEmulators();
		if (emulators.isEmpty()) {
			return;
		}
		List<String> serialNumbers = emulators.stream().map(EmulatorConnectInfo::getSerialNumberString).collect(Collectors.toList());
		// The first probe listed is preselected. Both lists share their order, so the index of the
		// chosen string leads back to its EmulatorConnectInfo.
		choose("Select Emulator", "Select the probe", serialNumbers.get(0), serialNumbers).ifPresent(serialNumber -> {
			controller.selectedEmulator = emulators.get(serialNumbers.indexOf(serialNumber));
			controller.selectedSerialNumberLabel.setText(serialNumber);
		});
	}

	/** @return the chosen probe, else the only one connected, else the one the user chooses now */
	public static EmulatorConnectInfo getSelectedEmulator(RootLayoutOverviewController controller) {
		List<EmulatorConnectInfo> emulators = listEmulators();
		if (emulators.isEmpty()) {
			return null;
		}
		// A probe chosen earlier is returned as is; the list above is used only when none is
		// chosen.
		if (controller.selectedEmulator == null) {
			if (emulators.size() == 1) {
				controller.selectedEmulator = emulators.get(0);
			} else {
				// With several probes the user decides. If the dialog is cancelled,
				// selectedEmulator stays null and null is returned.
				showChangeEmulatorDialog(controller);
			}
		}
		return controller.selectedEmulator;
	}

	private static Stage dialogStage(String title, Parent content) {
		Stage stage = new Stage();
		stage.setTitle(title);
		// WINDOW_MODAL blocks input only to the owner window set next, the primary stage.
		stage.initModality(Modality.WINDOW_MODAL);
		stage.initOwner(primaryStage);
		stage.setScene(new Scene(content));
		return stage;
	}

	public void showSetupDialog(RootLayoutOverviewController controller) {
		try {
			FXMLLoader loader = new FXMLLoader(MainAppController.class.getResource("view/Setup.fxml"));
			Stage stage = dialogStage("Setup", loader.load());
			// Set before showAndWait so the setup controller can reach the root controller while
			// its window is open.
			SetupController.setRootController(controller);
			loader.<SetupController>getController().setDialogStage(stage);
			stage.showAndWait();
			// Settings are written once the setup window closes, whether or not anything changed.
			DataModel.getInstance().save();
		} catch (IOException e) {
			LOGGER.warning(e.toString());
			ErrorAlert.noteErrorAlert("Unable to open the setup", primaryStage, "Setup");
		}
	}

	public void showLogDialog(RootLayoutOverviewController controller) {
		TextArea logText = new TextArea();
		logText.setEditable(false);
		try {
			// A log file that doesn't exist yet shows as empty text; a read error shows its
			// message in the text area instead.
			logText.setText(Files.exists(logFilePath) ? Files.readString(logFilePath) : "");
		} catch (IOException e) {
			logText.setText(e.toString());
		}
		Alert logAlert = new Alert(Alert.AlertType.INFORMATION);
		logAlert.setTitle("Log");
		logAlert.setHeaderText(logFilePath.toString());
		logAlert.getDialogPane().setContent(logText);
		logAlert.initOwner(primaryStage);
		logAlert.showAndWait();
	}

	public void showBMIDialog(RootLayoutOverviewController controller) {
		DataModel dataModel = DataModel.getInstance();
		EmulatorConnectInfo emulator = getSelectedEmulator(controller);
		if (emulator == null) {
			return;
		}
		// The cast needs a debugger that implements BMIInterface; MikroelectronicaDLL does not.
		BMIInterface bmiDebugger = (BMIInterface) dataModel.selectedDebugger;
		try {
			BMIInterface.BMIMode presentMode = bmiDebugger.getBMI(emulator);
			// For an XMC4000 part this array is empty, so the dialog offers nothing to set.
			BMIInterface.BMIMode[] modes = BMIInterface.BMIMode.getAvailableValues(Device.getDeviceByUserName(dataModel.selectedDeviceName));
			Optional<BMIInterface.BMIMode> selectedMode = choose("BMI", "Present BMI mode: " + presentMode, presentMode, List.of(modes));
			// Cancelling leaves the BMI as it was read.
			if (selectedMode.isPresent()) {
				bmiDebugger.setBMI(selectedMode.get(), emulator);
			}
		} catch (DebuggerExceptions e) {
			LOGGER.warning(e.toString());
			ErrorAlert.noteErrorAlert("Debugger Exception ", primaryStage, "BMI");
		}
	}

	public void showAboutDialog() {
		Alert aboutAlert = new Alert(Alert.AlertType.INFORMATION);
		aboutAlert.setTitle("About XMCFlasher");
		aboutAlert.setHeaderText("XMCFlasher " + Version.getVersion());
		aboutAlert.setContentText("Build " + Version.getBuild());
		aboutAlert.initOwner(primaryStage);
		aboutAlert.showAndWait();
	}
}
