/*
 * Backs a settings dialog that copies the debugger type, debug port, connection speed and two
 * checkbox flags from the DataModel singleton into its controls, and writes them back only when OK
 * is pressed with a valid port and a speed that parses as an int. A listener on the debugger type
 * keeps the port list in step: DAP allows only SWD, and any other type offers SWD and JTAG.
 * setDialogStage must be called before OK or Cancel is handled, because both close the dialog or
 * own their alerts through that stage.
 */
package com.belvozo.XMCFlasher.view;

import com.belvozo.XMCFlasher.Debugger2ControllerConnectionType;
import com.belvozo.XMCFlasher.DebuggerTarget;
import com.belvozo.XMCFlasher.MikroelectronicaDLL;
import com.belvozo.XMCFlasher.Model.DataModel;
import com.belvozo.XMCFlasher.SeggerDLL;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

public class SetupController {
    public static RootLayoutOverviewController controller;


    @FXML
    private ComboBox<Debugger2ControllerConnectionType> DebugPortConfiguration;

    @FXML
    private ComboBox<DebuggerTarget.DebuggerType> debuggerType;

    @FXML
    private TextField SpeedOfConnection;

    @FXML
    private CheckBox showUpdateMessage;

    @FXML
    private CheckBox verifyAfterProgramming;

    private Stage dialogStage;


    public static void setRootController(RootLayoutOverviewController rootController) {
        controller = rootController;
    }

    @FXML
    private void initialize(){
        ObservableList<Debugger2ControllerConnectionType> portConfigurationList = FXCollections.observableArrayList(Debugger2ControllerConnectionType.values());
        // The listener is registered before the combo boxes are filled, so the setValue on
        // debuggerType below fires it and trims the port list. For example, if the stored type is
        // DAP and the stored port is JTAG, the port is forced to SWD.
        debuggerType.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == DebuggerTarget.DebuggerType.DAP) {
                portConfigurationList.setAll(Debugger2ControllerConnectionType.SWD);
                DebugPortConfiguration.setValue(Debugger2ControllerConnectionType.SWD);
            } else {
                // setAll clears the selection, so the chosen port is put back
                Debugger2ControllerConnectionType selectedPort = DebugPortConfiguration.getValue();
                portConfigurationList.setAll(Debugger2ControllerConnectionType.SWD, Debugger2ControllerConnectionType.JTAG);
                DebugPortConfiguration.setValue(selectedPort);
            }
        });
        DebugPortConfiguration.setItems(portConfigurationList);
        DebugPortConfiguration.setValue(DataModel.getInstance().typeOfConnection);

        // check if the Segger library is available
        if (SeggerDLL.isAvailable()) {
            // SEGGER is offered only when its library reports itself available; DAP is always
            // offered.
            debuggerType.setItems(FXCollections.observableArrayList(DebuggerTarget.DebuggerType.SEGGER, DebuggerTarget.DebuggerType.DAP));
        } else {
            debuggerType.setItems(FXCollections.observableArrayList(DebuggerTarget.DebuggerType.DAP));
        }
        // The stored int is an ordinal into DebuggerType.values(), the same form handleOk saves
        // with ordinal().
        debuggerType.setValue(DebuggerTarget.DebuggerType.values()[DataModel.getInstance().debuggerType.get()]);
        showUpdateMessage.setSelected(DataModel.getInstance().showUpdateMessage.get());
        verifyAfterProgramming.setSelected(DataModel.getInstance().verifyAfterProgramming.get());

        SpeedOfConnection.addEventFilter(KeyEvent.KEY_TYPED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent keyEvent) {
                // Any typed character that is not a digit is consumed before it reaches the field,
                // so letters and signs cannot be typed into the speed.
                if (!"0123456789".contains(keyEvent.getCharacter())) {
                    keyEvent.consume();
                }
            }
        });

        SpeedOfConnection.setText(Integer.toString(DataModel.getInstance().speedOfConnection));

    }

    @FXML
    private void handleCancel() {
        // Closing here writes nothing to DataModel, so all edits made in the dialog are dropped.
        dialogStage.close();
    }

        public void setDialogStage (Stage dialogStage){
        this.dialogStage = dialogStage;

    }

    @FXML
    private void handleOk() {
        if (isInputValid()) {
            // The port is matched by its display text, so the branches below depend on the enum's
            // toString giving exactly "Serial Wire Debug" or "Jtag Debug", the same two strings
            // isInputValid accepts.
            String selectedValue = this.DebugPortConfiguration.getSelectionModel().getSelectedItem().toString();

            try {
                // An empty field or a number above Integer.MAX_VALUE throws here, before anything
                // is written to DataModel, and the dialog stays open.
                int speedOfConnection = Integer.parseInt(this.SpeedOfConnection.getText());

                if (selectedValue.equals("Serial Wire Debug")) {

                    DataModel.getInstance().typeOfConnection= Debugger2ControllerConnectionType.SWD;
                } else if (selectedValue.equals("Jtag Debug")) {
                    DataModel.getInstance().typeOfConnection= Debugger2ControllerConnectionType.JTAG;
                }

                DebuggerTarget.DebuggerType selectedDebuggerType = debuggerType.getValue();
                // Saving the ordinal lets initialize restore the same type when the dialog is next
                // opened.
                DataModel.getInstance().debuggerType.set(selectedDebuggerType.ordinal());
                // The active debugger instance is switched together with the stored type, so both
                // always name the same backend.
                switch (selectedDebuggerType) {
                    case SEGGER:
                        DataModel.getInstance().selectedDebugger = SeggerDLL.getInstance();
                        break;
                    case DAP:
                        DataModel.getInstance().selectedDebugger = MikroelectronicaDLL.getInstance();
                        break;
                }

                DataModel.getInstance().speedOfConnection =  speedOfConnection;
                DataModel.getInstance().showUpdateMessage.setValue(showUpdateMessage.isSelected());
                DataModel.getInstance().verifyAfterProgramming.setValue(verifyAfterProgramming.isSelected());
                dialogStage.close();

            } catch (NumberFormatException e) {
                // The alert is owned by the dialog and shown modally, and no DataModel value has
                // changed by this point.
                Alert errorAlert = new Alert(Alert.AlertType.ERROR);
                errorAlert.setTitle(" Invalid data input format ");
                errorAlert.setContentText("Please fix the entered values so it matches the valid Input format " +
                        " where the speed value is an Integer thats bigger than 100 ");
                errorAlert.initOwner(dialogStage);
                errorAlert.showAndWait();
            }

        } else {

            // Reached when no port is selected or its text matches neither accepted label; the
            // speed is not checked on this path.
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle("No Setup Connection Configurations");
            alert.contentTextProperty().set("Please note that the Debug Port Configuration and the Speed are not set," +
                    " please set these values first so you can establish a connection !");
            alert.initOwner(dialogStage);
            alert.showAndWait();

        }
    }



        /**
         * A null port selection throws on toString, which is caught and reported as invalid. The
         * result is true only for the two port labels that handleOk maps to SWD and JTAG.
         */
        private boolean isInputValid () {
            try {
                if (this.DebugPortConfiguration.getValue().toString().equals("Serial Wire Debug")||this.DebugPortConfiguration.getValue().toString().equals("Jtag Debug"))
                    return true;
            } catch (Exception exception) {
                return false;
            }
            return false;

        }


    }
