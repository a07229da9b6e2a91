/*
 * Runs NeuronWeights in a separate Java process and checks its exit code, standard output and
 * standard error. One test writes a tiny 8-voxel label volume and a JSON configuration into a
 * temporary directory. It expects JSON counts of each voxel value on stdout. The other test checks
 * the exit-1 messages for a missing argument and for an unreadable configuration.
 */
package org.dralalix.janelia.workstation.neuronweights;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NeuronWeightsTest {

    @TempDir
    Path dir;

    record Result(int exitCode, String out, String err) {}

    // NeuronWeights.main ends in System.exit, so it runs in a child JVM
    static Result run(String... args) throws Exception {
        // Uses the running JVM's java binary and class path, so the child process can load
        // NeuronWeights, the stub loader and Jackson.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), NeuronWeights.class.getName()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).start();
        String out = new String(process.getInputStream().readAllBytes());
        String err = new String(process.getErrorStream().readAllBytes());
        return new Result(process.waitFor(), out, err);
    }

    @Test
    void countsTheVoxelsOfEachFragment() throws Exception {
        ByteArrayOutputStream volume = new ByteArrayOutputStream();
        volume.writeBytes("v3d_volume_pkbitdf_encodL".getBytes());
        // The 'L' after the 24-character key makes this little-endian. Type 1 marks an 8-bit
        // volume, and the dimensions 4, 2, 1 and 1 multiply to 8 voxels. The header is 25 + 18 =
        // 43 bytes.
        volume.writeBytes(new byte[] {1, 0, 4, 0, 0, 0, 2, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0});
        // Literal 0, 5, 200; difference run -1, +0, +1 (199, 199, 200); 255 twice
        volume.writeBytes(new byte[] {2, 0, 5, (byte) 200, 35, 0x13, (byte) 129, (byte) 255});
        Path labelled = Files.createDirectory(dir.resolve("labelled"));
        Files.write(labelled.resolve("ConsolidatedLabel.v3dpbd"), volume.toByteArray());
        Path config = dir.resolve("config.json");
        new ObjectMapper().writeValue(config.toFile(),
                Map.of("1", labelled.toString(), "2", dir.resolve("none").toString(), "3", 7));

        Result result = run(config.toString());

        assertEquals(0, result.exitCode());
        // The voxels decode to 0, 5, 200, 199, 199, 200, 255, 255. Zero gets no entry, the counts
        // come back as strings, and only separation 1 appears in the output.
        assertEquals(List.of(Map.of("5", "1", "199", "2", "200", "2", "255", "2", "separationId", "1")),
                new ObjectMapper().readValue(result.out(), List.class));
        // Only entry 3, whose value is a number rather than a path, is reported; the missing
        // directory for entry 2 adds nothing to stderr.
        assertEquals("Problem loading Neuron separation file:3", result.err().strip());
    }

    @Test
    void exitsWithAMessageWhenTheConfigurationIsMissingOrUnreadable() throws Exception {
        Result noArgument = run();
        assertEquals(1, noArgument.exitCode());
        assertTrue(noArgument.err().contains("No argument for location of configuration file"));

        Result unreadable = run(dir.resolve("missing.json").toString());
        assertEquals(1, unreadable.exitCode());
        assertTrue(unreadable.err().contains("Can't read the data file"));
    }
}
