package com.belvozo.XMCFlasher.view;

import com.belvozo.XMCFlasher.DebuggerExceptions;
import com.belvozo.XMCFlasher.DebuggerTarget;
import com.belvozo.XMCFlasher.Device;
import com.belvozo.XMCFlasher.EmulatorConnectInfo;
import com.belvozo.XMCFlasher.MainAppController;
import com.belvozo.XMCFlasher.MemoryData;
import com.belvozo.XMCFlasher.Model.DataModel;
import com.belvozo.XMCFlasher.scripting.Debugger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.StringBinding;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * Controller for Root Layout
 */
public class RootLayoutOverviewController {

	// reference to the mainApp.
	private MainAppController mainApp;

	// Labels defined
	@FXML
	private Label filePathTextFieldLabel;// We set the label text usig setText
											// instead of using setValue in the
											// text property.
	@FXML
	private Label connectionStatusLabel;
	@FXML
	private Label logTextFieldLabel;

	// Buttons defined
	@FXML
	private Button programBtn;
	@FXML
	private Button verifyBtn;
	@FXML
	private Button eraseBtn;
	@FXML
	private MenuItem connectMenuItem;
	@FXML
	private Button connectDisconnectBtn;
	@FXML
	private MenuItem AboutMenuItem;
	@FXML
	public Label selectedDeviceNameLabel;
	@FXML
	public Label selectedSerialNumberLabel;
	@FXML
	public Label chipIDLabel;
	@FXML
	private SplitPane splitpane;

	@FXML
	private MenuItem eraseMenuItem;

	// Other GUI components defined
	@FXML
	private MenuItem programMenuItem;
	@FXML
	private MenuItem verifyMenuItem;
	@FXML
	private Menu bmiMenu;
	@FXML
	private MenuItem bmiGetSetMenuItem;

	@FXML
	private BorderPane mainControlPane;
	@FXML
	private Label statusLabel;
	@FXML
	private ProgressIndicator progressIndicatorItem;

	private Stage dialogStage;

	public EmulatorConnectInfo selectedEmulator = null;
	private DebuggerTarget selectedDebugger = DataModel.getInstance().selectedDebugger;

	public DataModel dataModel = DataModel.getInstance();

	public ObservableList<String> deviceNames = FXCollections.observableArrayList(Device.getAllAvailableDevices());

	public Logger LOGGER = MainAppController.LOGGER;

	public File file;
	public static String HeadertextAlert;
	public static String AlertWindowTitle;

	/**
	 * Is called by the main application to give a reference back to itself.
	 * 
	 * @param mainApp
	 */
	public void setMainApp(MainAppController mainApp) {
		this.mainApp = mainApp;
	}

	/**
	 * This function initialize by binding labels and components.
	 */
	@FXML
	private void initialize() {
		try {
			// Log records go only to this logger's own handlers, not to parent handlers.
			LOGGER.setUseParentHandlers(false);
			// The binding will be with the global model
			DataModel dataModelInstance = DataModel.getInstance();

			// This binding is used to disable some buttons bassed on a bojolean
			// expression.
			BooleanBinding booleanBind = Bindings.or(filePathTextFieldLabel.textProperty().isEmpty(), dataModelInstance.connected.not());
			// bindings of buttons
			programBtn.disableProperty().bind(booleanBind);
			verifyBtn.disableProperty().bind(booleanBind);
			eraseBtn.disableProperty().bind(dataModelInstance.connected.not());

			programMenuItem.disableProperty().bind(booleanBind);
			verifyMenuItem.disableProperty().bind(booleanBind);
			eraseMenuItem.disableProperty().bind(dataModelInstance.connected.not());

			// The initializer block registers connected as the dependency, so the text is
			// recomputed only when that property changes.
			StringBinding statusStringBind = new StringBinding() {
				{
					super.bind(dataModelInstance.connected);
				}

				@Override
				protected String computeValue() {
					if (dataModelInstance.connected.get())
						return "Connected";
					else
						return "Not connected";
				}
			};
			// binding of Text Label
			connectionStatusLabel.textProperty().bind(statusStringBind);

			// The BMI menu is enabled only when BMI is present and the selected debugger supports
			// it.
			bmiMenu.disableProperty().bind(dataModelInstance.bmiPresent.and(dataModelInstance.debuggerSupportBMIBinding).not());

			chipIDLabel.textProperty().bind(dataModelInstance.chipID);
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.warning(e.toString());
			HeadertextAlert = "Error starting Application";
			AlertWindowTitle = "Application Loading";
			// A startup failure is reported with an alert owned by dialogStage. HeadertextAlert
			// and AlertWindowTitle are static and shared by every error path.
			ErrorAlert.noteErrorAlert(HeadertextAlert,dialogStage,AlertWindowTitle);
		}
	}

