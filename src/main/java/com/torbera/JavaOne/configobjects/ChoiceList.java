package com.torbera.JavaOne.configobjects;

import java.util.Iterator;

/**
 * Represents an ordered list of Choices, as defined in the app config.
 */
public class ChoiceList {
    private ArrayConfigCollection<Choice> choices;
    
    /**
     * Creates a ChoiceList with all choices for the specified
     * ID. 
     * @param choicelistID ChoiceListID of the items to be added to
     * this list.
     */
    public ChoiceList(int choicelistID) {
        // Sorting by ChoiceOrder within each list gives the configured display order, which
        // getItemAt and iteration follow.
        String orderBy = "ChoiceListID,ChoiceOrder";
        
        choices = new ArrayConfigCollection<Choice>(Integer
                .valueOf(choicelistID), "ChoiceListID", Choice.class, orderBy);

        try {
            // A bad config is printed and swallowed, so the list can come out empty; size() then
            // returns 0 rather than failing.
            choices.populate();
        } catch (BadConfigException be) {
            be.printStackTrace();
        }
    }
    
    public ArrayConfigCollection<Choice> getChoices() {
        return choices;
    }

    public int size() {
        return choices.size();
    }
    
    /**
     * remove() on this iterator throws UnsupportedOperationException.
     */
    public Iterator<Choice> iterator(){
    	return choices.iterator();
    }
}
