/*
 * Command-line entry point that parses options with Apache Commons CLI and runs one flashing,
 * erase, checksum, boot-mode or scripting action per invocation. main delegates to __main and
 * turns its exceptions and result into the process exit status. With no arguments, __main opens
 * the GUI when no console is attached and otherwise prints help. After parsing, __main loads the
 * chosen debugger library into debuggerDLL and copies interface and speed into static fields that
 * programFile and fullErase read. It then runs the first matching action from a fixed chain.
 * Groovy scripts and the Groovy console both get their imports and script base class from
 * generateImportCustomizer.
 */
package com.belvozo.XMCFlasher;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.ui.Console;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.customizers.ImportCustomizer;

public class MainCommandLine {


	/**
	 * Defaults used by every connect call when -i or -s is absent; __main overwrites them before
	 * any action runs.
	 */
	private static Debugger2ControllerConnectionType typeOfConnection = Debugger2ControllerConnectionType.SWD;
	private static int speedOfConnection = 400;
	private final static Logger LOGGER = Logger.getLogger(MainAppController.class.getName());
	private final static Handler handler = new ConsoleHandler();
	private final static int defaultMagicNumber = 0xFABACAFE;
	/**
	 * Set only by the guishell branch; tells main's finally block not to call System.exit.
	 */
	private static boolean consoleActive=false;
	/**
	 * Assigned in __main from the -dap choice before any action, so programFile, fullErase and
	 * setBMI can rely on it being set.
	 */
	private static DebuggerTarget debuggerDLL;

	private static Option debugInterfaceOption = Option.builder("i").longOpt("interface").hasArg()
			.desc("Interface to device, possible values SWD and JTAG").build();
	/**
	 * type(Number.class) makes getParsedOptionValue return a Number, which __main narrows with
	 * intValue.
	 */
	private static Option connectionSpeed = Option.builder("s").longOpt("speed").hasArg().type(Number.class)
			.desc("Connection speed in kHz default 4000 kHZ").build();
	/**
	 * Takes several values: the first is the script file, the rest become the script's
	 * commandLineArguments.
	 */
	private static Option scriptOption = Option.builder("script").hasArg(true).hasArgs()
			.desc("Groovy script to be executed with arguments").build();
	private static Option listDevicesOption = Option.builder("listdevices").hasArg(false).desc("list supported devices")
			.build();
	private static Option deviceOption = Option.builder("d").longOpt("device").hasArg(true).desc("target device")
			.build();
	private static Option eraseOption = Option.builder("e").longOpt("erase").hasArg(false)
			.desc("full erase the content device\n.Requires -d option").build();
	private static Option programOption = Option.builder("p").longOpt("program").hasArg(true).desc(
			"program the content of the file (*.srec,*.hex,*.s19,*.mot,*.s)\n.Requires -d option").build();
	private static Option guiShellOption = Option.builder("guishell").hasArg(false).desc("Groovy shell").build();
	private static Option helpOption = Option.builder("h").longOpt("help").hasArg(false).desc("Show Help").build();
	private static Option helpBetaOption = Option.builder("betaHelp").hasArg(false).desc("Show Help on beta commands")
			.build();

	private static Option dapDebugger = Option.builder("dap").hasArg(false)
			.desc("Use dap debugger instead of segger").build();
	/**
	 * type(File.class) makes getParsedOptionValue("addchecksum") return a File rather than a
	 * String.
	 */
	private static Option addCheckSumOption = Option.builder("addchecksum").hasArg(true).type(File.class).desc(
			String.format("Replace the magic number with checksum (IEEE802.3) in the specified file. default magic number 0x%04X",
           		defaultMagicNumber) +
			" but it can be changed using option -magicnumber (see application note AP32339)").build(); 
	private static Option magicNumberOption = Option.builder("magicnumber").hasArg(true).required(false).desc(
			String.format("32bit magic number used to identify the location where to write the checksum (-addchecksum). If END is used the checksum will be placed after the last data in file Default magic number 0x%04X (see application note AP32339)", 
			defaultMagicNumber)).build();
	private static Option changeBMI = Option.builder("setBMI").hasArg(true).desc("Set BMI command. This commands requires -d option.\n"
			+ "Notes: Not all devices support setBMI, Some devices doesn't suppport all BMI modes. Refer to Device user mode "
			+ "Modes supported: " + String.join(",", BMIInterface.BMIMode.getAllNames())).build();
	private static Option debugToolOption = Option.builder("debugTool").hasArg(false)
			.desc("Enable debug mode of XMCFlasher. Many log message will be output on stderr.").build();
	/**
	 * Prints the regular options only; script, guishell and betaHelp are listed by showBetaHelp
	 * instead, though __main accepts all of them.
	 */
	private static void showHelp() {

		Options options = new Options();

		options.addOption(changeBMI);
		options.addOption(programOption);
		options.addOption(eraseOption);
		options.addOption(deviceOption);
		options.addOption(listDevicesOption);
		options.addOption(debugInterfaceOption);
		options.addOption(connectionSpeed);
		options.addOption(helpOption);
		options.addOption(dapDebugger);
		options.addOption(debugToolOption);
		options.addOption(addCheckSumOption);
		options.addOption(magicNumberOption);
		
		HelpFormatter formatter = new HelpFormatter();

		formatter.printHelp("XMCFlasher", options);

	}
	private static void showBetaHelp() {
		Options options = new Options();
		options.addOption(scriptOption);
		options.addOption(guiShellOption);
		options.addOption(helpBetaOption);

		HelpFormatter formatter = new HelpFormatter();

		formatter.printHelp("XMCFlasher", options);

	}

