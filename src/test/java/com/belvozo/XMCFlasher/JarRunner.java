/*
 * Launches the built jar, found through the xmcflasher.jar system property, using this JVM's java
 * command. Standard output and standard error are merged into one stream. The environment points
 * XMC_STUB_TARGET at chip.img in the given directory, and tests may add or override variables
 * before a run. run collects the output and the exit code, and memory reads the chip image
 * afterwards.
 */
package com.belvozo.XMCFlasher;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Starts the packaged jar as its users do, against the probe stand-ins, on a chip of its own. */
class JarRunner {
    final Path target;
    final Map<String, String> environment;

    JarRunner(Path dir) {
        this.target = dir.resolve("chip.img");
        // Copied into a HashMap because Map.of is immutable and tests put into it.
        this.environment = new java.util.HashMap<>(Map.of("XMC_STUB_TARGET", target.toString()));
    }

    static class Result {
        final int exitCode;
        final String output;

        Result(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
    }

    Process start(String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-jar", System.getProperty("xmcflasher.jar")));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().putAll(environment);
        return builder.start();
    }

    Result run(String... args) throws Exception {
        Process process = start(args);
        // Reading the output to the end first keeps the child from blocking on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // If the process is still running after 60 s, exitValue throws
        // IllegalThreadStateException.
        process.waitFor(60, TimeUnit.SECONDS);
        return new Result(process.exitValue(), output);
    }

    /** the chip's memory as the stand-in keeps it (not written bytes read 0xFF there) */
    byte[] memory(long address, int length) throws IOException {
        byte[] data = new byte[length];
        // Prefilled with 0xFF so bytes past the end of the image, or every byte when the image is
        // missing, read as erased flash; for example, 4 bytes beyond the file give FF FF FF FF.
        java.util.Arrays.fill(data, (byte) 0xFF);
        if (target.toFile().exists()) {
            try (RandomAccessFile file = new RandomAccessFile(target.toFile(), "r")) {
                if (file.length() > address) {
                    file.seek(address);
                    file.read(data, 0, (int) Math.min(length, file.length() - address));
                }
            }
        }
        return data;
    }
}
