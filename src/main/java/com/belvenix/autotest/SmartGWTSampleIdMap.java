/*
 * Builds two lookup tables between smartclient sample ids and sgwt sample ids by reading one named
 * map block out of the configured example-map file. The constructor chooses the block from the
 * showcase type. smartClientMap gives the sgwt id for a smartclient id, and sgwtMap gives the pair
 * [smartclient id, sample name] for an sgwt id. For the two handled types, loading throws a
 * RuntimeException when no binding line is read.
 */
package com.belvenix.autotest;

import com.belvenix.log.Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class SmartGWTSampleIdMap { 
    private static Logger log = new Logger(SmartGWTSampleIdMap.class.getName());
     
    private Map<String, String> smartClientMap;
    private Map<String, String[]> sgwtMap;

    /**
     * Types other than these two leave both maps null, so callers must build this only for the EE
     * and LGPL showcases, as ShowcaseSpecifier does.
     */
    public SmartGWTSampleIdMap(final ShowcaseSpecifier.ShowcaseSpecifierType type) { 
        switch (type) { 
            case ssSmartGwtEE: installMapFromFile("eeExamplesMapping"); break;
            case ssSmartGwtLGPL: installMapFromFile("scExamplesMapping"); break;
        }
    }

    public String getSmartClientIdFromSGWTId(String sgwtId) { 
        final String[] bindings = sgwtMap.get(sgwtId);

        // An unknown sgwt id yields null rather than throwing.
        return null != bindings ? bindings[0] : null;
    }

    public String getSampleNameFromSGWTId(String sgwtId) { 
        final String[] bindings = sgwtMap.get(sgwtId);

        return null != bindings ? bindings[1] : null;
    }

    public boolean isSmartClientIdInMapRange(final String smartClientId) {
        return smartClientMap.containsKey(smartClientId);
    }

    public String getSGWTIdFromSmartClientId(final String smartClientId) {
        return smartClientMap.get(smartClientId);
    }

    private void installMapFromFile(final String mapName) {
        final TestRunnerConfiguration config = TestRunner.getConfiguration();
        final String filePath = config.getSmartGWTExampleMapFile();

        smartClientMap = new HashMap<String, String>();
        sgwtMap = new HashMap<String, String[]>();

        int nBindings = 0;
        try { 
            final FileReader stream = new FileReader(filePath);  
            final BufferedReader br = new BufferedReader(stream); 

            // The first loop reads and discards lines up to and including the one that opens the
            // named block. If that line is never found, it hits end of file and the second loop
            // reads nothing.
            String nextLine;

            // find the map
            while ((nextLine = br.readLine()) != null && 
                   !Utils.matchRegExp("<#assign\\s+" + mapName + "\\s*=\\s*\\{", nextLine));

            // each binding line quotes the smartclient id, the sgwt id and
            // the sample name; map smartClientId => sgwtId and
            // sgwtId => [smartClientId, sampleName]
            String[] parts;
            // Splitting on either quote character puts the quoted values at odd indexes. For
            // example, 'a' 'b' 'c' gives ["", "a", " ", "b", " ", "c"], so parts[1], parts[3] and
            // parts[5] are the first three values. The loop ends at the first line with fewer than
            // three quoted values. A repeated id overwrites its earlier entry but still counts in
            // nBindings.
            while ((nextLine = br.readLine()) != null && (parts = nextLine.split("['\"]")).length >= 6) { 
                final String lgplId = parts[3];
                final String[] bindings = new String[] { parts[1], parts[5] };

                smartClientMap.put(parts[1], lgplId);
                sgwtMap.put(lgplId, bindings);
                ++nBindings;
            }

            log.info("built " + sgwtMap.size() + " bindings for map " + mapName);

        } catch (Exception e) { 
            log.warn("unable to create an id map for table " + mapName, e);
            log.warn("selenium tests may be skipped without this map");
        }
        
        // This is also reached after a caught exception such as a missing file, so that failure
        // surfaces as this RuntimeException carrying the path.
        if (nBindings == 0) {
            throw new RuntimeException("no bindings found for SC=>SGWT map " + mapName + "; " + 
                                       "if path " + filePath + " is correct, then the file has " +
                                       "likely been corrupted");
        }
    }
}
