/*
 * Fetches the newest published version and build from an update server and keeps them in static
 * fields that start out holding the running program's own version and build. startVersionCheck
 * launches a background thread that runs the fetch, then compares the result with the running
 * version. If the server's version is higher and the user's show-update setting is on, a dialog
 * opens on the JavaFX thread. Any failure to connect or read is logged at FINE and leaves the
 * fields unchanged, so the getters then report the local values.
 */
package com.belvozo.XMCFlasher;

import com.btr.proxy.search.ProxySearch;
import com.belvozo.XMCFlasher.Model.DataModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProxySelector;
import java.net.URL;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Class helping the version and build checks.
 */
public class ServerSupport {

    /**
     * These defaults are what the getters return until a server check succeeds and overwrites
     * them.
     */
    private static String lastKnownVersion = Version.getVersion();
    private static String lastKnownBuild = Version.getBuild();

    public static String getLastKnownVersion(){
        return lastKnownVersion;
    }
    public static String getLastKnownBuild(){
        return lastKnownBuild;
    }

    /** get the latest version and build pointed out from the server and put them in the class variable*/
    static void getLatestVersionAndBuild() {
        HttpURLConnection huc = null;
        try {
            // Installs the detected proxy selector as the JVM-wide default, so later URL
            // connections anywhere in the process use it too.
            ProxySearch proxySearch = ProxySearch.getDefaultProxySearch();
            ProxySelector.setDefault(proxySearch.getProxySelector());

            URL pageLink = new URL("http://updates.example/flasher/lastVersion.txt");
            huc = (HttpURLConnection)   pageLink.openConnection();
            // setFollowRedirects is static on HttpURLConnection, so this call changes the default
            // for every connection in the JVM, not only this one.
            huc.setFollowRedirects(false);
            // One second to connect; reads get ten seconds below.
            huc.setConnectTimeout(1000);
            // network problems might create an issue
            huc.setRequestMethod("GET");
            huc.setReadTimeout(10000);
            huc.setRequestProperty ( "User-Agent", String.format("XMCFlasher/%s/%s (%s,%s)", Version.getVersion(), Version.getBuild(), System.getProperty("os.name"), System.getProperty("os.arch")));
            huc.connect();
            try (InputStream inputStream =    huc.getInputStream()) {
                try (BufferedReader in =  new BufferedReader(new InputStreamReader(inputStream))) {
                    // A single read of at most 100 characters; if the stream is already at end,
                    // read returns -1, the String constructor throws, and the inner catch logs it.
                    char[] charBuffer = new char[100];
                    int readBytes = in.read(charBuffer);
                    String serverAnswer = new String(charBuffer, 0, readBytes);

                    // Expects "major.minor.patch,build" at the start, e.g. "1.0.7,nightly" gives
                    // version "1.0.7" and build "nightly"; lookingAt ignores whatever follows,
                    // such as a trailing newline.
                    Pattern p = Pattern.compile("^(\\d+\\.\\d+\\.\\d+),(\\w+)");
                    Matcher matcher = p.matcher(serverAnswer);
                    if (matcher.lookingAt()) {
                        lastKnownVersion = matcher.group(1);
                        lastKnownBuild = matcher.group(2);
                    }
                }
            } catch(Exception e) {
                MainAppController.LOGGER.log(Level.FINE, "Unable to read last version from server");
            }
        } catch (Exception e) {
            MainAppController.LOGGER.log(Level.FINE, "Unable to connect to server to get last version");
        } finally {
            if (huc != null)
                huc.disconnect();
        }
    }

    public static void startVersionCheck(){
        new CheckVersionThread().start();
    }

    static class CheckVersionThread extends Thread {
        CheckVersionThread(){
            this.setDaemon(true); // let it run in background and dies with the GUI
        }

        @Override
        public void run() {
            getLatestVersionAndBuild();
            // compareToStringVersion returns -1 only when both versions have the same number of
            // numeric parts and the running one is lower, e.g. running 1.0.6 against server 1.0.7;
            // a differing part count or a non-numeric part returns 1, so no dialog.
            if (Version.compareToStringVersion(lastKnownVersion) < 0) {
                // notify the user if it is possible and if there is a new live.
                Boolean showUpdate = DataModel.getInstance().showUpdateMessage.get();
                if (showUpdate) {
                    // The stage must be created on the JavaFX application thread, not this worker
                    // thread.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Load the fxml file and create a new stage for the popup dialog.
                                FXMLLoader loader = new FXMLLoader();
                                loader.setLocation(MainAppController.class.getResource("view/NewVersionDialog.fxml"));
                                AnchorPane newVersionDialog = loader.load();

                                // Create the dialog Stage.
                                Stage newVersionStage = new Stage();
                                newVersionStage.setTitle("New version Available");
                                // Window-modal to the primary stage, and show() returns at once
                                // without waiting for the dialog to close.
                                newVersionStage.initModality(Modality.WINDOW_MODAL);
                                newVersionStage.initOwner(MainAppController.getPrimaryStage());
                                Scene scene = new Scene(newVersionDialog);
                                newVersionStage.setScene(scene);

                                // Add the icon to the window
                                newVersionStage.getIcons().add(new Image("/com/belvozo/XMCFlasher/view/newlogo.png"));
                                newVersionStage.setResizable(false);

                                // Show the dialog.
                                newVersionStage.show();
                            } catch (IOException e) {
                                MainAppController.LOGGER.log(Level.FINE, e.toString());
                            }
                        }
                    });
                }
            }
        }
    }
}
