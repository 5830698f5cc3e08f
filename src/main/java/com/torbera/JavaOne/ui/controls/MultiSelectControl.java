/*
 * Shows a multi-select choice list as a text field that opens a checkbox dialog. The constructor
 * loads the choices for the list ID held in the control's input mask. It builds the choices table
 * and the checkedChoices array, which is shared with the dialog. setValue and dismissing the
 * dialog both end in updateButtonAndData. That method rebuilds the stored value and the shown text
 * from checkedChoices, and it runs change handling only when the value differs.
 */
package com.torbera.JavaOne.ui.controls;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.torbera.JavaOne.configobjects.Choice;
import com.torbera.JavaOne.configobjects.ChoiceList;
import com.torbera.JavaOne.configobjects.Control;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.activity.R;
import com.torbera.JavaOne.ui.views.ListExplodingRowView;
import com.torbera.JavaOne.ui.views.RelativeDataView;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.StringTokenizer;

/*
 * Multi Selection List
 */
public class MultiSelectControl extends FormControlContainer implements IListControl,
        DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnDismissListener
{

    /**
     * Created once in the constructor; its list is bound to checkedChoices, so that array must be
     * changed in place rather than replaced.
     */
    private final AlertDialog choiceDialog;
    private boolean[] checkedChoices;
    /**
     * One row per choice: column 0 holds the stored choice value and column 1 holds the display
     * text, indexed the same as checkedChoices.
     */
    private String[][] choices;
    /**
     * Comma-joined choice values with no spaces; null until updateButtonAndData first runs.
     */
    private String myValue;
    private ChoiceList choiceList;
    private StyledTextView mTextView;

    public MultiSelectControl(BaseActivity activity, Control controlConfig, RelativeDataView parentDataView)
    {
        super(activity, controlConfig, parentDataView);

        int [] dimensions = new int [2];

        int choiceListID = controlConfig.getInputMask();
        choiceList = new ChoiceList(choiceListID);
        Iterator<Choice> it = choiceList.iterator();
        dimensions[0] = choiceList.size();
        dimensions[1] = 2;
        choices  = (String [][]) Array.newInstance(String.class, dimensions) ;
        String[] displayList =  new String[choiceList.size() ];
        checkedChoices = new boolean[choiceList.size()];
        int i = 0;
        String displayText;
        while (it.hasNext ()) {
            Choice c = it.next();
            // A choice with no display name shows its value instead, so both columns are never
            // null together.
            displayText = c.getDisplayName() == null ? c.getChoiceValue() : c.getDisplayName();
            choices[i][0] = c.getChoiceValue();
            choices[i][1] = displayText;

            displayList[i] = displayText;
            i++;
        }

        // The dialog keeps a reference to checkedChoices and writes the checked state into it. That is
        // why onClick can stay empty and onDismiss can read checkedChoices directly.
        choiceDialog = new AlertDialog.Builder(activity)
            .setMultiChoiceItems(displayList, checkedChoices, this)
            .setPositiveButton(R.string.alert_dialog_ok, null)
            .create();

        choiceDialog.setOnDismissListener(this);

        setLabel(labelString);
    }



    /**
     * The dialog title is only set for a non-empty label, so it keeps its previous title
     * otherwise.
     */
    @Override
    public void setLabel(String label)
    {
        super.setLabel(label);
        if (label != null && !"".equals(label))
        {
            choiceDialog.setTitle(label);
        }
    }

    @Override
    public synchronized void dispose()
    {
        // Releases the choice data and the text view before the base class disposes; the control
        // should not be used after this.
        isDisposed = true;

        if (mDecorator instanceof ImageView)
        {
            ((ImageView) mDecorator).setImageDrawable(null);
        }

        choices = null;
        choiceList = null;
        checkedChoices = null;
        myValue = null;
        mTextView = null;
        super.dispose();
    }


    @Override
    protected View createInnerField()
    {
        mTextView = new StyledTextView(activity, styleConfig, rolloverStyleConfig);
        return mTextView;
    }

    @Override
    protected View createRightImage()
    {
        ImageButton multiImage = new ImageButton(activity);
        multiImage.setBackgroundDrawable(null);
        multiImage.setImageResource(R.drawable.btn_multiselect);
        multiImage.setPadding(0, 0, 0, 0);
        return multiImage;
    }

    @Override
    public void onCreationFinished()
    {
        super.onCreationFinished();
        // Shows the none-selected prompt until a value is set.
        mTextView.setText(activity.getString(R.string.multiselect_noneselected_prompt));
    }

    @Override
    public String getValue()
    {
        return myValue;
    }

    @Override
    public String getDisplayValue()
    {
        // Returns the text view's contents, which is the prompt rather than an empty string when
        // nothing is checked.
        return mTextView.getText().toString();
    }

    @Override
    public void setChangeListener()
    {
    }

    @Override
    public void setEditable(boolean iseditable)
    {
        super.setEditable(iseditable);
    }

    private void falseOutBooleans()
    {
        // Clears in place instead of allocating a new array, because the dialog holds this same
        // array.
        for (int i = checkedChoices.length - 1; i >= 0; i--)
        {
            checkedChoices[i] = false;
        }
    }

    @Override
    public void setValue(String data)
    {
        this.setValue(data, false);
    }

    @Override
    public void setValue(String data, boolean isName)
    {
        falseOutBooleans();

        if (data != null)
        {
        	// Normalizing ", " to "," lets display-style input such as "A, B" tokenize the same as
        	// "A,B".
        	String s = data.replaceAll(", ", ",");
            // check all of the choices against the given data,
            // and set the appropriate one "true" for our view
            StringTokenizer toke = new StringTokenizer(s, ",", false);
            while (toke.hasMoreTokens())
            {
                String id = toke.nextToken();
                if (id != null)
                {
                    for (int i = 0; i < choices.length; i++)
                    {
                        String checkValue;
                        // isName matches tokens against display text (column 1); otherwise they
                        // are matched against stored values (column 0).
                        if (isName)
                        {
                            checkValue = choices[i][1];
                        }
                        else
                        {
                            checkValue = choices[i][0];
                        }

                        // Only the first matching row is checked for each token; tokens with no
                        // match are ignored, and repeated tokens just set the same flag again.
                        if (id.equals(checkValue))
                        {
                            checkedChoices[i] = true;
                            break;
                        }

                    }
                }
            }

            ListView items = choiceDialog.getListView();
            for (int i = 0; i < choiceList.size(); ++i)
            {
                // Only the dialog's list is synced here. When data is null, checkedChoices is cleared
                // but the list checks are left as they were.
                items.setItemChecked(i, checkedChoices[i]);
            }
        }
        updateButtonAndData();
    }

    // This is called to update the button text
    private void updateButtonAndData()
    {
    	// The old value is kept for the change check below. On the first call it is null, so even
    	// an empty result counts as a change.
    	final String oldMyValue = myValue;
        String buttonText = "";

        myValue = "";
        int added = 0;

        // For example, with rows A/Alpha and B/Beta both checked, myValue becomes "A,B" and the
        // text becomes "Alpha, Beta".
        for (int i = 0; i < checkedChoices.length; ++i)
        {
            if (checkedChoices[i])
            {
                if (added > 0)
                {
                    buttonText += ", ";
                    myValue += ",";
                }
                buttonText += choices[i][1];
                myValue += choices[i][0];
                ++added;
            }
        }
        if (buttonText.equals(""))
        {
            buttonText = activity.getString(R.string.multiselect_noneselected_prompt);
        }

        mTextView.setText(buttonText);
        // setDirty and the change script run only when the comma-joined value actually differs
        // from before.
        if (!myValue.equals(oldMyValue))
        {
            setDirty();
            runOnChangeScript();
        }
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which, final boolean isChecked)
    {
    }

    public void onNothingSelected(AdapterView<?> arg0)
    {
    }

    @Override
    protected void onClickAction()
    {
        // Header controls do nothing on click. Editable ones open the dialog, and read-only ones
        // fall back to the base action.
        boolean isInHeader = this.isInHeader();

        if (this.isEditable() && !isInHeader)
        {
            choiceDialog.show();
        }
        else if(!isInHeader)
        {
            super.onClickAction();
        }
    }



    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // allowOnChangeOnce is called before the rebuild, so the change handling in
        // updateButtonAndData sees it.
        this.allowOnChangeOnce();
        this.updateButtonAndData();
        // When the control lives in an exploding list row, the new value is pushed back into that
        // row's adapter unless stopUpdateAdapter is set.
        if (parentDataView != null && parentDataView instanceof ListExplodingRowView && !stopUpdateAdapter)
        {
            ((ListExplodingRowView)parentDataView).updateAdapterValues();
        }
    }

}
