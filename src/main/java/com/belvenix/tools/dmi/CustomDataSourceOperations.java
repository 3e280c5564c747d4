package com.belvenix.tools.dmi;

import com.belvenix.auth.AuthenticatedUser;
import com.belvenix.auth.Authentication;
import com.belvenix.base.Config;
import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.criteria.Criterion;
import com.belvenix.criteria.criterion.LogicalCriterion;
import com.belvenix.criteria.criterion.SimpleCriterion;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.FileSourceCaches;
import com.belvenix.io.ISCFile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Server-side operations on DataSource definition files held in a fileSource DataSource. Every
 * method reads "nameSet", "fromName", "toName" or "renameMap" from the request values and casts
 * them without checking, so a missing value fails with a NullPointerException.
 */
public class CustomDataSourceOperations{

    /**
     * Returns one record per distinct base name, holding the first suffix from _1 to _999 whose
     * "base_N" name is not already taken. When all 999 are taken, the suffix reported is _1000,
     * which is never checked.
     */
    public DSResponse findUniqueSuffixes(DSRequest req) throws Exception{
        List<String> nameSet = (List) req.getValues().get("nameSet");
        List<Map> files = fetchMatchingFiles(req);

        // sort the nameSet elements by length, longest first
        // to help with duplication in our map of baseName -> fileName
        nameSet.sort(new Comparator<String>(){
            public int compare(String o1, String o2){
                // Longest names sort first. Because the result map is keyed by name, this order
                // does not change which suffixes are found.
                return o2.length() - o1.length();
            }
        });

        // got a list of files that might match the names in the nameSet
        // now eliminate the irrelevant.  This would be a difficult query
        // so it's done programatically
        Map<String, List<String>> fileNames = new HashMap<String, List<String>>();

        // start never moves from 0, so every base name scans the full file list.
        int start = 0;
        for(int i=0; i < nameSet.size(); i++){

            String baseName = (String)nameSet.get(i);

            // find file names that start with baseName
            List<String> existingNames = new ArrayList<String>();
            for(int j=start; j < files.size(); j++){
                // startsWith is case-sensitive, while the fetch criteria use iStartsWith. A file
                // that differs only in case is fetched but never counts as a clash here.
                if(((String)files.get(j).get("fileName")).startsWith(baseName)){
                    existingNames.add((String)files.get(j).get("fileName"));
                }
            }

            fileNames.put(baseName, existingNames);
        }

        List<Map> returnData = new ArrayList<Map>();

        // The HashMap order decides the order of the returned records, not the order of nameSet.
        Iterator iter = fileNames.keySet().iterator();
        while(iter.hasNext()){

            boolean foundUnique = false;
            String baseName = (String)iter.next();

            // go through the possible suffixes and see if we have a unique match
            int suffix;
            for(suffix=1; suffix <= 999; suffix++){

                String candidate = baseName + "_" + suffix;
                if(fileNames.get(baseName).contains(candidate)){
                    continue;
                }

                Map work = new HashMap();
                work.put("dsName",baseName);
                work.put("suffix","_"+suffix);

                returnData.add(work);

                foundUnique = true;
                break;
            }

            // Here suffix is 1000, because the loop stopped on the failed bound check.
            if(!foundUnique){
                Map work = new HashMap();
                work.put("dsName",baseName);
                work.put("suffix","_"+suffix);

                returnData.add(work);
            }
        }

        DSResponse resp = new DSResponse();
        resp.setData(returnData);

        return resp;
    }

    /**
     * Finds the smallest N in 1..999 for which no name in nameSet has an existing "name_N" file.
     * It returns that N as the data, or null if none exists. For example, with files a_1 and b_2
     * and names a and b, the answer is 3.
     */
    public DSResponse findCommonUniqueSuffix(DSRequest req) throws Exception{
        List<String> nameSet = (List) req.getValues().get("nameSet");

        List<Map> files = fetchMatchingFiles(req);
        List<String> fileNames = new ArrayList<String>();
        for(int i=0;i<files.size();i++){
            fileNames.add((String)files.get(i).get("fileName"));
        }

        boolean foundUnique = false;
        int suffix;
        not_unique: for(suffix=1;suffix <= 999;suffix++){
            for(int i=0;i<nameSet.size();i++){
                String candidate = nameSet.get(i) + "_" + suffix; 
                // List.contains is an exact, case-sensitive match, which makes the search O(names
                // × files) for each suffix tried.
                if(fileNames.contains(candidate)){
                    continue not_unique;
                }
            }

            foundUnique = true;
            break;
        }

        DSResponse resp = new DSResponse();
        // if a unique suffix isn't found, return null
        resp.setData(foundUnique ? suffix : null);

        return resp;
    }

