package com.belvenix.test.tools;

import com.belvenix.base.Config;
import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.criteria.Criterion;
import com.belvenix.criteria.DefaultOperators;
import com.belvenix.criteria.criterion.SimpleCriterion;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.log.Logger;
import com.belvenix.tools.DataImport;
import com.belvenix.tools.SQLImport;

import java.io.FileReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/* DataImport Test DMI
 * These tests do not directly test the DataImport class but the various 
 * ways the DataImport class is used.
 * The code within the tests also demonstrates how to use the DataImport class.
 */
public class DataImportTests {
    private static Logger log = new Logger(DataImportTests.class);    
    
    public DataImportTests() {
    }
    
    /**
     * Imports two CSV tasks into the "tasks" DataSource, reads them back and checks their stored
     * dates. The imported rows are removed again only when both are fetched.
     */
    public DSResponse importToDataSourceCSV() {
        DSResponse dsResponse = new DSResponse();
        long result = 0;
        String error = null;
        DataSource ds = null;
        
        String dataSourceName = "tasks";
        try {
            String path = Config.getGlobal().getPath("webRoot") + "/isomorphic/QA/DataImport/";
            FileReader in = new FileReader(path + "dataImportTest.csv");
            
            // First we create the DataImport object which is the central class
            DataImport dataImport = new DataImport();
            
            // If some values need translation, they can be sent to the importToDataSource method as a Map
            // The translator classes are inner classes of the DataImport class. The map expects the class name as the value.
            Map mapTranslators = new HashMap();
            // Translator values are class names using dots for the inner classes, not the binary
            // '$' form.
            mapTranslators.put("taskId", "com.belvenix.tools.DataImport.ParseNumber");
            mapTranslators.put("startDate", "com.belvenix.tools.DataImport.ParseDateTime");
            mapTranslators.put("endDate", "com.belvenix.tools.DataImport.ParseDateTime");
            
            // We kickoff the importing process
            result = dataImport.importToDataSource(in, (Map)null, mapTranslators, dataSourceName);
 
            // We test the result: two records are expected to be imported.
            if (result != 2) {
                // A count other than two means the CSV and the DataSource no longer agree, so
                // nothing is fetched or deleted.
                error = "The saved records in the DataBase are not two as expected";
            } else {
                ds = DataSourceManager.getDataSource(dataSourceName, null);
                // Matches either imported lane, so the fetch should return exactly the two
                // imported rows.
                AdvancedCriteria adCriteria = new AdvancedCriteria(DefaultOperators.Or,
                        new Criterion[] {new SimpleCriterion("lane", "equals", "tamaraKane-a1"),
                                         new SimpleCriterion("lane", "equals", "darcyFeeney-a1")});
                // We test the values that were save in the database. This could be a lot more thorough but
                // the test is mostly to check that the import is working.
                List list = ds.fetch(adCriteria);
                
                // We expect exactly two records.
                if (list.size() != 2) {
                    error = "The fetched records are not two as expected";
                } else {
                    // Dates are compared by parsing both sides with this pattern, so the stored
                    // value's toString must start in yyyy-MM-dd HH:mm:ss form.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date = null;
                    
                    // Retrieve the record
                    Map rec = (Map)list.get(0);
                    
                    // Compare start date
                    date = format.parse(rec.get("startDate").toString());
                    // The fetch order is assumed to match the file order; if it changes, rec 1 and
                    // rec 2 swap and the check fails.
                    if (date.compareTo(format.parse("2012-07-02 10:55:00")) != 0) {
                        error = "startDate(" + rec.get("startDate").toString() + ") not stored in the database as expected(2012-07-02 10:55:00). Rec 1.";
                    } else {
                        // Compare end date
                        date = format.parse(rec.get("endDate").toString());
                        if (date.compareTo(format.parse("2012-07-03 11:55:00")) != 0) {
                            error = "endDate(" + rec.get("endDate").toString() + ") not stored in the database as expected(2012-07-03 11:55:00). Rec 1.";
                        } else {
                            // Retrieve the second record
                            rec = (Map)list.get(1);
                            
                            // Compare start date
                            date = format.parse(rec.get("startDate").toString());
                            if (date.compareTo(format.parse("2013-08-02 15:55:00")) != 0) {
                                error = "startDate(" + rec.get("startDate").toString() + ") not stored in the database as expected(2013-08-02 15:55:00). Rec 2.";
                            } else {
                                // Compare end date
                                date = format.parse(rec.get("endDate").toString());
                                if (date.compareTo(format.parse("2013-08-05 20:55:00")) != 0) {
                                    error = "endDate(" + rec.get("endDate").toString() + ") not stored in the database as expected(2013-08-05 20:55:00). Rec 2.";
                                }
                            }
                        }
                    }
                    // Remember to delete the test records
                    ds.remove(list.get(0));
                    // Deletion runs whether or not a date check failed, so a failed run does not
                    // leave rows behind. An exception thrown earlier skips it.
                    ds.remove(list.get(1));
                }
            }
            if (error != null) {
                dsResponse.setStatus(-1);
                dsResponse.setData(error);
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.getMessage());
            dsResponse.setStatus(-1);
            dsResponse.setData(e.getMessage());
        } finally {
            // ds is set only after the import count is confirmed, so it stays null on the early
            // failure path.
            if (ds != null) {
                DataSourceManager.freeDataSource(ds);
            }
        }
        
        return dsResponse;
    }
    
