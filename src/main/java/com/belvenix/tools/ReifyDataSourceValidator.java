package com.belvenix.tools;

import com.belvenix.base.Config;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DataSource;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.util.ErrorMessage;
import com.belvenix.util.ErrorReport;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

/**
 * The ReifyDataSourceValidator utility examines both your mocked or "reified" data sources and your production data
 * sources and identifies misalignments between their field lists.  Specifically, notifies the user when fields are
 * removed or their order changes between the live and mock DataSources.  Also ensures that the mock DataSources
 * contain <code>declarativeSecurity</code> attributes for those fields that have them in the deployed DataSource.
 */
public class ReifyDataSourceValidator {

	/**
	 * It is sometimes necessary to ignore errors on a particular field.  Populate a 
	 * set of ignored fields with this member.
	 */
	private Set<String> whitelisted = new LinkedHashSet<String>();

	private static final Logger LOGGER = new Logger(ReifyDataSourceValidator.class);

	public ReifyDataSourceValidator(String smartclientRuntimeBasePath, String workingDataSourcesBasePath) {
		this.setSmartclientRuntimeBasePath(smartclientRuntimeBasePath);
		this.setWorkingDataSourcesBasePath(workingDataSourcesBasePath);
		// The mock path defaults to a subdirectory of the working path; main replaces it when -m
		// is given.
		this.setMockDataSourcesBasePath(this.getWorkingDataSourcesBasePath() + "/mock");
		//by default, ignore internalIds
		this.ignoreField("internalId");
	}

	/**
	 * Verifies that the working DataSources adhere to some invariants, specifically checks
	 * that the field lists of both the mock DataSource and the deployed DataSource are consistent.  That the deployed
	 * DataSource has all of the same fields, in the same order, as the mock defines.
	 * @return A list of {@link ErrorReport}s containing the differences between fields, field types and declarative security between mocked and live DataSources.
	 * @throws Exception 
	 */
	public List<ErrorReport> verify() throws Exception {
		List<ErrorReport> result = new ArrayList<ErrorReport>();
		File runtimeBaseDirectory = new File(this.getSmartclientRuntimeBasePath());
		File workDatasourcesBaseDirectory = new File(this.getWorkingDataSourcesBasePath());
		File mockDatasourcesBaseDirectory = new File(this.getMockDataSourcesBasePath());

		//establish and populate the server context so that not only is the DataSource object model 
		//available, but also any DataSource related logic too.
		if(Config.getGlobal(false) == null) {
			Config.getGlobal().setProperty("webRoot", runtimeBaseDirectory.getParent());
			Config.getGlobal().setProperty("isomorphicPathRootRelative", runtimeBaseDirectory.getName());
			// Both directories are listed so DataSources in either location can be resolved.
			Config.getGlobal().setProperty("project.datasources", 
					workDatasourcesBaseDirectory.getCanonicalPath() + "," 
							+ mockDatasourcesBaseDirectory.getCanonicalPath());
		}

		IOFileFilter dsFilter = new IOFileFilter() {
			public boolean accept(File dir, String name) {
				return this.isDataSource(name);
			}

			public boolean accept(File file) {
				return this.isDataSource(file.getName());
			}

			private boolean isDataSource(String name) {
				return name.endsWith(".ds.xml");
			}
		};
		// Files are matched by name only: a mock found in a subdirectory is read where it was
		// found and compared with the live file of the same name at the top of
		// the working directory.
		List<File> mockDataSources = (List<File>) FileUtils.listFiles(mockDatasourcesBaseDirectory, dsFilter, TrueFileFilter.INSTANCE);
		for(File ds : mockDataSources) {
			File mockFile = ds;
			File liveFile = new File(workDatasourcesBaseDirectory, ds.getName());
			// The mock is parsed before the live file is checked, so an unreadable mock fails the
			// whole run even when it has no live counterpart.
			DataSource mock = DataSource.fromXML(FileUtils.readFileToString(mockFile), null);
			// A mock with no live counterpart yields an INFO report and is never compared.
			if(!liveFile.exists()) {
				ErrorReport skip = new ErrorReport(mock.getID());
				ErrorMessage em = new ErrorMessage(ErrorMessage.Severity.INFO,
						String.format("There is no equivalent of the '%s' mock DataSource at '%s'.  Skipping validation.'", mock.getID(), liveFile.getCanonicalPath())
						);
				skip.addError(em);
				result.add(skip);
				continue;
			}
			DataSource live = DataSource.fromXML(FileUtils.readFileToString(liveFile), null);

			ErrorReport report = this.verifyDataSourcePair(live, mock);
			if (!report.isEmpty()) {
				result.add(report);
			}
		}

		return result;
	}