	/**
	 * Copies the arguments into a fresh list so the script receives its own list, exposed as the
	 * variable commandLineArguments.
	 */
	private static Binding createBinding(List<String> commandLineOptions) {
		List<String> scriptArgs = new ArrayList<>(commandLineOptions);

		Binding binding = new Binding();
		binding.setVariable("commandLineArguments", scriptArgs);
		return binding;
	}

	/**
	 * Connects to the first listed emulator with the static interface type and speed, downloads
	 * the file, and disconnects in finally so the probe is released even when the download throws.
	 */
	private static void programFile(Path fileToProgram, Device device) throws DebuggerExceptions, IOException {
			List<EmulatorConnectInfo> listOfEmulators = debuggerDLL.getListOfEmulator();
			if (listOfEmulators.size() < 1) {
				throw new DebuggerExceptions("No emulator connected");
			}
			debuggerDLL.connect(typeOfConnection, speedOfConnection, listOfEmulators.get(0), device);
			try {
				// toRealPath gives an absolute path with links resolved and throws IOException if
				// the file vanished after the earlier existence check.
				debuggerDLL.downloadFile(fileToProgram.toRealPath().toString(), 0);
			} finally {
				debuggerDLL.disconnect();
			}
	}

	/**
	 * Same connect, act and disconnect pattern as programFile, but erases the whole chip.
	 */
	private static void fullErase(Device device) throws DebuggerExceptions, IOException {
			List<EmulatorConnectInfo> listOfEmulators = debuggerDLL.getListOfEmulator();
			if (listOfEmulators.size() < 1) {
				throw new DebuggerExceptions("No emulator connected");
			}
			debuggerDLL.connect(typeOfConnection, speedOfConnection, listOfEmulators.get(0), device);
			try {
				debuggerDLL.eraseChip();
			} finally {
				debuggerDLL.disconnect();
			}
	}

	/**
	 * Shared by -p, -e and -setBMI; a missing or unknown -d raises ParseException, which main
	 * reports together with the help text.
	 */
	private static Device getSelectedDevice(CommandLine cmd) throws ParseException {
		if (!cmd.hasOption("d")) {
			throw new ParseException("-p/-program option require -d/-device option");
		}
		String deviceString = cmd.getOptionValue("d");
		Device device = Device.getDeviceByUserName(deviceString);
		if (device == null) {
			throw new ParseException(String .format("-d %s device doesn't exist, get list of devices by using -listdevices option", deviceString));
		}
		return device;
	}

	/**
	 * finally runs even after the catch blocks return, so every outcome ends in System.exit with 0
	 * or -1 unless the Groovy console was started; ParseException also prints help, other
	 * exceptions print only the error.
	 */
	public static void main(String[] args ) throws InterruptedException {
		int exitValue=0;
		try{
		exitValue = __main(args);
		}catch (ParseException e) {
			System.err.println(e);
			showHelp();
			exitValue=-1;
			
			return;
		} catch (Exception e) {
			System.err.println(e);
			exitValue=-1;
			return;
		}finally{
			// the Groovy console keeps running after __main returns
			if (!consoleActive){
				System.exit(exitValue);
			}
		}
		

	}


