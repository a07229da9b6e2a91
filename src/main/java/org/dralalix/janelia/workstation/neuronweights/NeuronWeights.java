/*
 * Reads a JSON configuration file that maps separation ids to directories, and counts how many
 * voxels carry each nonzero label in each directory's ConsolidatedLabel.v3dpbd volume. The counts
 * go into one map per separation, tagged with its id, and all of these maps are printed to
 * standard output as a JSON array. An id that fails to load is reported on standard error and left
 * out, and the others are still processed.
 */
package org.dralalix.janelia.workstation.neuronweights;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.janelia.it.jacs.shared.img_3d_loader.V3dMaskFileLoader;

public class NeuronWeights {

    public static void main(String[] args) {
        // The configuration file maps neuron separation ids to the directories holding their label files
        if (args.length == 0 || args[0] == null)     {
            System.err.println("No argument for location of configuration file");
            System.exit(1);
        }
        ObjectMapper mapper = new ObjectMapper();
        Map<String,Object> userData = new HashMap<>();
        try {
            // The configuration is parsed as a plain map. Each value is later cast to String, so a
            // non-string value throws inside the loop below, and only that id is skipped.
            userData = mapper.readValue(new FileInputStream(args[0]), Map.class);
        } catch (Exception e) {
            System.err.println("Can't read the data file");
            System.exit(1);
        }
        List<Map<String,Object>> neuronSepTotals = new ArrayList<>();
        // Read in ConsolidatedLabel.v3dpbd and count up the number of each number
        for (String neuronSeparationId : userData.keySet()) {
            try {
                String filepath = (String)userData.get(neuronSeparationId);
                V3dMaskFileLoader neuronFragments = new V3dMaskFileLoader();
                String labelPath = filepath + File.separator + "ConsolidatedLabel.v3dpbd";
                // If a directory has no label file, its id is skipped with no message and no entry
                // in the output.
                if (Files.exists(Paths.get(labelPath))) {
                    neuronFragments.loadVolumeFile(labelPath);
                    // Each byte is one voxel's label, so there can be at most 255 distinct count
                    // keys, "1" through "255".
                    byte[] byteArray = neuronFragments.getTextureByteArray();
                    Map finalFragmentCounts = new HashMap<String,Integer>();
                    for (int i=0; i<byteArray.length; i++) {
                        // Skip anything that isn't in a fragment
                        if (byteArray[i] != 0) {
                            // The key is the label's unsigned value; a byte of 0xC8 is counted under "200".
                            String key = Integer.toString(byteArray[i] & 0xFF);
                            if (finalFragmentCounts.containsKey(key)) {
                                finalFragmentCounts.put(key, (Integer)finalFragmentCounts.get(key)+1);
                            } else {
                                finalFragmentCounts.put(key, 1);
                            }
                        }
                    }
                    // The id shares the map with the counts. It cannot clash with them, because
                    // every count key is a number.
                    finalFragmentCounts.put("separationId",neuronSeparationId);
                    neuronSepTotals.add(finalFragmentCounts);
                }
            } catch (Exception e) {
                System.err.println("Problem loading Neuron separation file:"+neuronSeparationId);
            }
        }

        // Output the number of pixels per fragment per neuron separation (.V3dpbd files) as JSON
        System.out.println("[");
        boolean firstSeparation = true;
        // Separations and keys come out in HashMap order, not sorted.
        for (Map<String,Object> fragWeights : neuronSepTotals) {
            if (!firstSeparation) {
                System.out.println(",");
            }
            firstSeparation = false;
            System.out.println("{");
            Iterator<String> fragKeys = fragWeights.keySet().iterator();
            while (fragKeys.hasNext()) {
                String key = fragKeys.next();
                // Counts are written as quoted strings, for example "7":"1200", not as JSON
                // numbers.
                System.out.print("\"" + key + "\":\"" + fragWeights.get(key) + "\"");
                if (fragKeys.hasNext()) {
                    System.out.println(",");
                }
            }
            System.out.println("}");
        }
        System.out.println("]");
        // The exit status is 0 even when some separations failed to load.
        System.exit(0);
    }
}