	/**
	 * Compares two data sources for fields that appear in one and not the other.
	 * @param live The deployed (or "live") version of the data source, presumably from your working data sources directory
	 * @param mock The mocked version of the data source.
	 * @return Returns an ErrorReport containing any detected inconsistencies between the DataSources in the form of a Map with keys being the invalid field, and values being a List of <code>String</code> instances indicating the nature of the problem.
	 * @throws Exception
	 */
	public ErrorReport verifyDataSourcePair(DataSource live, DataSource mock) throws Exception {
		LOGGER.debug(String.format("Comparing mock ds '%s' to live ds '%s'", mock.getID(), live.getID()));  
		ErrorReport result = new ErrorReport(mock.getID());

		List<DSField> mockFields = mock.getFields();
		List<DSField> liveFields = live.getFields();
		
		List<Map> mockOperations = mock.getOperationBindings();
		List<Map> liveOperations = live.getOperationBindings();
		// If either side has no operation bindings, the binding checks are skipped entirely.
		if(mockOperations == null || liveOperations == null) {
			//nop
		} else {
			//verify mock operation bindings have security attributes like live if they are present
			for(Map<String, Object> mo : mockOperations) {
				String id = (String)mo.get("operationId");
				// Only the first live binding with the same operationId is compared; other
				// duplicates are ignored.
				List<Map<String, Object>> operationsById = DataTools.findAll(liveOperations, "operationId", id);
				if(operationsById.isEmpty()) {
					//specified in mock, but not in live
				} else {
					Map<String, Object> lo = operationsById.get(0);
					List<String> security = this.getOperationBindingSecurityAttributes();
					for(String key : security) {
						Object val = mo.get(key);
						// Only settings present on the mock side are compared; a value the live
						// side has and the mock lacks is handled by the live-to-mock pass below.
						if(val == null) continue;
						if(!val.equals(lo.get(key))) {
							String txt = String.format("OperationBinding '%s' in mock has '%s' declarative security setting value ('%s') that live ('%s') lacks.", id, key, val, lo.get(key));
							ErrorMessage msg = new ErrorMessage(ErrorMessage.Severity.WARN, txt);
							result.addError(msg);
						}
					}
				}	
			}
		}

		//for-all member: verify field in mock is declared in live, if not then that
		//is reported
		List<String> notPresentInLive = new ArrayList<String>();
		for (DSField mf : mockFields) {
			String name = mf.getName();
			DSField lf = live.getField(name);

			// Whitelisted fields get no checks, neither presence, type, security nor order.
			if (this.whitelisted.contains(name)) {
				LOGGER.info(String.format("Field '%s' is whitelisted, skipping all verification.", name));
				continue;
			}

			//field was not declared in live, report that error
			if (DataTools.findAll(liveFields, "name", name).isEmpty()) {
				ErrorMessage msg = new ErrorMessage(ErrorMessage.Severity.WARN, "Field is present in mock but not live.");
				result.addError(name, msg);
				notPresentInLive.add(name);
				continue;
			}

			//different data type is also a negative unless it's a subtype
			boolean typesEqual = lf.getType().equals(mf.getType()); 
			// A live type that inherits from the mock type counts as consistent, so only unrelated
			// types warn.
			boolean typeInherited = mock.simpleTypeInheritsFrom(lf.getType(), mf.getType());
			if (!typesEqual && !typeInherited) {
				String txt = String.format("Field in mock has different type in live, and live type '%s' is a not a sub-type of mock type '%s'.", lf.getType(), mf.getType());
				ErrorMessage msg = new ErrorMessage(ErrorMessage.Severity.WARN, txt);
				result.addError(name, msg);
			}

			//every security setting of the mock field must have the same value in the live field
			List<String> security = this.getFieldSecurityAttributes();
			for(String key : security) {
				Object val = mf.get(key);
				// Values are compared with equals, so a live value of a different type or form
				// warns even if it means the same.
				if(val == null) continue;
				if(!val.equals(lf.get(key))) {
					String txt = String.format("Field in mock has '%s' declarative security setting value ('%s') that live ('%s') lacks.", key, val, lf.get(key));
					ErrorMessage msg = new ErrorMessage(ErrorMessage.Severity.WARN, txt);
					result.addError(name, msg);
				}
			}
		}

		//VERIFY that each op binding in live has a security-related sub-set in mock type
		if(liveOperations == null || mockOperations == null) {
			//no op 
		} else {
			// Live-to-mock pass: live binding settings that differ in the mock are reported at
			// INFO under the operationId, not as a warning.
			for(Map<String, Object> lo: liveOperations) {
				String id = (String) lo.get("operationId");
				List<Map<String, Object>> operationsById = DataTools.findAll(mockOperations, "operationId", id);
				if(operationsById.isEmpty()) {
					continue;
				}
				Map<String, Object> mo = operationsById.get(0);
				List<String> security = this.getOperationBindingSecurityAttributes();
				for(String key : security) {
					Object val = lo.get(key);
					if(val == null) continue;
					if(!val.equals(mo.get(key))) {
						String txt = String.format("OperationBinding in live has '%s' declarative security setting value ('%s') that mock ('%s') lacks.", key, val, mo.get(key));
						ErrorMessage msg = new ErrorMessage(ErrorMessage.Severity.INFO, txt);
						result.addError(id, msg);
					}
				}
			}
		}

		//remove mock fields missing from live so they are not considered when
		//comparing field order below
		mockFields.removeIf(new Predicate<DSField>() {
			public boolean test(DSField dsField) {
				return notPresentInLive.contains(dsField.getName());
			}
		});

		int distance = 0;
		int blockIndex = 0;
		//for-all member: assert that any live field in the mock is in the right place according
		//to an index that is also the difference between that index and the offset in the live array
		for(int idx = 0; idx < liveFields.size(); idx++) {
			DSField lf = liveFields.get(idx);
			String name = lf.getName();
			DSField mf = mock.getField(name);

			if (this.whitelisted.contains(name)) {
				LOGGER.info(String.format("Field '%s' is whitelisted, skipping all verification.", name));
				continue;
			}

			//field was declared in live, but not mock (add field to mock)
			if (DataTools.findAll(mockFields, "name", name).isEmpty()) {
				ErrorMessage msg = new ErrorMessage(ErrorMessage.Severity.INFO, "Field in live is not present in mock.");
				result.addError(name, msg);
				continue;
			}

			//scan for security-related settings in live field and check mock equiv for same setting
			List<String> security = this.getFieldSecurityAttributes();
			for(String key : security) {
				Object val = lf.get(key);
				if(val == null) continue;
				// Only presence is tested here; a differing value was already reported by the
				// mock-to-live pass.
				if(mf.get(key) == null) {
					String txt = String.format("Field in live has '%s' declarative security setting ('%s') not present in mock.", key, val);
					ErrorMessage msg = new ErrorMessage(ErrorMessage.Severity.WARN, txt);
					result.addError(name, msg);
				}
			}

			//titles are only compared when the live field has no title key
			if(lf.getTitleKey() == null) {
				String title = lf.getTitle();
				if(title != null && !title.equals(mf.getTitle())) {
					String txt = String.format("Field in live has different title ('%s') than mock ('%s').", title, mf.getTitle());
					ErrorMessage msg = new ErrorMessage(ErrorMessage.Severity.WARN, txt);
					result.addError(name, msg);
				}
			}

			//a field is in order if it matches the live index, directly follows the
			//current block, or is shifted by the last detected distance
			int mi = mock.getFieldNames().indexOf(name);
			// A mock index counts as in order if it equals the live index, extends the current
			// in-order run by one, or is offset by the last mismatch distance in either direction.
			// Example: live a,b,c and mock b,c,a gives a at mi 2, idx 0, so distance becomes 2; b
			// at mi 0 and c at mi 1 then match idx - distance and pass, so only a is reported.
			if(mi == idx || mi == blockIndex + 1 || mi == idx + distance || mi == idx - distance) {
				if(mi == blockIndex + 1) {
					blockIndex = mi;
				}
			} else {
				// The distance of the latest misplaced field is kept, so later fields shifted by
				// the same amount are not reported again.
				distance = Math.abs(idx - mi);
				String txt = String.format("Field in mock has different order (%s) than live (%s).", mi, idx);
				ErrorMessage msg = new ErrorMessage(ErrorMessage.Severity.WARN, txt);
				result.addError(name, msg);
			}

		}

		return result;
	}