	/**
	 * Handle function for changing the device name
	 */
	@FXML
	private void handleChangeDeviceName() {
		mainApp.showChangeDeviceNameDialog(this);
		LOGGER.info("Setting Device Name configurations");

	}

	/**
	 * Handle function for selected emulator
	 */
	@FXML
	private void handleChangeEmulator() {
		MainAppController.showChangeEmulatorDialog(this);
		LOGGER.info("Setting Device Name configurations");
	}

	/**
	 * Handle function for Setup
	 */
	@FXML
	private void handleSetup() {
		// Disconnecting before the dialog opens leaves connected false, so the device buttons are
		// disabled while setup runs.
		handleDisconnect();
		mainApp.showSetupDialog(this);
		LOGGER.info("Setting Port and Speed Configurations");
	}

	/**
	 * Handle function for connect
	 */
	@FXML
	private void handleConnect() {
		// The debugger is re-read from the model on every connect, so a debugger chosen after this
		// controller was built is used.
		selectedDebugger = DataModel.getInstance().selectedDebugger;
		String selectedDeviceName = DataModel.getInstance().selectedDeviceName;
		if (selectedDeviceName.equals("")) {
			mainApp.showChangeDeviceNameDialog(this);
		}
		// The name is read again because the dialog above may have set it.
		selectedDeviceName = DataModel.getInstance().selectedDeviceName;
		if (!selectedDeviceName.equals("")) {
			EmulatorConnectInfo selectedEmulator = MainAppController.getSelectedEmulator(this);
			// A null emulator ends the attempt with no message and leaves connected unchanged.
			if (selectedEmulator != null) {
				// Connect
				selectedSerialNumberLabel.setText(selectedEmulator.getSerialNumberString());
				try {
					// Connect also uses the model in order to take the
					// variables.
					selectedDebugger.connect(dataModel.typeOfConnection, dataModel.speedOfConnection, selectedEmulator,
							Device.getDeviceByUserName(DataModel.getInstance().selectedDeviceName));
					// Connected is set before the unique ID is read, so a DebuggerExceptions from
					// that read is caught below and the flag goes back to false.
					DataModel.getInstance().connected.set(true);

					Debugger groovyDebugger = new Debugger(this.selectedDebugger);
					groovyDebugger.setSelectedDevice(DataModel.getInstance().selectedDeviceName);
					ByteBuffer uniqueID = groovyDebugger.readUniqueId();
					// The ID is the upper 8 bytes then the lower 8 bytes, each as 16 hex digits,
					// using the buffer's byte order. For example, getLong(8)=0x1A and
					// getLong(0)=0xFF give "000000000000001A00000000000000FF". The buffer needs
					// at least 16 bytes.
					String uniqueIDString = String.format("%016x%016x", uniqueID.getLong(8), uniqueID.getLong(0));

					DataModel.getInstance().chipID.setValue(uniqueIDString.toUpperCase());

					LOGGER.info("Connection establishing in progress ... ");
				} catch (DebuggerExceptions e) {
					DataModel.getInstance().connected.set(false);
					LOGGER.warning(e.toString());
					HeadertextAlert = "Debugger Exception ";
					AlertWindowTitle = "Connecting";
					ErrorAlert.noteErrorAlert(HeadertextAlert,dialogStage,AlertWindowTitle);					
					
				}
			}

		} else {
			LOGGER.info("Setting Device Name configurations");
			Alert deviceNameAlert = new Alert(Alert.AlertType.ERROR);
			deviceNameAlert.setContentText("No Device Name selected, "
					+ "Please go to Select Device Name in Configurations in order to select a device name before trying to connect again ! ");
			deviceNameAlert.setHeaderText("No device name selected");
			deviceNameAlert.setTitle("Error select device name");
			deviceNameAlert.initOwner(dialogStage);
			deviceNameAlert.showAndWait();
			DataModel.getInstance().connected.set(false);
		}

	}

