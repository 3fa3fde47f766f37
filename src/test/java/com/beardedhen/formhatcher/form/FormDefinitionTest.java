/*
 * Exercises the bundled form definitions, and small inline ones, as FormDefinitionManager parses
 * and initialises them. It checks summaries, export lists and tab and row order. It also checks
 * PDF header parameters per page and hide rules reacting to field-change broadcasts. Formulas,
 * option lists with their report levels, row templates and defaults for incomplete attributes are
 * covered too. Inline XML goes through load, which parses, initialises against a summary of the
 * same XML, and builds the field maps in that order before any field is looked up by name.
 */
package com.beardedhen.formhatcher.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.beardedhen.formhatcher.InputHoundApplication;
import com.beardedhen.formhatcher.db.OptionListItem;
import com.beardedhen.formhatcher.db.TestDatabase;
import com.beardedhen.formhatcher.definitions.FormDefinitionManager;
import com.beardedhen.formhatcher.form.attributes.FieldFormula;
import com.beardedhen.formhatcher.form.attributes.ReportLevel;
import com.beardedhen.formhatcher.form.attributes.ReportingLevel;
import com.beardedhen.formhatcher.form.component.CheckBoxField;
import com.beardedhen.formhatcher.form.component.Dropdown;
import com.beardedhen.formhatcher.form.component.OptionGroup;
import com.beardedhen.formhatcher.form.component.PhotoCapture;
import com.beardedhen.formhatcher.form.component.RadioGroup;
import com.beardedhen.formhatcher.form.component.RowDefinition;
import com.beardedhen.formhatcher.form.component.TextField;
import com.beardedhen.formhatcher.idtoken.AppSettings;
import com.beardedhen.formhatcher.view.FormRowView;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The bundled definitions (assets/defs) as the app loads them through FormDefinitionManager.
 */
@RunWith(RobolectricTestRunner.class)
public class FormDefinitionTest
{
	private Context context;
	/**
	 * The application instance, which acts as the definition manager.
	 */
	private FormDefinitionManager manager;

	@Before
	public void setUp() throws Exception
	{
		context = RuntimeEnvironment.getApplication();
		// the application has installed and listed the bundled definitions at start
		manager = InputHoundApplication.getInstance();
	}

	@After
	public void tearDown()
	{
		TestDatabase.close();
	}

	@Test
	public void eachBundledDefinitionParsesAsSummaryAppAndPdfDefinition() throws Exception
	{
		// Exactly the two bundled forms, quick_check and site_inspection, are listed.
		assertEquals(2, manager.listFormSummaries(false).size());
		// the lite build's own customer definition names no server
		assertEquals(AppSettings.isLiteBuild(context) ? null : "http://127.0.0.1:8765", manager.getCustomerDefinition().getHostUrl());

		FormSummaryDefinition flat = manager.getFormSummary("quick_check");
		assertFalse(flat.getRequiresSubscription());
		AppFormDefinition flatApp = manager.loadAppFormDefinition("quick_check");
		assertFalse(flatApp.hasTabs());
		assertEquals("asset|region", flatApp.getQrCodeFormat());
		assertEquals("Scan the asset tag or type its number.", flatApp.getGuidanceNotes("asset", null));
		assertNotNull(manager.loadPdfFormDefinition("quick_check").getDefaultReportParameters());

		FormSummaryDefinition tabbed = manager.getFormSummary("site_inspection");
		assertTrue(tabbed.getRequiresSubscription());
		// site_inspection offers two exports when asked with the false flag.
		assertEquals(2, tabbed.getExportList(false, context).size());
		AppFormDefinition tabbedApp = manager.loadAppFormDefinition("site_inspection");
		assertTrue(tabbedApp.hasTabs() && tabbedApp.hasTabWizard());
		assertEquals("Detail", tabbedApp.getFormTab("detail").getTabLabel());
		// A field inside a list is found by tab, list and column name: detail, defects, qty.
		assertNotNull(tabbedApp.getFormComponentForField("detail", "defects", "qty"));
		// the flattened rows keep the tabs' order (site rows, then detail rows)
		List<RowDefinition> tabOrder = new ArrayList<RowDefinition>(tabbedApp.getFormTab("site").getRows());
		tabOrder.addAll(tabbedApp.getFormTab("detail").getRows());
		// List equality compares element by element, so both the rows and their order must match.
		assertEquals(tabOrder, tabbedApp.getFormBodyDefinition().getRows());

		// the first page gets its own header, later pages the one for all pages
		PdfFormDefinition pdf = manager.loadPdfFormDefinition("site_inspection");
		// Parameters are chosen by page number, and text block 0 holds the header title.
		assertEquals("Site Inspection Report", pdf.getReportParameters(1).getTextBlocks().get(0).getText());
		assertEquals("Site Inspection", pdf.getReportParameters(2).getTextBlocks().get(0).getText());
	}