	public void ignoreField(String name) {
		this.whitelisted.add(name);
	}

	public String getSmartclientRuntimeBasePath() {
		return smartclientRuntimeBasePath;
	}

	public void setSmartclientRuntimeBasePath(String smartClientRuntimeBasePath) {
		this.smartclientRuntimeBasePath = smartClientRuntimeBasePath;
	}

	public String getWorkingDataSourcesBasePath() {
		return workingDataSourcesBasePath;
	}

	public void setWorkingDataSourcesBasePath(String projectDataSourcesBasePath) {
		this.workingDataSourcesBasePath = projectDataSourcesBasePath;
	}


	public String getMockDataSourcesBasePath() {
		return mockDataSourcesBasePath;
	}

	public void setMockDataSourcesBasePath(String mockDataSourcesBasePath) {
		this.mockDataSourcesBasePath = mockDataSourcesBasePath;
	}

	private List<String> getFieldSecurityAttributes() {
		return DataTools.buildList(new String[]{"viewRequiresAuthentication", "editRequiresAuthentication", "initRequiresAuthentication", "updateRequiresAuthentication", "viewRequiresRole", "editRequiresRole", "initRequiresRole", "updateRequiresRole", "viewRequires", "editRequires", "initRequires", "updateRequires", "creatorOverrides"});
	}