    /**
     * Lists the XML ".ds" files whose fileName case-insensitively starts with any entry of
     * nameSet. It runs the "listFiles" operation on the same DataSource as the request. An empty
     * nameSet gives an "or" group with no clauses, and how that matches is left to the criteria
     * engine.
     */
    public List<Map> fetchMatchingFiles(DSRequest req) throws Exception{
        List<String> nameSet = (List) req.getValues().get("nameSet");

        // construct an advanced criteria so we don't find names that are obviously different
        List<Criterion> clauses = new ArrayList<Criterion>();
        for(int i=0;i<nameSet.size();i++){
            clauses.add(new SimpleCriterion("fileName","iStartsWith",nameSet.get(i)));
        }
        LogicalCriterion orGroup = new LogicalCriterion("or", clauses);

        AdvancedCriteria ac = new AdvancedCriteria("and", new Criterion[]{
            orGroup,
            new SimpleCriterion("fileType","equals","ds"), 
            new SimpleCriterion("fileFormat","equals","xml")
        });

        // Find the files that match those criteria
        DSRequest find = new DSRequest(req.getDataSourceName(),"listFiles");
        find.setCriteria(ac);
        // Sorting by name keeps the returned list in a stable order for the callers that scan it.
        find.setSortBy("fileName");

        return find.execute().getDataList();
    }

    /**
     * Returns the existing file names that could clash with any entry of nameSet. These are prefix
     * matches, not exact duplicates.
     */
    public DSResponse findNonUniqueNames(DSRequest req) throws Exception{

        List<Map> files = fetchMatchingFiles(req);

        List<String> fileNames = new ArrayList<String>();
        for(int i=0;i<files.size();i++){
            fileNames.add((String)files.get(i).get("fileName"));
        }

        DSResponse resp = new DSResponse();
        resp.setData(fileNames);

        return resp;
    }

    /**
     * Reads the single XML ".ds" record named fromName, renames it in place and adds it as toName.
     * Zero matches or more than one match throws before anything is written.
     */
    public DSResponse copyDataSource(DSRequest req) throws Exception{

        // fetch the XML, make the desired changes then save as the new file
        String from = (String) req.getValues().get("fromName");
        String to = (String) req.getValues().get("toName");

        DSRequest fetch = new DSRequest(req.getDataSourceName(), "fetch");
        Map criteria = new HashMap();

        criteria.put("fileName", from);
        criteria.put("fileType", "ds");
        criteria.put("fileFormat", "xml");
        fetch.setCriteria(criteria);

        List<Map> dsRecords = fetch.execute().getDataList();

        if(dsRecords.size() == 0){
            throw new Exception("No dataSource "+from+".ds.xml found in fileSource DS "+req.getDataSourceName());
        }else if (dsRecords.size() > 1){
            throw new Exception("DataSource name "+from+".ds.xml is not unique in fileSource DS "+req.getDataSourceName());
        }

        Map dsRecord = (Map)dsRecords.get(0);

        // manipulate the XML to reference the to name
        String contents = (String) dsRecord.get("fileContents");

        // replace the value of the ID attribute
        final String idToken = "ID=\"";

        if(contents != null){
            // Only the first ID="..." in the file is replaced. If that attribute is not found, the
            // contents are copied unchanged and renameMap is not applied.
            int index = contents.indexOf(idToken);
            if(index != -1){
                // If the opening quote has no closing quote, index2 is -1 and substring throws.
                int index2 = contents.indexOf("\"", index+idToken.length());
                contents = contents.substring(0, index+idToken.length()) + to + contents.substring(index2);

                // Remap any renamed DS references to their new names
                Map<String, String> renameMap = (Map<String, String>) req.getValues().get("renameMap");
                contents = remapRenamedRefs(contents, renameMap);

                // update the record with the new contents
                dsRecord.put("fileContents", contents);

                // need to put in the size of the record
                dsRecord.put("fileSize", contents.length());
            }
        }

        // add the record under the new name
        dsRecord.put("fileName", to);
        // The copy keeps every other field from the source record, including its owner, apart from
        // the fields set here.
        dsRecord.put("fileLastModified", new Date());

        DSRequest add = new DSRequest(req.getDataSourceName(), "add");
        add.setValues(dsRecord);
        
        DSResponse resp = add.execute();
        
        // Remove any to name from the negative cache for the fileSource DS
        DataSource fileSourceDS = req.getDataSource();
        // The add may have created a file that an earlier lookup cached as missing, so that entry
        // is dropped. The filename is derived from the new record, which holds the to name.
        FileSourceCaches.removeFromNegativeCache(
            fileSourceDS, 
            fileSourceDS.getFullFilename(dsRecord)
        );

        return resp;
    }

    /**
     * This is not atomic. If the copy succeeds but the remove then fails or throws, both files
     * remain. The copy's response is returned either way.
     */
    public DSResponse renameDataSource(DSRequest req) throws Exception{

        // rename is the same as copy then deleting the old one
        DSResponse resp = copyDataSource(req);
        if (resp.getStatus() != DSResponse.STATUS_SUCCESS) {
            return resp;
        }

        String from = (String) req.getValues().get("fromName");

        // issue a remove call to delete the old one
        DSRequest remove = new DSRequest(req.getDataSourceName(), "remove");
        Map criteria = new HashMap();

        criteria.put("fileName", from);
        criteria.put("fileType", "ds");
        criteria.put("fileFormat", "xml");
        remove.setCriteria(criteria);
        
        // pity if this doesn't work, but nothing we can do, already made the copy
        remove.execute();

        return resp;
    }