    /**
     * JSON variant of the DataSource import, using the supplyItemHB DataSource; no translators are
     * passed, so the field types come from the DataSource.
     */
    public DSResponse importToDataSourceJSON() {
        DSResponse dsResponse = new DSResponse();
        long result = 0;
        String error = null;
        DataSource ds = null;
        
        String dataSourceName = "supplyItemHB";
        try {
            String path = Config.getGlobal().getPath("webRoot") + "/isomorphic/QA/DataImport/";
            FileReader in = new FileReader(path + "dataImportTest.json");
            
            // First we create the DataImport object which is the central class
            DataImport dataImport = new DataImport(DataImport.ImportFormat.JSON, null);
            
            // We kickoff the importing process
            result = dataImport.importToDataSource(in, (Map)null, (Map)null, dataSourceName);
 
            // We test the result: two records are expected to be imported.
            if (result != 2) {
                error = "The saved records in the DataBase are not two as expected";
            } else {
                ds = DataSourceManager.getDataSource(dataSourceName, null);
                AdvancedCriteria adCriteria = new AdvancedCriteria(DefaultOperators.Or,
                        new Criterion[] {new SimpleCriterion("itemName", "equals", "Glue UHU Clear Gum 6000ml"),
                                         new SimpleCriterion("itemName", "equals", "Glue UHU Clear Gum 7000ml")});
                // We test the values that were save in the database. This could be a lot more thorough but
                // the test is mostly to check that the import is working.
                List list = ds.fetch(adCriteria);
                
                // We expect exactly two records.
                if (list.size() != 2) {
                    error = "The fetched records are not two as expected";
                } else {
                    // Date-only pattern, matching the nextShipment values being compared.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    Date date = null;
                    
                    // Retrieve the record
                    Map rec = (Map)list.get(0);
                    
                    // Compare unit cost
                    if (!rec.get("unitCost").toString().equals("0.69")) {
                        error = "unitCost(" + rec.get("unitCost").toString() + ") not stored in the database as expected(0.69). Rec 1.";
                    } else {
                        // Compare next shipment
                        date = format.parse(rec.get("nextShipment").toString());
                        if (date.compareTo(format.parse("2014-08-02")) != 0) {
                            error = "nextShipment(" + rec.get("nextShipment").toString() + ") not stored in the database as expected(2014-08-02). Rec 1.";
                        } else {
                            // Retrieve the second record
                            rec = (Map)list.get(1);
                            
                            // Compare unit cost
                            if (!rec.get("unitCost").toString().equals("0.58")) {
                                error = "unitCost(" + rec.get("unitCost").toString() + ") not stored in the database as expected(0.58). Rec 2.";
                            } else {
                                // Compare next shipment
                                date = format.parse(rec.get("nextShipment").toString());
                                if (date.compareTo(format.parse("2014-07-15")) != 0) {
                                    error = "nextShipment(" + rec.get("nextShipment").toString() + ") not stored in the database as expected(2014-07-15). Rec 2.";
                                }
                            }
                        }
                    }
                    // Remember to delete the test records
                    ds.remove(list.get(0));
                    // As in the CSV test, both rows are removed even when a value check failed.
                    ds.remove(list.get(1));
                }
            }
            if (error != null) {
                dsResponse.setStatus(-1);
                dsResponse.setData(error);
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.getMessage());
            dsResponse.setStatus(-1);
            dsResponse.setData(e.getMessage());
        } finally {
            if (ds != null) {
                DataSourceManager.freeDataSource(ds);
            }
        }
        
        return dsResponse;
    }
    