	private List<String> getOperationBindingSecurityAttributes() {
		return DataTools.buildList(new String[]{"requiresAuthentication", "requiresRole", "requires", "creatorOverrides"});
	}

	private List<String> getDataSourceSecurityAttributes() {
		return DataTools.buildList(new String[]{"requiresAuthentication", "requiresRole", "requires", "creatorOverrides"});
	}
	
    public static void main(String[] args) throws IOException, Exception {
        Option h = Option.builder("h").longOpt("help").desc("Prints this help/usage documentation").build();
        Option r = Option.builder("r").longOpt("runtime").required(true).hasArg(true).desc("The absolute path to the directory containing the Isomorphic runtime.  Required.  Example: c:/dev/myproj/war/isomorphic.").build();
        Option d = Option.builder("d").longOpt("datasources").required(true).hasArg(true).desc("The absolute path to the directory containing your working datasources.  Required.  Example: c:/dev/myproj/war/shared/ds.").build();
        Option m = Option.builder("m").longOpt("mock-datasources").required(false).hasArg(true).desc("The absolute path to the directory containing your mock datasources.  Optional, default value ${datasources}/'mock'.  Example: c:/dev/myproj/war/shared/ds/mock.").build();
        
        Options helpOptions = new Options();
        helpOptions.addOption(h);
        
        Options pathOptions = new Options();
        pathOptions.addOption(r);
        pathOptions.addOption(d);
        pathOptions.addOption(m);
        
        CommandLineParser parser = new DefaultParser();
        // The help pass stops at the first unknown option, so required path options do not fail
        // it.
        CommandLine line = parser.parse(helpOptions, args, true);
        if(line.hasOption("h")) {
            displayHelp(pathOptions);
        }
        
        try {
            // A missing required option prints usage and exits; other parse errors propagate to
            // the caller.
            line = parser.parse(pathOptions, args);
        } catch(MissingOptionException e) {
            displayHelp(pathOptions);
        }
        
        ReifyDataSourceValidator validator = new ReifyDataSourceValidator(line.getOptionValue("r"), line.getOptionValue("d"));
        if(line.hasOption("m")) {
            validator.setMockDataSourcesBasePath(line.getOptionValue("m"));
        }
        
        List<ErrorReport> result = validator.verify();
        if(!result.isEmpty()) {
        	for (ErrorReport report : result) {
        		for (String key: report.keySet()) {
					List<ErrorMessage> errors = report.getErrors(key);
					for(ErrorMessage msg : errors) {
						String output = null;
						// Messages filed under the DataSource ID itself print without a field
						// name; field and operation messages print as id.key.
						if(key.equals(report.getDataSourceId())) {
							output = String.format("%s: %s", report.getDataSourceId(), msg.getErrorString());		
						} else {
							output = String.format("%s.%s: %s", report.getDataSourceId(), key, msg.getErrorString());		
						}

						ErrorMessage.Severity severity = msg.getSeverity();
						if (severity == ErrorMessage.Severity.INFO) {
							LOGGER.info(output);
						}
						if(msg.getSeverity() == ErrorMessage.Severity.WARN) {
							LOGGER.warn(output);
						}
						if(msg.getSeverity() == ErrorMessage.Severity.ERROR) {
							LOGGER.error(output);
						}
					}
				}
			}
        } else {
            LOGGER.info("No validation errors were found.");
        }
    }
    
    /**
     * Always ends the JVM with status 0, even when it follows a missing-option error.
     */
    private static void displayHelp(Options opts) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("java com.belvenix.tools.ReifyDataSourceValidator", opts);
        System.exit(0);
    }

	/**
	 * Location of the local installation of the SmartClient runtime.
	 */
	private String smartclientRuntimeBasePath;
	/**
	 * Location of the working data sources directory.
	 */
	private String workingDataSourcesBasePath;

	/**
	 * Location of the mock data sources directory.
	 */
	private String mockDataSourcesBasePath;

}
