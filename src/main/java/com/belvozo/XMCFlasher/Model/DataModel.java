/*
 * Holds the one shared program state, made on the first call to getInstance. When the instance is
 * made, it reads the connection type, speed, update message flag, verify flag and probe type from
 * the user's Java preferences; save writes them back. The three of these that are JavaFX
 * properties save on each change. typeOfConnection and speedOfConnection are plain fields and
 * reach the preferences only when save is called. Everything else lasts for this run only.
 */
package com.belvozo.XMCFlasher.Model;

import com.belvozo.XMCFlasher.Debugger2ControllerConnectionType;
import com.belvozo.XMCFlasher.DebuggerTarget;

import java.util.prefs.Preferences;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * State shared by the windows of the desktop program. The settings of the Setup and New Version
 * dialogs are kept between runs.
 */
public class DataModel {
    private static DataModel instance;

    /**
     * A per-user preferences node keyed by this class's package.
     */
    private final Preferences preferences = Preferences.userNodeForPackage(DataModel.class);

    public DebuggerTarget selectedDebugger;
    public String selectedDeviceName = "";
    public String FileSelected;
    public boolean connectionStatus = false;
    /**
     * Defaults to SWD; a stored name matching no constant makes valueOf throw
     * IllegalArgumentException.
     */
    public Debugger2ControllerConnectionType typeOfConnection = Debugger2ControllerConnectionType
            .valueOf(preferences.get("typeOfConnection", Debugger2ControllerConnectionType.SWD.name()));
    /**
     * 4000 until a value has been saved.
     */
    public int speedOfConnection = preferences.getInt("speedOfConnection", 4000);

    public final BooleanProperty connected = new SimpleBooleanProperty(false);
    public final BooleanProperty bmiPresent = new SimpleBooleanProperty(false);
    public final StringProperty chipID = new SimpleStringProperty("");
    public final BooleanProperty showUpdateMessage = new SimpleBooleanProperty(preferences.getBoolean("showUpdateMessage", true));
    public final BooleanProperty verifyAfterProgramming = new SimpleBooleanProperty(preferences.getBoolean("verifyAfterProgramming", false));
    /** ordinal of DebuggerTarget.DebuggerType */
    public final IntegerProperty debuggerType = new SimpleIntegerProperty(preferences.getInt("debuggerType", 0));
    /** true while the selected debugger is the SEGGER one, the BMIInterface */
    public final BooleanBinding debuggerSupportBMIBinding = debuggerType.isEqualTo(DebuggerTarget.DebuggerType.SEGGER.ordinal());

    private DataModel() {
        // Each listener fires only when the value really changes, and it writes every setting, not
        // just its own.
        showUpdateMessage.addListener((observable, oldValue, newValue) -> save());
        verifyAfterProgramming.addListener((observable, oldValue, newValue) -> save());
        debuggerType.addListener((observable, oldValue, newValue) -> save());
    }

    /**
     * synchronized, so two threads making the first call can't create two instances.
     */
    public static synchronized DataModel getInstance() {
        if (instance == null) {
            instance = new DataModel();
        }
        return instance;
    }

    /** stores the settings for the next runs */
    public void save() {
        preferences.put("typeOfConnection", typeOfConnection.name());
        preferences.putInt("speedOfConnection", speedOfConnection);
        preferences.putBoolean("showUpdateMessage", showUpdateMessage.get());
        preferences.putBoolean("verifyAfterProgramming", verifyAfterProgramming.get());
        preferences.putInt("debuggerType", debuggerType.get());
        try {
            // Pushes the node's values to the backing store; the catch below keeps a failure from
            // reaching the caller.
            preferences.flush();
        } catch (Exception e) {
            // the settings stay for this run only
        }
    }
}