    /**
     * Imports without a DataSource, so the Java types of the values come only from the translators
     * passed in.
     */
    public DSResponse importToRowsCSV() throws Exception {
        DSResponse dsResponse = new DSResponse();
        
        List list = null;
        try {
            String path = Config.getGlobal().getPath("webRoot") + "/isomorphic/QA/DataImport/";
            FileReader in = new FileReader(path + "dataImportTest.csv");
            
            // First we create the DataImport object which is the central class
            DataImport dataImport = new DataImport();
            
            // If some values need translation, they can be sent to the importToRows method as a Map
            // The translator classes are inner classes of the DataImport class. The map expects the class name as the value.
            Map mapTranslators = new HashMap();
            mapTranslators.put("taskId", "com.belvenix.tools.DataImport.ParseNumber");
            mapTranslators.put("startDate", "com.belvenix.tools.DataImport.ParseDateTime");
            mapTranslators.put("endDate", "com.belvenix.tools.DataImport.ParseDateTime");
            
            // We kickoff the importing process
            list = dataImport.importToRows(in, (Map)null, mapTranslators);
        
            String error = null;
            // We need to test the resulting Map objects. Data types should be BigInteger, Date and string respectively.

            // If there were more records, something is terribly wrong
            if (list.size() == 2) {
                Map rec = (Map)list.get(0);
                // ParseNumber is expected to yield BigInteger rather than Integer or Long.
                if (!(rec.get("taskId") instanceof BigInteger)) {
                    error = "taskId is not a BigInteger.";
                }
                if (!(rec.get("startDate") instanceof Date)) {
                    error = "startDate is not a Date.";
                }

                rec = (Map)list.get(1);
                if (!(rec.get("endDate") instanceof Date)) {
                    error = "endDate is not a Date.";
                }
                if (!(rec.get("description") instanceof String)) {
                    error = "description is not a String.";
                }
            } else {
                error = "Records are not two as expected";
            }
            
            if (error != null) {
                dsResponse.setStatus(-1);
                dsResponse.setData(error);
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.getMessage());
            dsResponse.setStatus(-1);
            dsResponse.setData(e.getMessage());
        }
        
        return dsResponse;
    }
    
    /**
     * Tests: (1) id/value mapping works  (2) test that data validation works
     * for the imported rows.
     */
    public DSResponse importToRowsCSVDisplayMapped() throws Exception {
        // Validates the rows against the import_widgets schema, which maps display values to ids,
        // and collects non-fatal errors without dropping rows.
        DSResponse dsResponse = new DSResponse();
        
        List list = null;
        try {
            String path = Config.getGlobal().getPath("webRoot") + "/isomorphic/QA/DataImport/";
            FileReader in = new FileReader(path + "import_widgets.csv");
            
            // First we create the DataImport object which is the central class
            DataImport dataImport = new DataImport();
            
            // We kickoff the importing process
            list = dataImport.importAndValidateDSRows(in, "import_widgets", DataImport.ImportFormat.CSV, ",");
            
            // Fatal errors are not checked here; the test relies only on the row count and the
            // validation errors.
            dataImport.getErrors();
            List valErrors = dataImport.getValidationErrors(); //non-fatal data validation errors from schema
            String error = null;
            
            // If there were more records, something is terribly wrong
            if (list.size() == 10) {
                Map rec = (Map)list.get(0);

                // A missing field makes getClass throw, and the exception is reported through the
                // catch block.
                if (!(rec.get("code") instanceof String)) {
                    error = "code is a " + rec.get("code").getClass().getName();
                }
                if (!(rec.get("description") instanceof String)) {
                    error = "description is a " + rec.get("description").getClass().getName();
                }
                // Price is expected as a BigDecimal
                if (!(rec.get("price") instanceof BigDecimal)) {
                    error = "price is a " + rec.get("price").getClass().getName();
                }
                // We expect color to be translated to its numeric id
                if (!(rec.get("color") instanceof BigInteger)) {
                    error = "color is a " + rec.get("color").getClass().getName();
                }
                if (!(rec.get("size") instanceof BigInteger)) {
                    error = "size is a " + rec.get("size").getClass().getName();
                }                

                rec = (Map)list.get(1);
                // Row 1's color has no mapping, so it stays as the display text "Orange" instead
                // of becoming an id.
                if (!"Orange".equals(rec.get("color"))) {
                    error = "color not 'Orange':  " + rec.get("color");
                }

                rec = (Map)list.get(2);
                // We expect size to be translated to 5
                if (!(rec.get("size") instanceof BigInteger) || !(((BigInteger)rec.get("size")).intValue() == 5)) {
                    error = "size is not a BigInt wrapping 5, it is a " + rec.get("size").getClass().getName() + ", its value is " + rec.get("size");
                }
 
                
                // Test the validation errors reported during the import
                if (valErrors.size() == 7) {
                    for (int i=0; i < valErrors.size(); i++) {
                        Map valerr = (Map)valErrors.get(i);
                        // These are the rows (starting at 0) that we expect errors on.
                        int rowNum = ((Number) valerr.get("rowNum")).intValue();

                        if (rowNum != 1 && rowNum != 2 && rowNum != 5 && rowNum != 6 && rowNum != 7
                            && rowNum != 8 && rowNum != 9)  
                        {
                            error = "Unexpectedly found data validation errors on row " + rowNum; 
                            break;
                        }
                    }
                } else {
                    error = "Expected data validation errors on 7 rows, there are actually " + valErrors.size();
                }
            } else {
                error = "Expected 10 records, there are actually " + list.size();
            }
            
            if (error != null) {
                dsResponse.setStatus(-1);
                dsResponse.setData(error);
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.getMessage());
            dsResponse.setStatus(-1);
            dsResponse.setData(e.getMessage());
        }
        
        return dsResponse;
    }
    