	/**
	 * Handle function for disconnect
	 */
	@FXML
	private void handleDisconnect() {
		// The debugger is only asked to disconnect while connected. The flag is cleared in every
		// case.
		if (DataModel.getInstance().connected.get()) {
			try {
				selectedDebugger.disconnect();
				LOGGER.info("Disconnection is in progress ... ");
			} catch (Exception e) {
				LOGGER.warning(e.toString());
				DataModel.getInstance().connected.set(false);
				handleDisconnect();
				HeadertextAlert = "Debugger Exception ";
				AlertWindowTitle = "Disconnect Function";
				ErrorAlert.noteErrorAlert(HeadertextAlert,dialogStage,AlertWindowTitle);
			}
		}
		DataModel.getInstance().connected.set(false);
	}

	
   
	/**
	 * showAndWait blocks until the alert is dismissed, so the pane is enabled again only after
	 * that.
	 */
	private void eraseSuccess() {
		Alert successAlert = new Alert(Alert.AlertType.INFORMATION);
		successAlert.setHeaderText("Erasing memory was successful !");
		successAlert.setTitle("Erasing succeeded");
		successAlert.initOwner(dialogStage);
		successAlert.showAndWait();
		mainControlPane.setDisable(false);
		statusLabel.setText("");
	}

	/**
	 * A failed erase disconnects the target before the error alert is shown.
	 */
	private void eraseFailure(Exception e) {
		LOGGER.warning(e.toString());

		handleDisconnect();

		DataModel.getInstance().connected.set(false);
		
		HeadertextAlert = "Debugger Exception ";
		AlertWindowTitle = "Erase Function";
		ErrorAlert.noteErrorAlert(HeadertextAlert,dialogStage,AlertWindowTitle);
		mainControlPane.setDisable(false);
		statusLabel.setText("");

	}

	/**
	 * This function handles erase btn.
	 * 
	 * @throws DebuggerExceptions
	 */
	@FXML
	private void handleErase() throws DebuggerExceptions {

		// Erase runs off the FX thread. Success and failure are posted back through
		// Platform.runLater because alerts and controls must be touched on the FX thread. The task
		// value is always null.
		Task<DebuggerExceptions> task = new Task<DebuggerExceptions>() {
			@Override
			public DebuggerExceptions call() {
				try {

					selectedDebugger.eraseChip();

					
					Platform.runLater(() -> eraseSuccess());

				} catch (DebuggerExceptions e) {
					Platform.runLater(() -> eraseFailure(e));
				}

				return null;
			}

		};

		Thread t = new Thread(task);

		// The pane stays disabled until eraseSuccess or eraseFailure enables it again.
		mainControlPane.setDisable(true);
		progressIndicatorItem.visibleProperty().bind(task.runningProperty());

		t.start();

		statusLabel.setText("Please wait erasing flash memory......");

		LOGGER.info("Erasing Memory in progress ... ");
	}

	private void programSuccessfull(String headerText) {

		Alert successAlert = new Alert(Alert.AlertType.INFORMATION);

		successAlert.setHeaderText(headerText);
		successAlert.setTitle("Programming succeeded");
		successAlert.initOwner(dialogStage);
		successAlert.showAndWait();

		// The label must be unbound before setText, since setting a bound property throws.
		statusLabel.textProperty().unbind();
		mainControlPane.setDisable(false);
		statusLabel.setText("");
	}