    /**
     * Applies each old→new DataSource rename to foreignKey and includeFrom values, longest old
     * name first. Because "oldName." is matched anywhere inside the value, a longer name that ends
     * with a shorter one is handled first. A null renameMap throws here.
     */
    private String remapRenamedRefs(String xml, Map<String, String> renameMap) {
        List<String> names = new ArrayList<String>(renameMap.keySet());
        names.sort(new Comparator<String>(){
            public int compare(String o1, String o2){
                return o2.length() - o1.length();
            }
        });

        for (int i = 0; i < names.size(); i++) {
            String oldName = names.get(i);
            String newName = renameMap.get(oldName);

            xml = replaceRefs(xml, "foreignKey", oldName, newName);
            xml = replaceRefs(xml, "includeFrom", oldName, newName);
        }
        return xml;
    }

    /**
     * Replaces every "oldRef." with "newRef." inside each propName="..." value and leaves the text
     * outside those values alone. For example, foreignKey="emp.id" with emp→staff becomes
     * foreignKey="staff.id".
     */
    private String replaceRefs(String text, String propName, String oldRef, String newRef) {
        String searchString = propName + "=\"";
        for (int startIndex = 0; startIndex != -1;) {
            startIndex = text.indexOf(searchString, startIndex);
            if (startIndex != -1) {
                startIndex += searchString.length();
                int endIndex = text.indexOf('"', startIndex);

                if (endIndex != -1) {
                    String propVal = text.substring(startIndex, endIndex);
                    int oldPropLength = propVal.length();

                    // Calculate length delta for bumping startIndex forward
                    propVal = propVal.replace(oldRef + ".", newRef + ".");
                    int lengthDelta = propVal.length() - oldPropLength;

                    // Swap newRef into the text
                    text = text.substring(0, startIndex) + propVal + text.substring(startIndex + oldPropLength);

                    // Continue searching after the replaced property value
                    startIndex += oldPropLength + lengthDelta;
                }
            }
        }
        return text;
    }

    /**
     * Copies a sample definition from the tools sampleDS directory into the fileSource as
     * importAsName, setting its ID and remapping references. The owner is the current user, or
     * null when nobody is logged in.
     */
    public DSResponse importDataSourceWithRename(DSRequest req) throws Exception{
        // read in a file with the contents given by filename
        Config cfg = Config.getGlobal();

        String dir = cfg.getString("toolsDir") + "/visualBuilder/sampleDS/";
        String fileName = (String) req.getFieldValue("baseName");
        String importName = (String) req.getFieldValue("importAsName"); 
        final String ext = ".ds.xml";

        String path = ISCFile.canonicalizePath(dir + fileName + ext);
        File baseDir = new File(dir).getCanonicalFile();
        File sourceFile = new File(path).getCanonicalFile();
        // Both paths are made canonical before the check, so a baseName containing ".." or a link
        // cannot read a file outside the sample directory.
        if (!sourceFile.toPath().startsWith(baseDir.toPath())) {
            throw new Exception("Sample DataSource " + fileName + ext + " is not located in " + dir);
        }
        String contents = FileUtils.readFileToString(FileUtils.getFile(path), StandardCharsets.UTF_8);

        final String idToken = "ID=\"";

        if (contents != null) {
            int index = contents.indexOf(idToken);
            if (index != -1) {
                int index2 = contents.indexOf("\"", index + idToken.length());
                contents = contents.substring(0, index + idToken.length()) + importName + contents.substring(index2);
            }

            // Remap any renamed DS references to their new names
            Map<String, String> renameMap = (Map<String, String>) req.getValues().get("renameMap");
            // Unlike copyDataSource, references are remapped even when the file has no ID
            // attribute.
            contents = remapRenamedRefs(contents, renameMap);
        }

        final AuthenticatedUser user = (AuthenticatedUser) Authentication.getUser(req.getRequestContext());

        // and put the contents into a field in the new record
        final String finalContents = contents;
        DSRequest writer = new DSRequest(req.getDataSourceName(),"add");
        writer.setValues(new HashMap() {{
            put("fileName", importName);
            put("fileType", "ds");
            put("fileFormat", "xml");
            put("fileContents", finalContents);
            put("fileLastModified", new java.util.Date());
            // This is the byte length in the platform default charset, while the file was read as
            // UTF-8.
            put("fileSize", finalContents == null ? 0 : finalContents.getBytes().length);
            put("ownerId", user == null ? null : user.getName());
        }});
        DSResponse resp = writer.execute();
        
        // Remove any applicable importName from the negative cache for the fileSource DS
        DataSource fileSourceDS = writer.getDataSource();
        // This uses the writer's values, which hold importName, so the cache entry for the new
        // name is the one removed.
        FileSourceCaches.removeFromNegativeCache(fileSourceDS, fileSourceDS.getFullFilename(writer.getValues()));

        // done, return the resp
        // the caller can determine if the import failed from the resp status
        return resp;
    }
}
