/*
 * Maps a ListingDefinition element holding any number of TextLabel entries, read inline as
 * ListingFields.
 */
package com.beardedhen.formhatcher.form.listing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The fields shown for each saved form in the form lists (the first three) and numbered
 * "(#listingFieldN)" in export names.
 */
@Root(name = "ListingDefinition")
public class ListingDefinition implements Serializable {

	private static final long serialVersionUID = 1L;

	@ElementList(inline = true, required = false)
	private List<ListingField> listingComponents;

	public List<ListingField> getListingComponents() {
		// A definition with no entries parses to null. The getter puts in an empty list once and
		// returns that same list afterwards.
		if (listingComponents == null) {
			listingComponents = new ArrayList<ListingField>();
		}
		return listingComponents;
	}
}
