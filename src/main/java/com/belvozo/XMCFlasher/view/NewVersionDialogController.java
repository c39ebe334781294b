/*
 * Controller for a dialog announcing a newer version. When the FXML loads, initialize fills the
 * label's text with the last known version, links the checkbox to the shared model flag in both
 * directions, and keeps the hyperlink out of keyboard focus. Clicking the hyperlink opens a fixed
 * web page through the application's host services.
 */
package com.belvozo.XMCFlasher.view;

import com.belvozo.XMCFlasher.MainAppController;
import com.belvozo.XMCFlasher.Model.DataModel;
import com.belvozo.XMCFlasher.ServerSupport;
import com.sun.deploy.uitoolkit.impl.fx.HostServicesFactory;
import com.sun.javafx.application.HostServicesDelegate;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;

public class NewVersionDialogController {

	@FXML
	private Label textLabel;
	@FXML
	private CheckBox showUpdateMessage;
	@FXML
	private Hyperlink updateHyperLink;
	
	/**
	 * This function handles clicking on the hyperlinks.
	 */
	@FXML
	private void handleHyperlinkClick(){
		try {
			HostServicesDelegate hostServices = HostServicesFactory.getInstance(MainAppController.getApplication());
			hostServices.showDocument("http://www.vendor.example/XMCFlasher");
		} catch (Exception e) {
			// Any failure to open the page is only logged, so the dialog stays usable.
			MainAppController.LOGGER.warning(e.toString());
		}
	}
	
	/**
	 * initialize function
	 */
	@FXML
	private void initialize(){
		// The label's FXML text acts as the format pattern, so it needs a specifier such as %s;
		// with none, the text stays unchanged.
		textLabel.setText(String.format(textLabel.getText(), ServerSupport.getLastKnownVersion()));
		// Because the binding is bidirectional, ticking the box updates
		// DataModel.showUpdateMessage, and changes to the model show up in the box.
		showUpdateMessage.selectedProperty().bindBidirectional(DataModel.getInstance().showUpdateMessage);
		updateHyperLink.setFocusTraversable(false);
		showUpdateMessage.requestFocus();
	}
	
}
