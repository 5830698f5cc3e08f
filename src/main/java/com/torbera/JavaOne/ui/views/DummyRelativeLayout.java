package com.torbera.JavaOne.ui.views;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.torbera.JavaOne.ui.activity.BaseActivity;

import java.util.ArrayList;

/**
 * Placeholder that takes a title view's height and links to parent and child dummies so sticky
 * title heights can be stacked.
 */
public class DummyRelativeLayout extends RelativeLayout {
	  private RelativeDataView immediateDataView;
	  private DummyRelativeLayout parentDummy;
	  ArrayList<DummyRelativeLayout> dummyChildren;
	  RelativeLayout titleView;
	  RelativeLayout regionContents;
	  /**
	   * -1 marks the ancestry height as not yet computed.
	   */
	  private int totalAncestryHeight = -1;
	  public boolean stickyTitle;
	  public boolean isScreenHostTitle;
	  BaseActivity baseActivity;
	  private int lastScrollChangeTop;
	  
	  public DummyRelativeLayout(Context context, RelativeLayout relatedTitle, RelativeLayout relatedContents, boolean isTitleSticky, boolean isScreenHostTitle)
	  {
	    super(context);
	    titleView = relatedTitle;
	    this.regionContents = relatedContents;
	    stickyTitle = isTitleSticky;
	    this.isScreenHostTitle = isScreenHostTitle;
	    this.dummyChildren = new ArrayList<DummyRelativeLayout>();
	  }
	  
	  @Override
	  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	  {
	    // super runs first so a width is measured; the height is then replaced with titleView's
	    // measured height, which is 0 or stale unless titleView was measured first.
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	    if(titleView != null)
	    {
	      //Force the view to take on the heightSize of the real cloned titleView
	      setMeasuredDimension(getMeasuredWidth(), titleView.getMeasuredHeight());
	      //Make sure the dummy view takes on the complete width
	      ViewGroup.LayoutParams params = titleView.getLayoutParams();
	      if(params != null){ params.width = getMeasuredWidth();}
	    }
	  }
	  
	  public RelativeLayout getTitleView(){
		  return titleView;
	  }
	  
	  public RelativeLayout getContents(){
		  return regionContents;
	  }
	  
	public int getLastScrollChangeTop(){
		return lastScrollChangeTop;
	}
	
	/*
	 * Top recorded by the most recent scroll change.
	 */
	public void setLastScrollChangeTop(int input){
		lastScrollChangeTop = input;
	}
	
    /*
     * Offset of this dummy, taken from the host top of the immediate data view.
     * Returns 0 when there is no data view or it is not attached to a host.
     */
    public int getAboveSiblingOffset(){
    	int offSetCumulative = 0;
    	
    	if(immediateDataView == null){
    		return offSetCumulative;
    	}
		if(immediateDataView.getBaseView() == null || immediateDataView.getBaseView().host == null){
			//The view is not properly attached to the view heirarchy. Return 0
			return offSetCumulative;
		}
		offSetCumulative += immediateDataView.getHostTop();
    	return offSetCumulative;
    }

	/*
     * Set by the instantiating class.
     */
    public void setImmediateDataView(RelativeDataView dataView){
      immediateDataView = dataView;
    }

	/*
	 * Only set if one is found
	 */
	public void setDummyParent(DummyRelativeLayout dummyTitleView)
	{
		this.parentDummy = dummyTitleView;
	}
	
	public DummyRelativeLayout getDummyParent()
	{
		return parentDummy;
	}

	/*
	 * Add up my height AND my parent's height
	 * 
	 * First, check if you have a parentDummy, if you do, this method will call
	 * down the chain for your parentDummy's ancestryHeight
	 */
	public int getAncestryHeight(){

		// Computed once and cached, so later changes to this height or to parentDummy are not
		// picked up. E.g. sticky at 40 with a parent total of 60 gives 100; a non-sticky dummy
		// adds only its parent's total.
		if(totalAncestryHeight == -1){

			totalAncestryHeight = 0;

			if(stickyTitle){
				totalAncestryHeight += this.getHeight();
			}

			if(parentDummy != null){
				totalAncestryHeight += parentDummy.getAncestryHeight();//get my ancestry, plus the ancestry of anyone else above me
			}
		}
		return totalAncestryHeight;
	}
	  
	public void setDummyChild(DummyRelativeLayout dummyTitleView)
	{
		// Duplicates, compared with equals, are ignored.
		if(!dummyChildren.contains(dummyTitleView))
			dummyChildren.add(dummyTitleView);
	}
	  	
	  
	 public ArrayList<DummyRelativeLayout> getDummyChildren()
	 {  
		 return this.dummyChildren;
	 }
}
