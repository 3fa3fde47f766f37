package com.beardedhen.formhatcher.definitions;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.beardedhen.common.device.DeviceInfo;
import com.beardedhen.common.util.ActivityHelper;
import com.beardedhen.common.util.FileUtils;
import com.beardedhen.common.remote.RemoteRequestFailureParams;
import com.beardedhen.common.remote.RemoteRequestHandler;
import com.beardedhen.common.remote.RemoteResponseListener;
import com.beardedhen.common.remote.serialiser.JSONSerialiser;
import com.beardedhen.common.remote.serialiser.XMLSerialiser;
import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.db.FormField;
import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.db.FormInstanceDao;
import com.beardedhen.formhatcher.db.FormListInstance;
import com.beardedhen.formhatcher.db.OptionList;
import com.beardedhen.formhatcher.db.OptionListDao;
import com.beardedhen.formhatcher.db.OptionListItem;
import com.beardedhen.formhatcher.diagnostics.FlurryReporter;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.diagnostics.TimingLog;
import com.beardedhen.formhatcher.file.FileDirectories;
import com.beardedhen.formhatcher.form.AppFormDefinition;
import com.beardedhen.formhatcher.form.CustomerDefinition;
import com.beardedhen.formhatcher.form.FormDefinition;
import com.beardedhen.formhatcher.form.FormManager;
import com.beardedhen.formhatcher.form.FormSummaryDefinition;
import com.beardedhen.formhatcher.form.PdfFormDefinition;
import com.beardedhen.formhatcher.form.component.FormComponent;
import com.beardedhen.formhatcher.idtoken.AppSettings;
import com.beardedhen.formhatcher.intent.IntentKeys;
import com.beardedhen.formhatcher.server.requests.definition.FormDefinitionsListItem;
import com.beardedhen.formhatcher.server.requests.definition.FormDefinitionsRequest;
import com.beardedhen.formhatcher.server.requests.definition.FormDefinitionsResponse;
import com.beardedhen.formhatcher.server.service.definition.download.DownloadFormDefinitionService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormDefinitionManager {

    /**
     * Unscaled files are read from defs, and scaled ones from defs/<size>.
     */
    private static String DEFINITIONS_ASSET_DIR = "defs";

    // these asset subdirectories will be used to select the definitions for a particular device
    private static String XLARGE_DIR = "xlarge";
    private static String LARGE_DIR = "large";
    private static String NORMAL_DIR = "normal";

	
	public static final String XML_EXTENSION = ".xml";
	
	public static final String DEPRECATED_EXTENSION = ".xml.deprecated";
	
	/**
	 * The file name for the Customer Definition file
	 * (which may be empty)
	 */
	public static final String CUSTOMER_DEFINITION_FILE = "customer_definition.xml";

    /**
     * Label for the customer definition file, as used in the definitions
     * API.  This represents it to the server, e.g. for finding the relevant
     * version code
     */
	public static final String CUSTOMER_DEFINITION_LABEL = "customer_definition";
	
	// The stored option list items
	private Map<String, HashMap<String, OptionList>> optionListCache = new HashMap<String, HashMap<String, OptionList>>();
	
	/**
	 * A map of form summary definitions, where the
	 * first key is the form label
	 */
	private Map<String, FormSummaryDefinition> formSummaries = new HashMap<String, FormSummaryDefinition>();

    /**
     * Map of app components for forms that have been loaded
     */
    private Map<String, AppFormDefinition> appDefinitions = new HashMap<String, AppFormDefinition>();

    /**
     * Map of pdf components for forms that have been loaded
     */
    private Map<String, PdfFormDefinition> pdfDefinitions = new HashMap<String, PdfFormDefinition>();

    /** The (possibly empty) customer definition */
    private CustomerDefinition customerDefinition = null;
	
	/**
	 * A map containing some predefined option lists
	 * which may be used in forms
	 */
	private static Map<String, Integer> OPTION_LIST_RESOURCES = null;
	
	static {
		// initialise stored options
		OPTION_LIST_RESOURCES = new HashMap<String, Integer>();
		
		// These names are the last fallback in getOptionList. They are used only when the summary,
		// database and customer definition have no list of that name.
		OPTION_LIST_RESOURCES.put("fomGenderOptions", R.array.options_gender);
		OPTION_LIST_RESOURCES.put("fomGenderShortOptions", R.array.options_gender_short);
		
		OPTION_LIST_RESOURCES.put("fomYesNoOptions", R.array.options_yes_no);
		OPTION_LIST_RESOURCES.put("fomYesNoNaOptions", R.array.options_yes_no_na);
		OPTION_LIST_RESOURCES.put("fomYesNoShortOptions", R.array.options_yes_no_short);
		
		OPTION_LIST_RESOURCES.put("fomCountryOptions", R.array.options_countries);
		
		OPTION_LIST_RESOURCES.put("fomTitlesOptions", R.array.options_titles_short);
		OPTION_LIST_RESOURCES.put("fomTitlesLongOptions", R.array.options_titles_long);
		OPTION_LIST_RESOURCES.put("fomUKSurnamesOptions", R.array.options_uk_surnames);
	}
	
	private Context context;
	
	public FormDefinitionManager(Context context) {
		this.context = context;
	}

    /**
     * Install initial definitions from assets
     */
    public void installDefinitions() throws IOException {

        // Definitions are copied when the app version code differs from the stored one, when
        // templates were never initialised, or on every call for a test app. If the version lookup
        // fails, the code stays -1 and the stored version is not updated.
        int appVersionCode = -1;
        boolean updateStoredServerVersionCode = false;

        try {
            appVersionCode = DeviceInfo.getVersionCode(context);
            int storedServerVersionCode = AppSettings.getAppVersionCode(context);
            if (appVersionCode != storedServerVersionCode) {
                updateStoredServerVersionCode = true;
            }
        }
        catch (PackageManager.NameNotFoundException nameNotFoundException) {
            Log.e(LogTags.logTag, "Error getting version code", nameNotFoundException);
        }

        if (updateStoredServerVersionCode || !AppSettings.isTemplatesInitialised(context) || AppSettings.isTestApp(context)) {

            // install unscaled assets into external location
            copyAssetDefinitions(null);

            // now copy appropriate scaled assets, if present.  If the scaled folder is
            // missing, the unscaled definition will remain

            ActivityHelper.ScreenSize screenSize = ActivityHelper.getScreenSize(context);
            // Unscaled files are copied first, so the scaled copy for this screen size overwrites
            // any files of the same name.
            String scaledAssetPrefix = null;

            switch (screenSize) {
                case XLARGE:
                    scaledAssetPrefix = XLARGE_DIR;
                    break;
                case LARGE:
                    scaledAssetPrefix = LARGE_DIR;
                    break;
                case NORMAL:
                    scaledAssetPrefix = NORMAL_DIR;
                    break;
                case SMALL:
                    Log.e(LogTags.logTag, "This device's screen size (small) is not supported");
                    // Unscaled files have already been copied at this point. Templates stay
                    // uninitialised, so the copy repeats on every call.
                    return;
                default:
                    // The prefix stays null, so the copy below repeats the unscaled copy.
                    break;
            }

            copyAssetDefinitions(scaledAssetPrefix);

            // Set only after both copies succeed. An IOException from either leaves it unset, so
            // the copy is retried next time.
            AppSettings.setTemplatesInitialised(context, true);

            if (updateStoredServerVersionCode) {
                AppSettings.setAppVersionCode(context, appVersionCode);
            }


        }


    }

    /**
     * Copies definitions from the named asset dir into the external definitions location for
     * later reading
     * @param scaledAssetSubdir optional subdir from which the scaled assets should be found
     */
    private void copyAssetDefinitions(String scaledAssetSubdir) throws IOException {

        String assetPath = DEFINITIONS_ASSET_DIR;

        if (!TextUtils.isEmpty(scaledAssetSubdir)) {
            assetPath += File.separatorChar + scaledAssetSubdir;
        }

        String[] fileNames = context.getResources().getAssets().list(assetPath);

        if (fileNames != null) {
            File targetDirectory = FileDirectories.getDirectory(context, FileDirectories.DirectoryType.EXTERNAL_FORM_DEFINITIONS, null);

            for (String fileName : fileNames) {
                // AssetManager.list returns subdirectory names too. Entries without a dot, such as
                // the size folders, are skipped so only files are copied.
                if (fileName.contains(".")) {

                    File externalFile = new File(targetDirectory, fileName);

                    FileUtils.copyAsset(context, assetPath + File.separatorChar + fileName, externalFile);
                }

            }
        }

    }

	
	/**
	 * Loads an AppFormDefinition from its definition file, based on the form label
	 * @param formLabel the form label for the definition to be read
	 * @return the initialised AppFormDefinition
	 * @throws FileNotFoundException
	 */
    public AppFormDefinition loadAppFormDefinition(String formLabel) throws FileNotFoundException, DefinitionException {

        // Results are cached by form label. The summary must already be in formSummaries (from
        // listFormSummaries or cacheDefinitions), otherwise this fails. Any failure, including a
        // missing file, is reported and rethrown as DefinitionException. Nothing is cached on
        // failure, so the next call tries again.
        AppFormDefinition formDefinition = null;

        if (appDefinitions.containsKey(formLabel)) {
            formDefinition = appDefinitions.get(formLabel);
        }
        else {
            try {

                TimingLog.log("Reading Form Def: " + formLabel);

                FormSummaryDefinition formSummaryDef = formSummaries.get(formLabel);
                if (formSummaryDef != null) {

                    XMLSerialiser xmlSerialiser = new XMLSerialiser(new DefinitionStrategy());

                    try (InputStream inputStream = new FileInputStream(formSummaryDef.getDefinitionFilePath())) {
                        formDefinition = xmlSerialiser.read(inputStream, AppFormDefinition.class);
                    }

                    TimingLog.log("Read Form Def: " + formLabel);

                    if (formDefinition != null) {
                        formDefinition.initialise(context, formSummaryDef);
                        formDefinition.buildFieldComponentMaps();
                        appDefinitions.put(formLabel, formDefinition);
                    }
                    else {
                        throw new RuntimeException("Failed to read form definition");
                    }
                }
                else {
                    throw new RuntimeException("Failed to get form summary definition for form label: " + formLabel);
                }

            } catch (Exception ex) {
                FlurryReporter.reportError(context, FlurryReporter.ErrorEvent.FORM_DEFINITION_READ_FAILURE, "Failed to parse form definition for formLabel " + formLabel, ex);
                throw new DefinitionException("Failed to parse form definition for formLabel " + formLabel, ex);
            }
        }

        return formDefinition;

    }

    /**
     * Loads a PdfFormDefinition from its definition file, based on the form label
     * @param formLabel the form label for the definition to be read
     * @return the initialised PdfFormDefinition
     * @throws FileNotFoundException
     */
    public PdfFormDefinition loadPdfFormDefinition(String formLabel) throws FileNotFoundException, DefinitionException {

        // Same rules as the app definition, with results cached in pdfDefinitions.
        PdfFormDefinition formDefinition = null;

        if (pdfDefinitions.containsKey(formLabel)) {
            formDefinition = pdfDefinitions.get(formLabel);
        }
        else {
            try {

                TimingLog.log("Reading PDF Form Def: " + formLabel);

                FormSummaryDefinition formSummaryDef = formSummaries.get(formLabel);
                if (formSummaryDef != null) {

                    XMLSerialiser xmlSerialiser = new XMLSerialiser(new DefinitionStrategy());

                    InputStream inputStream = new FileInputStream(formSummaryDef.getDefinitionFilePath());

                    formDefinition = xmlSerialiser.read(inputStream, PdfFormDefinition.class);

                    TimingLog.log("Read PDF Form Def: " + formLabel);

                    if (formDefinition != null) {
                        formDefinition.initialise(context, formSummaryDef);
                        formDefinition.buildFieldComponentMaps();
                        pdfDefinitions.put(formLabel, formDefinition);
                    }
                    else {
                        throw new RuntimeException("Failed to read pdf form definition");
                    }
                }
                else {
                    throw new RuntimeException("Failed to get form summary definition for form label: " + formLabel);
                }

            } catch (Exception ex) {
                FlurryReporter.reportError(context, FlurryReporter.ErrorEvent.FORM_DEFINITION_READ_FAILURE, "Failed to parse PDF form definition for formLabel " + formLabel, ex);
                throw new DefinitionException("Failed to parse PDF form definition for formLabel " + formLabel, ex);
            }
        }

        return formDefinition;

    }

	/**
	 * Replacing the map drops every form's lists, including items added by addOptionListItem.
	 */
	public void clearOptionListCache() {
		optionListCache = new HashMap<String, HashMap<String, OptionList>>();
	}
	
	/**
	 * Resolves a named option list for a form by searching, in order, the form summary's lists,
	 * the database, the customer definition and then the built-in resource arrays. Results are
	 * cached per form label. Null is returned when nothing matches, and it is not cached, so later
	 * calls search again. Null arguments also return null.
	 */
	public OptionList getOptionList(Context context, String formLabel, String optionListName) {
	
		OptionList option = null;
		
		if (formLabel != null && optionListName != null) {
			
			HashMap<String, OptionList> optionsMap = null;
			
			// fetch and initialise on first use;
			if (optionListCache.containsKey(formLabel)) {
			
				// already cached
				optionsMap = optionListCache.get(formLabel);
				
				if (optionsMap.containsKey(optionListName)) {

					return optionsMap.get(optionListName);
				}
			}
			else {
				// The empty per-form map is stored at once, so a form whose lookup finds nothing
				// still gets an entry here.
				optionsMap = new HashMap<String, OptionList>(1);
				optionListCache.put(formLabel, optionsMap);
			}

            // check for lists in the form summary definition
			FormSummaryDefinition definition = getFormSummary(formLabel);
			if (definition != null) {
				List<OptionList> optLists = definition.getOptionLists();
				if (optLists != null) {
					for (OptionList optList : optLists) {
						
						if (optList.getName().equals(optionListName)) {
							optList.getOptions();
                            optionsMap.put(optionListName, optList);  //update cache
                            option = optList;
                            break;
						}
						
					}
				}
			}
			
			OptionListDao dao = new OptionListDao(context);
			
			try {
				
				// fetch options from db
				OptionList optListDbItems = dao.get(optionListName);
				
				// Database items only count when the list is non-empty. An empty or missing
				// database list falls through to the later sources.
				if ((optListDbItems != null) && (optListDbItems.getOptions() != null) && optListDbItems.getOptions().size() > 0) {
					Log.e(LogTags.logTag, "Read " + formLabel + " - " + optionListName + " Size: " + optListDbItems.getOptions().size());
					// When both sources match, database items are added to the list from the
					// summary definition, and that combined list is cached.
					if (option == null) {
						option = optListDbItems;
					}
					else {
						// amalgamate db items with definition items
						option.addOptions(optListDbItems.getOptions());
					}

					optionsMap.put(optionListName, option); //update cache
                    return option;
				}
			}
			catch (SQLException ex) {
				Log.e(LogTags.logTag, "Unable to ready option list: " + optionListName, ex);
			}
			
			// try the customer definition
			if (option == null && customerDefinition != null) {
				List<OptionList> optLists = customerDefinition.getOptionLists();
				if (optLists != null) {
					for (OptionList optList : optLists) {
						
						if (optList.getName().equals(optionListName)) {
							optList.getOptions();
                            optionsMap.put(optionListName, optList);  //update cache
                            return  optList;
						}						
					}
				}				
			}
			
			// if all else fails, try standard resource
			if (option == null) {
				if (OPTION_LIST_RESOURCES.containsKey(optionListName)) {
					Integer resId = OPTION_LIST_RESOURCES.get(optionListName);
					
					String[] options = context.getResources().getStringArray(resId);
					
					if (options != null && options.length > 0) {
                        List<OptionListItem> optionListItems = new ArrayList<OptionListItem>(options.length);
						for (String item : options) {
                            optionListItems.add(new OptionListItem(null, item, item));
						}
						option = new OptionList(optionListName, optionListItems);
                        optionsMap.put(optionListName, option);  //update cache
                        return option;
					}
				}
			}
		}
		else {
			Log.d(LogTags.logTag, "getOptionsList() called with no formLabel or optionListName");
		}

        return option;
		
	}
	
	/**
	 * Creates a list of form summary definitions for the available forms
	 * @param refresh
	 *   If true, any cached definitions are cleared and the summaries are re-read, otherwise cached summaries are used
	 * @return the list of form summaries
	 */
	public List<FormSummaryDefinition> listFormSummaries(boolean refresh) {
		
		// A refresh clears summaries and app definitions but leaves PDF definitions and option
		// lists cached. Deprecated summaries stay in formSummaries so they can still be looked up
		// by label, but they are left out of the returned list. Returns null if the directory
		// cannot be listed, otherwise a sorted list.
		List<FormSummaryDefinition> summaries = null;
		
		if (refresh) {
			formSummaries.clear();
            appDefinitions.clear();
        }
		
		if (formSummaries.isEmpty()) {
			
			File formDefinitionsDir = FileDirectories.getDirectory(context, FileDirectories.DirectoryType.EXTERNAL_FORM_DEFINITIONS, null);
	
			File[] formDefinitionFiles = formDefinitionsDir.listFiles(new FilenameFilter() {
			    @Override
			    public boolean accept(File dir, String name) {
			        // Matching is case-insensitive. The customer definition file shares the .xml
			        // extension, so it is excluded by name.
			        String lowercaseName = name.toLowerCase();
			        
			        if(      (lowercaseName.endsWith(XML_EXTENSION) 
			              ||  lowercaseName.endsWith(DEPRECATED_EXTENSION))
                        && !lowercaseName.equals(CUSTOMER_DEFINITION_FILE)
                    ){
			            return true;
			        } else {
			            return false;
			        }
			    }
			});


			if (formDefinitionFiles == null) {
				Log.e(LogTags.logTag, "Unable to find any form definition files in " + formDefinitionsDir.getAbsolutePath());
			}
			else {
				
				// new list of the non-deprecated definitions
				summaries = new ArrayList<FormSummaryDefinition>(formDefinitionFiles.length);
				
				for (File formDefFile : formDefinitionFiles) {
					
					FormSummaryDefinition summary = readFormSummary(formDefFile);
					
					// Files that fail to read or parse give null and are skipped.
					if (summary != null) {
						formSummaries.put(summary.getFormLabel(), summary);
						
						if (!summary.isDeprecated()) {
							summaries.add(summary);
						}
					}
					
				}
			}
		}
		else {
			// return cached items
			summaries = new ArrayList<FormSummaryDefinition>(formSummaries.values().size());
			
			for (FormSummaryDefinition cachedItem : formSummaries.values()) {
				if (!cachedItem.isDeprecated()) {
					summaries.add(cachedItem);
				}
			}

		}
		
		if (summaries != null) {
			Collections.sort(summaries);
		}
		
		return summaries;
		
	}
	
	/**
	 * Reads a form summary
	 * @param srcFile
	 * @return the definition, or null if reading failed
	 */
	private FormSummaryDefinition readFormSummary(File srcFile) {

        // Null is returned on any read or parse failure. A null parse result also ends here,
        // because the setDefinitionFilePath call then throws and is caught.
        FormSummaryDefinition formSummaryDefinition = null;
		XMLSerialiser xmlSerialiser = new XMLSerialiser(new DefinitionStrategy());
		try (InputStream inputStream = new FileInputStream(srcFile)) {
			formSummaryDefinition = xmlSerialiser.read(inputStream, FormSummaryDefinition.class);
			TimingLog.log("Read Summary: " + srcFile.getName());
			formSummaryDefinition.setDefinitionFilePath(srcFile.getAbsolutePath());
		} catch (FileNotFoundException ex) {
			Log.e(LogTags.logTag, "Unable to read definition " + srcFile, ex);
		} catch (Exception ex) {
			// serialisation errors
			Log.e(LogTags.logTag, "Unable to parse definition " + srcFile, ex);
		}
		return formSummaryDefinition;
	}
	
	/**
	 * Gets a form summary definition for the definition labels supplied
	 * @param formLabel
	 * @return the definition, which may be null if the form label is unknown
	 */
	public FormSummaryDefinition getFormSummary(String formLabel) {
		if (formSummaries.containsKey(formLabel)) {
			return formSummaries.get(formLabel);
		}
		return null;
	}

	/**
	 * Loads the customer definitions from file
	 * @throws FormException
	 */
	public void loadCustomerDefinition() throws FileNotFoundException, FormException {
		// A missing file is not an error; customerDefinition simply stays null. On a parse failure
		// the event is reported and FormException is thrown, leaving any previously loaded
		// definition in place.
		File formDefinitionsDir = FileDirectories.getDirectory(
				context,
				FileDirectories.DirectoryType.EXTERNAL_FORM_DEFINITIONS, 
				null
        );
		
		File dstFile = new File(formDefinitionsDir, CUSTOMER_DEFINITION_FILE);
		if (dstFile != null && dstFile.exists()) {

			XMLSerialiser xmlSerialiser = new XMLSerialiser(new DefinitionStrategy());
			FileInputStream inputStream = new FileInputStream(dstFile);
			
			try {
				customerDefinition = xmlSerialiser.read(inputStream, CustomerDefinition.class);
			} catch (Exception ex) {
				
				String defText = new String();
				String stackTrace = Log.getStackTraceString(ex);
				
				try {
					// the parser has consumed the stream, so the report reads the file again
					byte[] defBytes = new byte[(int) dstFile.length()];
					FileInputStream defStream = new FileInputStream(dstFile);
					defStream.read(defBytes);
					defStream.close();
					defText = new String(defBytes);
				} catch (IOException ioE) {
					defText = "Unable to read customer def file: " + Log.getStackTraceString(ioE);
				}
				
				HashMap<String, String> eventParams = new HashMap<String, String>();
				
				eventParams.put(FlurryReporter.ErrorDetailKind.ID.toString(), CUSTOMER_DEFINITION_FILE);
				eventParams.put(FlurryReporter.ErrorDetailKind.CALL_TRACE.toString(), stackTrace);
				eventParams.put(FlurryReporter.ErrorDetailKind.DEFINITION.toString(), defText);
				
				FlurryReporter.dispatchEvent(context, FlurryReporter.ErrorEvent.CUSTOMER_DEFINITION_PARSE_FAILURE, eventParams);
				
				throw new FormException(ex);
			}
			
			// Each successful load overwrites these stored settings from the definition.
			AppSettings.setServerHostUrl(context, customerDefinition.getHostUrl());
			AppSettings.setFlurryKey(context, customerDefinition.getFlurryKey());
			AppSettings.setTestApp(context, customerDefinition.isTestApp());

			// Handle default / current access PIN values
			String defAccessPin = customerDefinition.getDefaultAccessPIN();
			// An empty default PIN clears the stored PIN. A non-empty default only seeds the PIN
			// when none is stored, so an existing PIN is kept.
			if (TextUtils.isEmpty(defAccessPin)) {
				AppSettings.setCurrentAccessPin(context, null);
			}
			else {
				String appAccessPin = AppSettings.getCurrentAccessPin(context);
				if (appAccessPin == null) {
					AppSettings.setCurrentAccessPin(context, defAccessPin);
				}
			}

		}
	}

	/**
	 * Parses the given XML as a Customer Definition
	 * @param definition the XML to parse containing a Customer Definition
	 * @return the definition, if parsing succeeded
	 * @throws DefinitionParseException if the definition could not be parsed
	 */
	public CustomerDefinition parseCustomerDefinition(String definition) throws DefinitionParseException {
		XMLSerialiser xmlSerialiser = new XMLSerialiser(new DefinitionStrategy());
		
		ByteArrayInputStream inputStream = new ByteArrayInputStream(definition.getBytes());
	
		try {
			return xmlSerialiser.read(inputStream, CustomerDefinition.class);
		} catch (Exception ex) {
			throw new DefinitionParseException(ex);
		}
	}

	/**
	 * Downloads updated definitions from the server
	 * @param downloadCallback the callback to notify on completion or failure
	 */
	public void downloadFormDefinitions(final DownloadCallback downloadCallback) {
		
	    // Only the definitions list is fetched here. Each file is downloaded by
	    // DownloadFormDefinitionService, so onDownloadComplete fires once downloads are started,
	    // not when they finish.
	    FormDefinitionsRequest request = new FormDefinitionsRequest(context);

		RemoteRequestHandler<FormDefinitionsResponse> requestHandler = new RemoteRequestHandler<FormDefinitionsResponse>();

		requestHandler.processRequest(context, request, new RemoteResponseListener() {

			@Override
			public void responseSuccess(Object results) {
				FormDefinitionsResponse definitionsListItems = (FormDefinitionsResponse) results;
				handleDefinitionList(definitionsListItems);
			}

			@Override
			public void responseFailure(RemoteRequestFailureParams params) {

				downloadCallback.onFailure();
				
				// Connection errors still call onFailure but are not reported as errors.
				if (!params.isConnectionError()) {
					FlurryReporter.reportError(FormDefinitionManager.this.context, 
							FlurryReporter.ErrorEvent.FORM_DEFINITION_LIST_DOWNLOAD_FAILURE, 
							"Unable to download form definitions list", null);
				}
			}

            /**
             * Initiates downloads for all of the definitions in the list which are missing
             * or out of date
             * @param formDefinitionsList the list of definitions to process
             */
			public void handleDefinitionList(FormDefinitionsResponse formDefinitionsList) {

                boolean updatesDownloaded = false;

                if (formDefinitionsList != null) {

					// This counts every download started, the customer definition included, since each
					// one broadcasts its result. updatesDownloaded also becomes true for a deleted local file.
					int definitionsToUpdateCount = 0;
					
					// first remove any locally stored form definitions that do not match any recieved from the server
					boolean removedPrevious = removeUnlistedDefinitions(formDefinitionsList);

                    // Removal only changes files and stored paths. Summaries stay in
                    // formSummaries, so the loop below still sees them.
                    if (removedPrevious) {
                        updatesDownloaded = true;
                    }

                    for (FormDefinitionsListItem listItem : formDefinitionsList) {
						
						boolean triggerDownload = false;
						
						FormSummaryDefinition summaryDef = getFormSummary(listItem.getFormLabel());
						
						// customer def?
						if (CUSTOMER_DEFINITION_LABEL.equals(listItem.getFormLabel())) {
							
							// check the version
							if (customerDefinition == null || customerDefinition.getVersionCode() < listItem.getVersionCode()) {
								// A null customer definition means none has been loaded, so any
								// listed version triggers a download.
								definitionsToUpdateCount++;
								triggerDownload = true;
							}
						}
						else {
						
							// check if the summary definition doesn't exist, or if it is out of date
							if (summaryDef == null || summaryDef.getVersionCode() < listItem.getVersionCode()) {
								// A form with no local summary, or a lower local version code, is
								// downloaded. Equal or higher local versions are left alone.
								definitionsToUpdateCount++;
								triggerDownload = true;
							}
						}
						
						// trigger DownloadFormDefinitionService
						if (triggerDownload) {

							Intent intent = new Intent(FormDefinitionManager.this.context, DownloadFormDefinitionService.class);
							
							// The service receives only the label.
							intent.putExtra(IntentKeys.EXTRA_FORM_DEFINITION_LABEL, listItem.getFormLabel());
							FormDefinitionManager.this.context.startService(intent);

                            updatesDownloaded = true;
						}
					}
					
					downloadCallback.onDownloadComplete(definitionsToUpdateCount, updatesDownloaded);
				}
                else {

					downloadCallback.onFailure();
					
					FlurryReporter.reportError(FormDefinitionManager.this.context, 
							FlurryReporter.ErrorEvent.FORM_DEFINITION_LIST_DOWNLOAD_FAILURE, 
							"Null definition list returned by server", null);
				}
		
			}
			
		}, new JSONSerialiser(), true, true);
	}

    /**
     * Deprecates or deletes any local definitions which are not in the received list
     * @param receivedList the received list of definitions items
     * @return true if any definitions were deleted
     */
	private boolean removeUnlistedDefinitions(FormDefinitionsResponse receivedList) {

        // Forms with saved instances are kept but renamed to .xml.deprecated, so their instances
        // can still be opened. Forms without instances are deleted. Only deletions make this
        // return true. List items with empty labels never match a local form.
        boolean updatesDownloaded = false;
        FormInstanceDao formDao = new FormInstanceDao(this.context);

		for (FormSummaryDefinition definition : formSummaries.values()) { //formDefinitions for local FSDs
			
			boolean foundInListFromServer = false;

			for (FormDefinitionsListItem formInfo : receivedList) {
				if (!TextUtils.isEmpty(formInfo.getFormLabel())) {
					if (formInfo.getFormLabel().equals(definition.getFormLabel())) {
						foundInListFromServer = true;
						break;
					}
				}
			}
			
			// delete any local def file that isn't in the newly received definitions list
			if (!foundInListFromServer) {

				try {
					File file = new File(definition.getDefinitionFilePath());
					if (file != null && file.exists()) {


						long instanceCount = formDao.getInstanceCount(definition.getFormLabel());
						
						if (instanceCount > 0) {
							
							// rename the file extension to indicate that
							// the definition is deprecated
							
							if (!definition.isDeprecated()) {
								
								// For example, "/defs/a.xml" becomes "/defs/a.xml.deprecated".
								String newPath = definition.getDefinitionFilePath().replace(XML_EXTENSION, DEPRECATED_EXTENSION);
								file.renameTo(new File(newPath));
								definition.setDefinitionFilePath(newPath);
																	
							}
						}
						else {
							
							// no instances, so delete it
							
							file.delete();
							updatesDownloaded = true;
						}
					}
					else {
						Log.e(LogTags.logTag, "Unable to open deleted def file: " + definition.getDefinitionFilePath());
					}
				} catch (SQLException ex) {
					// A failed count leaves the file untouched.
					Log.e(LogTags.logTag, "Unable to count form instance for " + definition.getFormLabel(), ex);
				}
			}
			
		}
		
		return updatesDownloaded;
	}

    /**
     * Saves an entire definition as retrieved from the server, after validating it by parsing
     * the summary definition, app form definition and pdf form definition.
     * @param definitionXml the definition XML
     */
    public void saveFormDefinition(String definitionXml) throws Exception {

        FileOutputStream fileOutputStream = null;

        // All three parses run before any file is touched, so a definition that fails any of them
        // throws and leaves the stored file and the caches unchanged.
        try {

            // validate the definition by reading it
            FormSummaryDefinition summaryDefinition = parseFormSummaryDefinition(definitionXml);
            AppFormDefinition appDefinition = parseAppFormDefinition(definitionXml);
            PdfFormDefinition pdfDefinition = parsePdfFormDefinition(definitionXml);

            String formLabel = summaryDefinition.getFormLabel();

            File formDefinitionsDir = FileDirectories.getDirectory(this.context,
                    FileDirectories.DirectoryType.EXTERNAL_FORM_DEFINITIONS,
                    null
            );

            File dstFile = new File(formDefinitionsDir, formLabel + XML_EXTENSION);
            File dstParent = dstFile.getCanonicalFile().getParentFile();
            // Rejects a form label that would resolve outside the definitions directory, e.g. one
            // containing "../" or a separator. The check runs before the previous file is deleted
            // or anything is written.
            if (dstParent == null || !dstParent.equals(formDefinitionsDir.getCanonicalFile())) {
                throw new IOException("Invalid form label: " + formLabel);
            }

            // delete previous definition file, if it exists
            FormSummaryDefinition definition = getFormSummary(formLabel);
            // The old file is deleted by its recorded path, which may be a .xml.deprecated file.
            // The new one is always written as <formLabel>.xml.
            if (definition != null) {
                File file = new File(definition.getDefinitionFilePath());
                file.delete();
            }

            fileOutputStream = new FileOutputStream(dstFile);
            // The string is written as-is, using the platform default charset. It is the same XML
            // that was parsed above.
            fileOutputStream.write(definitionXml.getBytes());

            summaryDefinition.setDefinitionFilePath(dstFile.getAbsolutePath());
            // Caches are updated before initialise runs, so if initialise throws, the caches
            // already hold the new definitions.
            cacheDefinitions(summaryDefinition, appDefinition, pdfDefinition);
            appDefinition.initialise(this.context, summaryDefinition);
            appDefinition.buildFieldComponentMaps();

            pdfDefinition.setFormSummaryDefinition(summaryDefinition);
            pdfDefinition.getFormBodyDefinition();
            pdfDefinition.initialise(this.context, summaryDefinition);
            pdfDefinition.buildFieldComponentMaps();

        }
        finally {
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        }

    }

    /**
     * Add the given definitions to in-memory caches
     * @param summaryDefinition the summary definition
     * @param appDefinition the app definition
     * @param pdfDefinition the pdf definition
     */
    public void cacheDefinitions(
            FormSummaryDefinition summaryDefinition,
            AppFormDefinition appDefinition,
            PdfFormDefinition pdfDefinition) {

        // A null PDF definition removes any earlier one for the label, so an old PDF layout is not
        // kept alongside the new definition.
        String formLabel = summaryDefinition.getFormLabel();

        formSummaries.put(formLabel, summaryDefinition);
        appDefinitions.put(formLabel, appDefinition);

        if (pdfDefinition == null) {
            if (pdfDefinitions.containsKey(formLabel)) {
                pdfDefinitions.remove(formLabel);
            }
        }
        else {
            pdfDefinitions.put(formLabel, pdfDefinition);
        }
    }

    /**
     * Saves a customer definition to the standard location
     * @param definitionXml the customer definition
     */
	public void saveCustomerDefinition(String definitionXml) throws IOException {

        // Only the file is replaced. The in-memory customerDefinition is kept until
        // loadCustomerDefinition runs, since getCustomerDefinition reloads only when it is null.
        FileOutputStream fileOutputStream = null;

        try {

            File formDefinitionsDir = FileDirectories.getDirectory(this.context,
                    FileDirectories.DirectoryType.EXTERNAL_FORM_DEFINITIONS,
                    null);
            File customerDefinitionFile = new File(formDefinitionsDir, CUSTOMER_DEFINITION_FILE);
            if (customerDefinitionFile != null && customerDefinitionFile.exists()) {
                customerDefinitionFile.delete();
            }
            fileOutputStream = new FileOutputStream(customerDefinitionFile);
            fileOutputStream.write(definitionXml.getBytes());
        }
        finally {
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        }
	}

	/**
	 * Gets the customer definition from memory, or in case of fist use, loads it
	 * @return the customer definition, which may be null if the definition
	 * has not yet been downloaded
	 * @throws FileNotFoundException 
	 * @throws FormException 
	 */
	public CustomerDefinition getCustomerDefinition() throws FileNotFoundException, FormException {
		
		// Loading happens only while the definition is null. After a missing file it stays null,
		// so each call checks the file again.
		if (customerDefinition == null) {
			loadCustomerDefinition();
		}
		
		return customerDefinition;
		
	}//END: getCustomerDefinition()

	/**
	 * Parses the given XML as an AppFormDefinition
	 * @param definitionXml the XML to parse
	 */
	public AppFormDefinition parseAppFormDefinition(String definitionXml) throws FormDefinitionException {
		
		XMLSerialiser xmlSerialiser = new XMLSerialiser(
				new DefinitionStrategy());
		
        InputStream inputStream = new ByteArrayInputStream(definitionXml.getBytes());
	
		try {
			return xmlSerialiser.read(inputStream,
					AppFormDefinition.class);
		} catch (Exception ex) {
			throw new FormDefinitionException(ex);
		}
	}

    /**
     * Parses the given XML as an PdfFormDefinition
     * @param definitionXml the XML to parse
     */
    public PdfFormDefinition parsePdfFormDefinition(String definitionXml) throws FormDefinitionException {

        XMLSerialiser xmlSerialiser = new XMLSerialiser(
                new DefinitionStrategy());

        InputStream inputStream = new ByteArrayInputStream(definitionXml.getBytes());

        try {
            return xmlSerialiser.read(inputStream,
                    PdfFormDefinition.class);
        } catch (Exception ex) {
            throw new FormDefinitionException(ex);
        }
    }


	/**
	 * Parses the given XML as an FormSummaryDefinition
	 * @param definitionXml the XML to parse
	 */
	public FormSummaryDefinition parseFormSummaryDefinition(String definitionXml) throws FormDefinitionException {
		
		XMLSerialiser xmlSerialiser = new XMLSerialiser(
				new DefinitionStrategy());
		
        InputStream inputStream = new ByteArrayInputStream(definitionXml.getBytes());
	
		FormSummaryDefinition result;
		try {
			result = xmlSerialiser.read(inputStream,
                    FormSummaryDefinition.class);
		} catch (Exception ex) {
			throw new FormDefinitionException(ex);
		}
		TimingLog.log("Read Summary: " + result.getFormLabel());
		return result;
		
	}

    /**
     * Import a form definition file from a file:// or content:// uri
     * @param uri the uri from which the def should be read
     * @param callback notified when the import has completed (either successfully or not)
     */
    public void importFormDefinition(Uri uri, ImportCallback callback) {

        // The import runs on an AsyncTask, and the callback is invoked on the main thread from
        // onPostExecute.
        ImportFormDefinitionTask task = new ImportFormDefinitionTask(uri, callback);

        task.execute((Void) null);

    }

    /**
     * Adds an option list item to a cached option list, in order to enable the OptionListItem
     * to be used immediately in a form field's option list without calling .getOptions
     * @param formLabel the form of the relevant OptionList
     * @param name the OptionList name
     * @param item the item to add
     */
    public void addOptionListItem(String formLabel, String name, OptionListItem item) {
        // Only lists already in the cache are changed. If getOptionList has not cached the list
        // for this form, nothing happens.
        HashMap<String, OptionList> optionListHashMap = optionListCache.get(formLabel);
        if (optionListHashMap != null) {
            if (optionListHashMap.containsKey(name)) {
                OptionList optList = optionListHashMap.get(name);
                if (optList != null) {
                    optList.addOptionIfNotExists(item);
                    Log.e(LogTags.logTag, "Added " + formLabel + " - " + name + " - " + item.getLabel());
                }
            }
        }

    }

    /**
     * Clears all option list entries for items with the given value
     * @param value the value of the items which should be removed
     */
    public void clearOptionValue(String value) {
        // Applies to every cached list of every form. Lists not yet cached are unaffected.
        for (HashMap<String, OptionList> optionListHashMap : optionListCache.values()) {
            for (OptionList optionList : optionListHashMap.values()) {
                optionList.clearOptionWithValue(value);
            }
        }
    }

    /**
     * Creates child form instances from the given source form instance, copying
     * the fields marked to be copied to child forms
     * @param context the context from which to create the form instances and key lookups
     * @param sourceSummary the source form instance summary
     * @param childDefinition the definition of the child forms
     * @param childFormCount the number of child forms to create
     */
    public void createChildFormInstances(Context context, FormListInstance sourceSummary, AppFormDefinition childDefinition,
                                         int childFormCount)  throws SQLException {

        // Each child is saved separately, so an SQLException part way through leaves the earlier
        // children created. Components are looked up in the source definition, and fields with no
        // component there are not copied.
        FormManager formManager = new FormManager(context);

        FormInstanceDao formInstanceDao = new FormInstanceDao(context);
        FormInstance sourceFormInstance = formInstanceDao.get(sourceSummary.getId());
        FormDefinition sourceFormDef = sourceFormInstance.getDefinition();

        // fields of the source form which should be copied to the child forms
        List<FormField> fieldsToCopy = sourceFormInstance.getFieldToCopyToChildForm();

        for (int fCount = 0; fCount < childFormCount; fCount++) {

            FormInstance childForm = new FormInstance(context, childDefinition);
            childForm.setInspectionStatus(FormListInstance.InspectionStatus.DRAFT);

            for (FormField sourceField : fieldsToCopy) {
                FormComponent sourceComponent = sourceFormDef.getFormComponentForField(null, null, sourceField.getFieldName());
                if (sourceComponent != null) {

                    // we need to create a new instance of the same field and value,
                    // however, we must re-generate any generated values, to ensure
                    // that the new form instance keys are created

                    String defaultValue = sourceComponent.getDefaultValue();
                    FormField newField = null;

                    // A default containing "##GeneratedFormId" marks a value derived from the form
                    // id. The child gets its own generated id instead of the source's value.
                    if (defaultValue != null && defaultValue.contains(FormSummaryDefinition.GENERATED_FORM_ID_TOKEN)) {
                        newField = new FormField(sourceField.getFieldName(), childForm.getGeneratedId());
                    }
                    else {
                        newField = new FormField(sourceField.getFieldName(), sourceField.getFieldValue(), sourceField.getReportLevel().ordinal());
                    }

                    childForm.addField(newField);
                }

            }

            formManager.createForm(childForm);
        }

    }

    /** Exception used when a full form definition can not be read */
    public static class DefinitionException extends Exception {

        private static final long serialVersionUID = 1L;

        public DefinitionException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

    }

    /**
     * Exporting from the record lists follows the home screen's SEND rule: a customer definition
     * is loaded and the app does not sync with a server (lite builds never sync).
     */
    public boolean isExportEnabled() {
        return customerDefinition != null
                && !(customerDefinition.hasServerConnection() && !context.getResources().getBoolean(R.bool.fom_lite));
    }

    /**
     * Returns true if the loaded form summaries contain a collection
     * of definitions where some have an upload group set in the summary details
     * @return true if some have an upload group and some don't
     */
    public boolean hasMixedGroupExport() {
        // Deprecated summaries count too, since all of formSummaries is scanned. An empty set
        // returns false.
        boolean hasGroup = false;
        boolean hasUnGrouped = false;

        for (Map.Entry<String, FormSummaryDefinition> defEntry : formSummaries.entrySet()) {

            if (defEntry.getValue().hasGroupExport()) {
                hasGroup = true;
            }
            else {
                hasUnGrouped = true;
            }

            // Stops as soon as both kinds have been seen.
            if (hasGroup && hasUnGrouped) {
                return true;
            }
        }

        return false;
    }

    private class ImportFormDefinitionTask extends AsyncTask<Void, Void, Void> {

        private Uri uri;
        private ImportCallback callback;
        private boolean imported = false;

        public ImportFormDefinitionTask(Uri uri, ImportCallback callback) {
            this.uri = uri;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {

            InputStream inputStream = null;
            try {

                ContentResolver resolver = context.getContentResolver();
                inputStream = resolver.openInputStream(this.uri);

                StringBuilder builder = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                String fileLine = null;

                // readLine drops line breaks, so the Base64 text is joined into one string before
                // decoding.
                while ((fileLine = reader.readLine()) != null) {
                    builder.append(fileLine);
                }

                String contents = decodeDefinition(builder.toString());

                saveFormDefinition(contents);

                // Set only after decoding and saving both succeed. Any exception leaves it false,
                // so the callback gets onFailure.
                imported = true;

            }
            catch (Exception ex) {
                Log.e(LogTags.logTag, "Error importing form definition", ex);
            }
            finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
                catch (IOException exIgnored) {}
            }

            return null;

        }

        /**
         * Decode the Base64 encoded form definition from the file into plain text
         *
         * @param contents the Base64 encoded definition
         */
        public String decodeDefinition(String contents) throws Exception {
            // Decoded bytes become text using the platform default charset. Malformed Base64
            // throws IllegalArgumentException, which doInBackground catches.
            return new String(Base64.decode(contents, Base64.DEFAULT));
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            notifyImportResult(aVoid);
        }

        protected void notifyImportResult(Void aVoid) {
            if (imported) {
                callback.onSuccess();
            }
            else {
                callback.onFailure();
            }
        }
    }

    public interface DownloadCallback {
        public void onFailure();

        public void onDownloadComplete(int downloadedCount, boolean updatedDefinitions);
    }

    public interface ImportCallback {

        /**
         * Called when the import is successful
         */
        public void onSuccess();

        /**
         * Called when the import fails
         */
        public void onFailure();
    }

}
