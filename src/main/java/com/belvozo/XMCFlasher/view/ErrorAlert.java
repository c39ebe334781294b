/*
 * Shows a modal error dialog owned by the given stage, whose content only points the user to the
 * log, and blocks the caller until it is closed.
 */
package com.belvozo.XMCFlasher.view;

import javafx.scene.control.Alert;
import javafx.stage.Stage;

/**
 * The error alert of the desktop program.
 */
public class ErrorAlert {
	public static void noteErrorAlert(String headerText, Stage ownerStage, String title) {
		Alert errorAlert = new Alert(Alert.AlertType.ERROR);
		errorAlert.setHeaderText(headerText);
		errorAlert.setContentText("See the log for details.");
		errorAlert.setTitle(title);
		errorAlert.initOwner(ownerStage);
		errorAlert.showAndWait();
	}
}