	public static int __main(String[] args)
			throws InterruptedException, ParseException, DebuggerExceptions, IOException {

		// The console handler starts at WARNING and is raised to ALL only by -debugTool; parent
		// handlers are off so messages are not printed twice.
		LOGGER.addHandler(handler);
		SimpleFormatter logFormatter = new SimpleFormatter();
		handler.setFormatter(logFormatter);
		handler.setLevel(Level.WARNING);
		LOGGER.setUseParentHandlers(false);
		int exitValue=0;

		Options options = new Options();
		options.addOption(guiShellOption);
		options.addOption(changeBMI);
		options.addOption(programOption);
		options.addOption(eraseOption);

		options.addOption(deviceOption);
		options.addOption(listDevicesOption);
		options.addOption(debugInterfaceOption);
		options.addOption(connectionSpeed);

		options.addOption(scriptOption);
		options.addOption(helpOption);
		options.addOption(dapDebugger);
		options.addOption(addCheckSumOption);
		options.addOption(magicNumberOption);
		options.addOption(helpBetaOption);
		options.addOption(debugToolOption);

		CommandLineParser parser = new DefaultParser();
		// With no arguments, the presence of an interactive console decides between the GUI and
		// the help text.
		if (args.length == 0) {
			if (System.console() == null) {
				// No console launch gui
				LOGGER.removeHandler(handler);
				MainAppController.main(args);
			} else {
				showHelp();
			}
		} else {
			// Unknown options or a missing option argument throw ParseException here, which
			// reaches main and prints help.
			CommandLine cmd = parser.parse(options, args);
			
			if(cmd.hasOption("debugTool")){
				handler.setLevel(Level.ALL);
			}
			
			// The debugger library is loaded before any action is chosen, so even -h or
			// -listdevices needs the selected library to be available.
			if (cmd.hasOption("dap")) {
				MikroelectronicaDLL.checkAvailabilityAndLoad();
				debuggerDLL = MikroelectronicaDLL.getInstance();

			} else {
				SeggerDLL.checkAvailabilityAndLoad();
				debuggerDLL = SeggerDLL.getInstance();
			}

			// Matching is exact and case-sensitive: "jtag" falls to default and is rejected.
			if (cmd.hasOption("i")) {
				switch (cmd.getOptionValue("i")) {
				case "JTAG":
					typeOfConnection = Debugger2ControllerConnectionType.JTAG;
					break;
				case "SWD":
					typeOfConnection = Debugger2ControllerConnectionType.SWD;
					break;
				default:
					throw new ParseException("Invalid interface value");
				}
			}

			if (cmd.hasOption("speed")) {
				speedOfConnection = ((Number) cmd.getParsedOptionValue("speed")).intValue();
			}

			// Returns before the action chain, so -listdevices combined with -p or -e only lists
			// devices.
			if (cmd.hasOption("listdevices")) {
				for (String deviceName : Device.getAllAvailableDevices()) {
					System.out.print( deviceName + " ");
				}
				System.out.println("");
				return exitValue;
			}

			// Only the first matching action runs, in this order: guishell, script, p, e,
			// addchecksum, setBMI, h, betaHelp; for example "-p fw.hex -e" programs and never
			// erases.
			if (cmd.hasOption("guishell")) {
				Console console = new Console(createBinding(new ArrayList<>()));
				console.run();
				CompilerConfiguration config = console.getConfig();
				config.addCompilationCustomizers(generateImportCustomizer());
				config.setScriptBaseClass("com.belvozo.XMCFlasher.scripting.XMCFlasherScript");
				// Keeps the process alive after __main returns by stopping main from calling
				// System.exit.
				consoleActive=true;
			} else if (cmd.hasOption("script")) {
				List<String> allOptionValues = Arrays.asList(cmd.getOptionValues("script"));
				ImportCustomizer importCustomizer = generateImportCustomizer();

				CompilerConfiguration configuration = new CompilerConfiguration();
				configuration.addCompilationCustomizers(importCustomizer);
				configuration.setScriptBaseClass("com.belvozo.XMCFlasher.scripting.XMCFlasherScript");

				List<String> scriptArgs;
				// For "-script run.groovy a b" the values are [run.groovy, a, b], so the script
				// gets [a, b]; with only a path it gets an empty list.
				if (allOptionValues.size() > 1) {
					scriptArgs = new ArrayList<String>(allOptionValues.subList(1, allOptionValues.size()));
				} else {
					scriptArgs = new ArrayList<String>();
				}

				GroovyShell shell = new GroovyShell(createBinding(scriptArgs), configuration);
				File scriptFile = new File(allOptionValues.get(0));
				shell.evaluate(scriptFile);
			} else if (cmd.hasOption("p")) {
				Path pathToLoad = Paths.get(cmd.getOptionValue("p"));
				if (Files.notExists(pathToLoad)) {
					throw new DebuggerExceptions(String.format("File %s doesn't exist", pathToLoad));
				}
				// The glob is applied to the file name alone, so "dir/app.s19" matches while
				// "app.bin" is rejected before any device lookup.
				PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:*.{srec,hex,s19,mot,s}");
				if (!matcher.matches(pathToLoad.getFileName())) {
					throw new DebuggerExceptions(String.format("Unsupported file format file:%s", pathToLoad));
				}
				// The device is resolved after the file checks, so a missing file is reported even
				// when -d is also wrong.
				Device selectedDevice = getSelectedDevice(cmd);
				System.out.format("Programming %s", pathToLoad);
				programFile(pathToLoad, selectedDevice);
			}
			else if (cmd.hasOption("e")) {
				Device selectedDevice = getSelectedDevice(cmd);
				System.out.format("Erasing");
				fullErase(selectedDevice);
			}
			else if (cmd.hasOption("addchecksum")) {
				File file = (File) cmd.getParsedOptionValue("addchecksum");
				Path inputFilePath= file.toPath();
				// loadDataFile picks the format from the extension; the same path is overwritten
				// with the updated data at the end of this branch.
				MemoryDataFile datafile=MemoryDataFile.loadDataFile(inputFilePath);
				if (cmd.hasOption("magicnumber")) {
					String magicNumberArg = cmd.getOptionValue("magicnumber");
					// The comparison is exact, so only uppercase END selects appending.
					if (magicNumberArg.equals("END")){
						// Place checksum at end
						datafile.getData().addCheckSumAtEnd();
					}
					else{
						// decoded as long so that unsigned 32bit values are accepted
						int magicNumber = Long.decode(magicNumberArg).intValue();
						// For example "0xFABACAFE" decodes to 4206545662L and narrows to the same
						// 32 bits as the int -88421634, matching defaultMagicNumber.
						datafile.getData().addCheckSum(magicNumber);
					}
				}
				else{
					// use default magic number
					datafile.getData().addCheckSum(defaultMagicNumber);
				}
				datafile.writeFileData(inputFilePath);
			}
			else if (cmd.hasOption("setBMI")) {

				Device selectedDevice = getSelectedDevice(cmd);
				BMIInterface.BMIMode[] supportedBMIModes = BMIInterface.BMIMode.getAvailableValues(selectedDevice);
				// valueOf needs the exact enum name; an unknown name throws
				// IllegalArgumentException, which main prints without the help text.
				BMIInterface.BMIMode selectedBMIMode = BMIInterface.BMIMode.valueOf(cmd.getOptionValue("setBMI"));
				if (Arrays.binarySearch(supportedBMIModes, selectedBMIMode) < 0) {
					throw new ParseException(String.format("Selected device doesn't support %s BMI mode ",
							cmd.getOptionValue("setBMI")));
				}
				
				// Unlike programFile, no connect call is made here; setBMI receives the first
				// emulator directly.
				List<EmulatorConnectInfo> listOfEmulators = debuggerDLL.getListOfEmulator();
				if (listOfEmulators.size() < 1) {
					throw new DebuggerExceptions("No emulator connected");
				}
				((BMIInterface) debuggerDLL).setBMI(selectedBMIMode, listOfEmulators.get(0));
			} else if (cmd.hasOption("h")) {
				showHelp();
			} else if (cmd.hasOption("betaHelp")) {
				showBetaHelp();
			} else {
				// Reached when no action option is present; leftover non-option arguments get a
				// more specific message.
				if (cmd.getArgList().size() > 0) {
					throw new ParseException("Unexpected options/arguments in command line");
				} else {
					throw new ParseException("Error in parsing commad line");
				}
			}
		}
		return exitValue;

		
	}

	/**
	 * Lets scripts use the constants of Debugger2ControllerConnectionType and BMIMode unqualified
	 * and call getDeviceByUserName without a class prefix.
	 */
	private static ImportCustomizer generateImportCustomizer() {
		ImportCustomizer importCustomizer = new ImportCustomizer();

		importCustomizer.addStaticStars("com.belvozo.XMCFlasher.Debugger2ControllerConnectionType");
		importCustomizer.addStaticStars("com.belvozo.XMCFlasher.BMIInterface.BMIMode");
		importCustomizer.addStaticImport("com.belvozo.XMCFlasher.Device", "getDeviceByUserName");

		return importCustomizer;
	}

}