	private void programFailure(Exception e) {

		LOGGER.warning(e.toString());
		// Clearing connected disables program, verify and erase through the bindings.
		DataModel.getInstance().connected.set(false);
		HeadertextAlert = "Debugger Exception ";
		AlertWindowTitle = "Program Function";
		ErrorAlert.noteErrorAlert(HeadertextAlert,dialogStage,AlertWindowTitle);
		

		statusLabel.textProperty().unbind();
		mainControlPane.setDisable(false);
		statusLabel.setText("");
	}

	/**
	 * This function handles Program / Reset button actions
	 * 
	 */
	@FXML
	private void handleProgram() {

		Task<DebuggerExceptions> task = new Task<DebuggerExceptions>() {
			@Override
			public DebuggerExceptions call() {
				updateMessage("Programming in progress...");
				try {
					selectedDebugger.downloadFile(DataModel.getInstance().FileSelected, 0);

					String headerText;

					// Verification resets the target and compares it with the file, and it starts
					// the target with go only on a match. A mismatch is thrown as
					// DebuggerExceptions so that it ends in programFailure.
					if (DataModel.getInstance().verifyAfterProgramming.getValue()) {
						updateMessage("Reset and verify content again....");
						LOGGER.info("Reset and verify content");
						selectedDebugger.reset();

						if (verifiyImage()) {
							headerText = "Programming & verification after reset are successful !";
							selectedDebugger.go();
						} else
							throw new DebuggerExceptions("Failed verification after programming");

					} else {
						headerText = "Programming is successful !";
					}
					updateMessage("Operation completed");

					Platform.runLater(() -> programSuccessfull(headerText));
				} catch (DebuggerExceptions e) {
					updateMessage("Operation completed");
					Platform.runLater(() -> programFailure(e));
				}

				return null;
			}

		};

		// messageProperty changes come from updateMessage on the worker thread and reach the label
		// on the FX thread.
		statusLabel.textProperty().bind(task.messageProperty());

		progressIndicatorItem.visibleProperty().bind(task.runningProperty());

		Thread t = new Thread(task);

		mainControlPane.setDisable(true);

		t.start();

		LOGGER.info("Programming Memory in progress ... ");
	}

	/**
	 * This function verfies the image bytes comparing with the file.
	 * 
	 * @return true if the target content matches the file
	 * @throws DebuggerExceptions
	 */
	private boolean verifiyImage() throws DebuggerExceptions {
		// The comparison uses the file chosen through handleSelectFile, and MemoryData.readFile is
		// called on every verification.
		return MemoryData.readFile(file).compareAgainstTarget(selectedDebugger);
	}

	/**
	 * This is the verify function that resets the target and compares the
	 * content read from the board with the contents of the selected file.
	 */
	@FXML
	private void handleVerfiy() {
		try {

			// The target is reset before its memory is read back for comparison.
			selectedDebugger.reset();

			if (verifiyImage()) {
				Alert successAlert = new Alert(Alert.AlertType.INFORMATION);

				successAlert.setHeaderText("Verfication Successful ! :) ");
				successAlert.setContentText("The content on the file selected and content on target are matching.");
				successAlert.setTitle("Verify Result");

				successAlert.initOwner(dialogStage);
				successAlert.showAndWait();
			} else {
				Alert failureAlert = new Alert(Alert.AlertType.ERROR);
				failureAlert.setHeaderText("Verfication Failed ! :( ");
				failureAlert.setContentText("The content on the file selected and content on target are not matching.");
				failureAlert.setTitle("Verify Result");
				failureAlert.initOwner(dialogStage);
				failureAlert.showAndWait();

			}

		} catch (DebuggerExceptions e) {
			LOGGER.warning(e.toString());
			// Clearing connected disables the device actions through the bindings.
			DataModel.getInstance().connected.set(false);
			HeadertextAlert = "Debugger Exception ";
			AlertWindowTitle = "Program Function";
			ErrorAlert.noteErrorAlert(HeadertextAlert,dialogStage,AlertWindowTitle);
		}
	}