	@Test
	public void hideRuleShowsAndHidesItsRowAsTheOtherFieldChanges() throws Exception
	{
		AppFormDefinition app = manager.loadAppFormDefinition("quick_check");
		// Stays null if no row has a hide rule, and FormRowView would then get a null row.
		RowDefinition notesRow = null;
		// If several rows have hide rules, the loop keeps the last one.
		for (RowDefinition row : app.getFormBodyDefinition().getRows())
		{
			if (row.getHideRule() != null)
			{
				notesRow = row;
			}
		}
		FormRowView rowView = new FormRowView(context, notesRow);
		// Registers the view for field-change broadcasts; without it changeField would not reach
		// the row.
		rowView.startListening();

		changeField("status", "pass");
		assertEquals(View.GONE, rowView.getVisibility());
		// Giving asset the same value leaves the row hidden, since the rule depends on status.
		changeField("asset", "pass");
		assertEquals(View.GONE, rowView.getVisibility());
		changeField("status", "fail");
		assertEquals(View.VISIBLE, rowView.getVisibility());
	}

	private void changeField(String name, String value)
	{
		// The action and extra names are spelled out as strings and must match what the row view
		// listens for.
		Intent intent = new Intent("com.beardedhen.formhatcher.ACTION_FIELD_CHANGED");
		intent.putExtra("com.beardedhen.formhatcher.EXTRA_FIELD_NAME", name);
		intent.putExtra("com.beardedhen.formhatcher.EXTRA_FIELD_OPTION_CODE", value);
		context.sendBroadcast(intent);
		// Broadcasts are delivered on the main looper, so the idle runs the row's receiver before
		// the visibility is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void formulaComputesItsFieldFromOthers() throws Exception
	{
		AppFormDefinition app = manager.loadAppFormDefinition("quick_check");
		TextField total = (TextField) app.getFormComponentForField(null, null, "total");
		// The formula field's default value, written with two decimals.
		assertEquals("10.00", total.getDefaultValue());

		Map<String, Object> values = new HashMap<String, Object>();
		values.put("units", 3f);
		values.put("price", 1.5f);
		// Floats units 3 and price 1.5 must give 4.5 within 0.001.
		assertEquals(4.5f, ((Number) total.getDefaultFieldFormula().calculateValue(values)).floatValue(), 0.001f);

		// a repeated separator or field is joined each time; a lone name or number is its value
		FieldFormula concat = new FieldFormula();
		concat.parseFormula("concat(units, '-', price, '-', units)");
		// The arguments are joined in order: units 3, '-', price 1.5, '-', units 3 gives 3-1.5-3.
		// The values here are strings.
		assertEquals("3-1.5-3", concat.calculateValue(strings("units", "3", "price", "1.5")));
		FieldFormula single = new FieldFormula();
		single.parseFormula("units");
		// A lone field name yields that field's value, 3.
		assertEquals(3f, ((Number) single.calculateValue(values)).floatValue(), 0.001f);
		single.parseFormula("5");
		// A lone number yields itself, read back here as the integer 5.
		assertEquals(5, ((Number) single.calculateValue(values)).intValue());
	}

	private static Map<String, Object> strings(String... namesAndValues)
	{
		Map<String, Object> values = new HashMap<String, Object>();
		// Names and values are read in pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < namesAndValues.length; i += 2)
		{
			values.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		return values;
	}

	@Test
	public void optionRangeAndNamedOptionListGiveTheirItems() throws Exception
	{
		AppFormDefinition app = manager.loadAppFormDefinition("quick_check");
		OptionGroup rating = (OptionGroup) app.getFormComponentForField(null, null, "rating");
		// Values are compared in order: the rating range gives 1 to 5, and hazards gives its named
		// list.
		assertEquals("[1, 2, 3, 4, 5]", values(rating.getOptions(context)));
		OptionGroup hazards = (OptionGroup) app.getFormComponentForField(null, null, "hazards");
		assertEquals("[trip, wiring, leak]", values(hazards.getOptions(context)));
		// the child dropdown keeps only the items of the chosen parent value
		Dropdown depot = (Dropdown) app.getFormComponentForField(null, null, "depot");
		// Filtering by the parent value N leaves only LDS and YRK.
		assertEquals("[LDS, YRK]", values(depot.getOptions(context, "N")));
	}

	private static String values(List<OptionListItem> items)
	{
		List<String> values = new ArrayList<String>();
		for (OptionListItem item : items)
		{
			values.add(item.getValue());
		}
		return values.toString();
	}

	@Test
	public void reportLevelsFollowTheChosenOption() throws Exception
	{
		// critical:1;warning:empty over Pass, Fail (a named list)
		RadioGroup status = (RadioGroup) manager.loadAppFormDefinition("quick_check").getFormComponentForField(null, null, "status");
		// getOptions is called first and its result ignored, and only then are the levels read.
		// The levels name option positions from 0, so 1 is Fail and critical.
		status.getOptions(context);
		assertEquals(ReportLevel.CRITICAL, status.getReportingLevel("fail"));
		assertEquals(ReportLevel.NO_PROBLEM, status.getReportingLevel("pass"));
		// No choice counts as empty, which the warning part covers.
		assertEquals(ReportLevel.WARNING, status.getReportingLevel((String) null));

		// error:2;warning:1 over Good, Fair, Poor (a named list, in a tab)
		Dropdown condition = (Dropdown) manager.loadAppFormDefinition("site_inspection").getFormComponentForField("detail", null, "condition");
		condition.getOptions(context);
		// Position 2 (Poor) is error and position 1 (Fair) is warning; Good, at 0, is named by
		// neither.
		assertEquals(ReportLevel.ERROR, condition.getReportingLevel("poor"));
		assertEquals(ReportLevel.WARNING, condition.getReportingLevel("fair"));

		// The dash form gives a range: 1-3 yields a minimum of 1 and a maximum of 3.
		ReportingLevel range = ReportingLevel.createReportingLevel("critical:1-3");
		assertEquals(1, range.getMinValue());
		assertEquals(3, range.getMaxValue());
	}

	@Test
	public void rowTemplateStampsOneRowPerEntry() throws Exception
	{
		AppFormDefinition app = manager.loadAppFormDefinition("quick_check");
		// The bundled template stamps out lights_ok and brakes_ok, each with its own label.
		assertEquals("Lights checked", ((CheckBoxField) app.getFormComponentForField(null, null, "lights_ok")).getLabel());
		assertEquals("Brakes checked", ((CheckBoxField) app.getFormComponentForField(null, null, "brakes_ok")).getLabel());

		// a Column inside the template row keeps its fields in each copy
		String xml = "<FormDefinition formTitle='T' formLabel='t' versionCode='1' versionName='1' formColour='fomRed'>"
				+ "<ListingDefinition/><AppDefinition><RowTemplate name='r'><Row hideAfterCreation='true'><Column>"
				+ "<TextField dataFieldName='##a' label='#n a'/><PhotoCapture dataFieldName='##p' timestampFormatSpecifier='HH:mm'/></Column></Row></RowTemplate>"
				+ "<Row><FieldList templateName='r'><FieldRow prefix='x_'><Field name='n' value='X'/></FieldRow>"
				+ "<FieldRow prefix='y_'/></FieldList></Row></AppDefinition></FormDefinition>";
		AppFormDefinition inline = load(xml);
		// ## becomes the FieldRow's prefix and #n the row's field n, so x_a gets the label X a.
		// The y_ copy supplies no n, and only its field's existence is checked.
		assertEquals("X a", ((TextField) inline.getFormComponentForField(null, null, "x_a")).getLabel());
		assertNotNull(inline.getFormComponentForField(null, null, "y_a"));
		// each copy keeps the template row's hide-after-creation flag and the photo's timestamp
		RowDefinition copy = inline.getFormBodyDefinition().getRows().get(0);
		assertTrue(copy.getHideAfterCreation());
		assertNotNull(((PhotoCapture) inline.getFormComponentForField(null, null, "x_p")).getTimestampFormatSpecifier());

		// a definition with neither tabs nor rows nor templates initialises and lends nothing
		String empty = "<FormDefinition formTitle='E' formLabel='e' versionCode='1' versionName='1' formColour='fomRed'>"
				+ "<ListingDefinition/><AppDefinition/></FormDefinition>";
		AppFormDefinition emptyApp = manager.parseAppFormDefinition(empty);
		emptyApp.initialise(context, manager.parseFormSummaryDefinition(empty));
		// Borrowing rows from a body that has none must not throw.
		inline.getFormBodyDefinition().reuseRowDefinitions(emptyApp.getFormBodyDefinition());
		// a definition with an error still passes between screens
		inline.addNonFatalError("a warning");
		// writeObject throws NotSerializableException if anything reachable, including the added
		// error, is not serializable.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(inline);
	}

	/** Parses and initialises an inline definition, as the app does a definition file. */
	private AppFormDefinition load(String xml) throws Exception
	{
		AppFormDefinition app = manager.parseAppFormDefinition(xml);
		app.initialise(context, manager.parseFormSummaryDefinition(xml));
		// Done last, after initialise: the field maps are what getFormComponentForField reads in
		// the tests.
		app.buildFieldComponentMaps();
		return app;
	}

	@Test
	public void fieldsWithoutInputTypeOrFormulaAndReportPartsWithoutKnownValuesGiveDefaults() throws Exception
	{
		String xml = "<FormDefinition formTitle='T' formLabel='t' versionCode='1' versionName='1' formColour='fomRed'>"
				+ "<ListingDefinition/><AppDefinition><Row><TextField dataFieldName='f' formatSpecifier='0.00'/>"
				+ "<TextField dataFieldName='g' readOnly='true' defaultValue='='/></Row></AppDefinition></FormDefinition>";
		AppFormDefinition app = load(xml);
		// f has a format specifier of 0.00 but no input type, and its hint becomes 0.
		assertEquals("0", ((TextField) app.getFormComponentForField(null, null, "f")).getHint());
		// A default of = with nothing after it becomes an empty default value.
		assertEquals("", ((TextField) app.getFormComponentForField(null, null, "g")).getDefaultValue());

		ReportParameters unknownRange = new ReportParameters();
		unknownRange.setPageRange("Odd");
		// An unrecognised range such as Odd does not match page 1.
		assertFalse(unknownRange.matchesPage(1));
		// a text block without an alignment sits bottom left, after the top ones
		ReportTextBlockParameters top = new ReportTextBlockParameters();
		top.setAlignment("topRight");
		List<ReportTextBlockParameters> blocks = new ArrayList<ReportTextBlockParameters>(Arrays.asList(new ReportTextBlockParameters(), top));
		// Sorting puts the topRight block before the one with no alignment.
		Collections.sort(blocks);
		assertEquals(top, blocks.get(0));
	}
}