    /**
     * Imports the same file as importToRowsCSVDisplayMapped, but validates it
     * against the import_widgets2 DataSource and checks the resulting color values.
     */
    public DSResponse importToRowsCSVDisplayMapped2() throws Exception {
        // Same file as the previous test, but the import_widgets2 schema looks up color through a
        // DataSource operation.
        DSResponse dsResponse = new DSResponse();
        
        List list = null;
        try {
            String path = Config.getGlobal().getPath("webRoot") + "/isomorphic/QA/DataImport/";
            FileReader in = new FileReader(path + "import_widgets.csv");
            
            // First we create the DataImport object which is the central class
            DataImport dataImport = new DataImport();
            
            // We kickoff the importing process
            list = dataImport.importAndValidateDSRows(in, "import_widgets2", DataImport.ImportFormat.CSV, ",");
            
            String error = null;
            
            // If there were more records, something is terribly wrong
            if (list.size() == 10) {
                //any one of these situations is acceptable according to test setup and
                //the way we perform validation...
                for (int i=0; i < 10; i++) {
                    Map rec = (Map)list.get(i);
                    String color = (rec.get("color") == null ? null : rec.get("color").toString());
                    // A null, the unmapped "Orange", id 2 or the -1 returned by the lookup
                    // operation are all accepted; any other value fails the test.
                    if (color == null || color.equals("Orange") || color.equals("2") || color.equals("-1")) continue;

                    error = "'color' is expected to be -1 for all imported records as hard coded in 'lookUpID' operation (specific operation configured in batchUploadOperationId)";
                    break;
                }
            } else {
                error = "Expected 10 records, there are actually " + list.size();
            }
            
            if (error != null) {
                dsResponse.setStatus(-1);
                dsResponse.setData(error);
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.getMessage());
            dsResponse.setStatus(-1);
            dsResponse.setData(e.getMessage());
        }
        
        return dsResponse;
    }

    /**
     * Translates a single in-memory record instead of a file; the display value "green" should
     * become an Integer id.
     */
    public DSResponse importToRowsMapDisplayMapped() throws Exception {
        DSResponse dsResponse = new DSResponse();
        
        try {
            Map map = new HashMap();
            map.put("code", "W1");
            map.put("color", "green");
 

            // First we create the DataImport object which is the central class
            DataImport dataImport = new DataImport(); 
            Map rec = dataImport.importDataSourceRecord(map, "import_widgets");           
            String error = null;
            
            if (!(rec.get("code") instanceof String)) {
                error = "code is a " + rec.get("code").getClass().getName();
            }
            if (!(rec.get("color") instanceof Integer)) {
                error = "color is a " + rec.get("color").getClass().getName();
            }
                        
            if (error != null) {
                dsResponse.setStatus(-1);
                dsResponse.setData(error);
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.getMessage());
            dsResponse.setStatus(-1);
            dsResponse.setData(e.getMessage());
        }
        
        return dsResponse;
    }    
    
