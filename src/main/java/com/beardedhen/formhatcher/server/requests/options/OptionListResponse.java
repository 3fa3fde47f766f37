/*
 * Holder for the option list reply. Unlike the other list responses, the lists sit under one key,
 * not at the top level.
 */
package com.beardedhen.formhatcher.server.requests.options;

import com.beardedhen.formhatcher.db.OptionList;

import java.util.List;

/**
 * {"optionLists":[{"name":"sites","options":[{"label":"Site A","value":"a"}]}]}
 */
public class OptionListResponse {

    private List<OptionList> optionLists;

    public List<OptionList> getOptionLists() {
        return optionLists;
    }
}
