/*
 * Stand-in for the outside V3dMaskFileLoader, which can't be had here: it reads an 8-bit .v3dpbd
 * volume and hands back its voxels, one byte a voxel, in file order. Only what NeuronWeights calls.
 */
package org.janelia.it.jacs.shared.img_3d_loader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public class V3dMaskFileLoader {

    private static final String KEY = "v3d_volume_pkbitdf_encod";
    private static final int HEADER_SIZE = 43;

    private byte[] voxels;

    public void loadVolumeFile(String path) throws IOException {
        byte[] data = Files.readAllBytes(Paths.get(path));
        if (data.length < HEADER_SIZE || !KEY.equals(new String(data, 0, KEY.length(), StandardCharsets.US_ASCII))) {
            throw new IOException("Not a v3dpbd file: " + path);
        }
        ByteBuffer header = ByteBuffer.wrap(data, 25, HEADER_SIZE - 25)
                .order(data[24] == 'B' ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        if (header.getShort() != 1) {
            throw new IOException("Not an 8-bit volume: " + path);
        }
        int count = header.getInt() * header.getInt() * header.getInt() * header.getInt();
        voxels = new byte[count];
        int in = HEADER_SIZE;
        int out = 0;
        while (out < count) {
            int code = data[in++] & 0xFF;
            if (code <= 32) {
                // Literal run: the next code+1 bytes as they stand
                System.arraycopy(data, in, voxels, out, code + 1);
                in += code + 1;
                out += code + 1;
            } else if (code < 128) {
                // Difference run: 2-bit deltas from the previous voxel, four to a byte, lowest bits first
                int length = code - 32;
                byte previous = out > 0 ? voxels[out - 1] : 0;
                for (int i = 0; i < length; i++) {
                    int delta = (data[in + i / 4] >> (2 * (i % 4))) & 3;
                    previous += delta == 3 ? -1 : delta;
                    voxels[out++] = previous;
                }
                in += (length + 3) / 4;
            } else {
                // Repeat run: the next byte, code-127 times
                Arrays.fill(voxels, out, out + code - 127, data[in++]);
                out += code - 127;
            }
        }
    }

    public byte[] getTextureByteArray() {
        return voxels;
    }
}