    /**
     * Only the row count is checked, so the translator output types are not verified here.
     */
    public DSResponse importToRowsJSON() throws Exception {
        DSResponse dsResponse = new DSResponse();
        
        List list = null;
        try {
            String path = Config.getGlobal().getPath("webRoot") + "/isomorphic/QA/DataImport/";
            FileReader in = new FileReader(path + "dataImportTest.json");
            
            // First we create the DataImport object which is the central class
            DataImport dataImport = new DataImport(DataImport.ImportFormat.JSON, null);
            
            // If some values need translation, they can be sent to the importToRows method as a Map
            // The translator classes are inner classes of the DataImport class. The map expects the class name as the value.
            Map mapTranslators = new HashMap();
            mapTranslators.put("unitCost", "com.belvenix.tools.DataImport.ParseFloat");
            mapTranslators.put("nextShipment", "com.belvenix.tools.DataImport.ParseDate");
            
            // We kickoff the importing process
            list = dataImport.importToRows(in, (Map)null, mapTranslators);
        
            String error = null;
            if (list.size() != 2) {
                error = "Records are not two as expected";
            }
            
            if (error != null) {
                dsResponse.setStatus(-1);
                dsResponse.setData(error);
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.getMessage());
            dsResponse.setStatus(-1);
            dsResponse.setData(e.getMessage());
        }
        
        return dsResponse;
    }
    
    public DSResponse checkSQLImportImportDataFromXMLData() throws Exception {
        DSResponse dsResponse = new DSResponse();

        DataSource ds = null;
        try {
            // Failing to get the DataSource is rethrown rather than reported in the response, so
            // the caller sees an exception instead of status -1.
            ds = DataSourceManager.getDataSource("tasks2", null);
        } catch (Exception e) {
            throw new Exception("Problem instantiating datasource tasks\n" + e.toString());
        }

        try {
            String error = null;
            // A false result and an exception both count as failure, reported as status -1.
            boolean resp = SQLImport.importData(ds);
            if(! resp){
                error = "Test data were not imported successfully!";
            }
            if (error != null) {
                dsResponse.setStatus(-1);
                dsResponse.setData(error);
            }            
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.getMessage());
            dsResponse.setStatus(-1);
            dsResponse.setData(e.getMessage());
        } 
        return dsResponse;
    }  
    
    
    public DSResponse importToRowsCSVWithQuotedDelimiter() throws Exception {
        DSResponse dsResponse = new DSResponse();
        
        List list = null;
        try {
            String path = Config.getGlobal().getPath("webRoot") + "/isomorphic/QA/DataImport/";
            FileReader in = new FileReader(path + "dataImportTest2.csv");
            
            // First we create the DataImport object which is the central class
            DataImport dataImport = new DataImport();
            
            // We kickoff the importing process
            list = dataImport.importToRows(in, (Map)null, (Map)null);
        
            String error = null;

            // If there were more records, something is terribly wrong
            if (list.size() == 2) {
                Map rec = (Map)list.get(0);
                // The quoted "," inside the field must stay as text and not split the field; the
                // quote characters themselves are expected to appear in the value.
                Object expected = "ListGrid,\",\" field autoSize";
                Object actual = rec.get("name");
                if (!expected.equals(actual)) {
                    error = "Delimiter inside quoted string seem to be broken";
                    log.error("importToRowsCSVWithQuotedDelimiter test failed. Expected value: [["+expected+"]], but got: [["+actual+"]]");
                }
            } else {
                error = "Records are not two as expected";
            }
            
            if (error != null) {
                dsResponse.setStatus(-1);
                dsResponse.setData(error);
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.getMessage());
            dsResponse.setStatus(-1);
            dsResponse.setData(e.getMessage());
        }
        
        return dsResponse;
    }
    
    public DSResponse importToRowsCSVWithMultilineValues() throws Exception {
        DSResponse dsResponse = new DSResponse();
        
        List list = null;
        try {
            String path = Config.getGlobal().getPath("webRoot") + "/isomorphic/QA/DataImport/";
            FileReader in = new FileReader(path + "dataImportTest3.csv");
            
            // First we create the DataImport object which is the central class
            DataImport dataImport = new DataImport();
            
            // We kickoff the importing process
            list = dataImport.importToRows(in, (Map)null, (Map)null);
        
            String error = null;

            // If there were more records, something is terribly wrong
            if (list.size() == 2) {
                Map rec = (Map)list.get(0);
                // The expected text uses the platform line separator, so the file's line endings
                // must match the OS running the test.
                String newLine = System.getProperty("line.separator");
                Object expected = "ListGrid " + newLine + "field " + newLine + "autoSize";
                Object actual = rec.get("name");
                if (!expected.equals(actual)) {
                    error = "Quoted multiline value seem to be broken";
                    log.error("importToRowsCSVWithMultilineValues test failed. Expected value: [["+expected+"]], but got: [["+actual+"]]");
                }
            } else {
                error = "Records are not two as expected";
            }
            
            if (error != null) {
                dsResponse.setStatus(-1);
                dsResponse.setData(error);
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.getMessage());
            dsResponse.setStatus(-1);
            dsResponse.setData(e.getMessage());
        }
        
        return dsResponse;
    }
    
  
}