	/**
	 * This function shows the log dialog
	 */
	@FXML
	private void handleShowLog() {

		this.mainApp.showLogDialog(this);
	}

	/**
	 * This function disconnects and shows the BMI dialog
	 */
	@FXML
	private void handleShowBMI() {
		// The target is disconnected before the BMI dialog opens.
		handleDisconnect();
		this.mainApp.showBMIDialog(this);
	}

	/**
	 * This function deletes the content of the logFile
	 */
	@FXML
	private void handleCleanLog() {
		try {
			// Opening a PrintWriter on the path truncates the log file to zero length. Printing ""
			// adds nothing.
			PrintWriter writer = new PrintWriter(MainAppController.logFilePath.toFile());
			writer.print("");
			writer.close();
		} catch (FileNotFoundException e) {
			LOGGER.warning(e.toString());
			HeadertextAlert = "The Log file could not be cleaned";
			AlertWindowTitle = "Clean log ";
			ErrorAlert.noteErrorAlert(HeadertextAlert,dialogStage,AlertWindowTitle);
			return;
		}

		Alert cleanLogAlert = new Alert(Alert.AlertType.INFORMATION);
		cleanLogAlert.setContentText("The Log file was cleaned successfuly ! ");
		cleanLogAlert.setHeaderText("Clean Log Process");
		cleanLogAlert.setTitle("Clean log ");
		cleanLogAlert.initOwner(dialogStage);
		cleanLogAlert.showAndWait();

	}

	/**
	 * This fuction open the file explorer for selecting the file.
	 */
	@FXML
	public void handleSelectFile() {

		FileChooser fileChooser = new FileChooser();
		// Set title for File Chooser
		fileChooser.setTitle("Select File");

		// set Extension Filters for the explorer windows

		// Extension HEX file "*.hex"
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("HEX-Files(*.hex)", "*.hex");
		// Extension SREC files "*.srec", "*.s19", "*.mot", "*.s"
		FileChooser.ExtensionFilter extFilter2 = new FileChooser.ExtensionFilter(
				"Motorola SREC-Files(*.srec *.s19 *.mot *.s)", "*.srec", "*.s19", "*.mot", "*.s");

		// Add the filters to the File Chooser
		fileChooser.getExtensionFilters().add(extFilter);
		fileChooser.getExtensionFilters().add(extFilter2);

		// A cancelled dialog returns null, and the previous file and its label are kept.
		File selectedFile = fileChooser.showOpenDialog(null);
		if (selectedFile != null) {
			file = selectedFile;
		}

		// check if we have selected null or not.
		if (file != null) {
			filePathTextFieldLabel.setText(file.getName());
		}

		try {

			DataModel.getInstance().FileSelected = file.getPath();
		} catch (Exception e) {
			LOGGER.warning(e.toString());
		}

	}

	/**
	 * This is the exit handle function called when the exit menu item is
	 * clicked.
	 */
	@FXML
	private void handleExit() {
		LOGGER.info("Exiting Program ... ");
		Platform.exit();
	}

	/**
	 * MenuItem AboutWindow
	 * 
	 * @throws MalformedURLException
	 */
	@FXML
	public void handleAbout() throws MalformedURLException {
		mainApp.showAboutDialog();
	}

	/**
	 * @return connectionStatus returns the connection status of connection.
	 */
	public static String getConnectionStatus() {
		String connectionStatus;
		// This reads the model's plain connectionStatus flag, not the connected property used by
		// the bindings.
		if (DataModel.getInstance().connectionStatus) {
			connectionStatus = "Connected";
		} else {
			connectionStatus = "Not Connected";
		}

		return connectionStatus;

	}

	/**
	 * Called when the user clicks cancel.
	 */
	@FXML
	private void handleCancel() {

		// dialogStage must have been set through setDialogStage before cancel is handled.
		dialogStage.close();
	}

	public void setDialogStage(Stage dialogStage) {

		this.dialogStage = dialogStage;
	}

}
