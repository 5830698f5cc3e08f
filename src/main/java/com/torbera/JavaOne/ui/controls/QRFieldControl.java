/*
 * Renders the control's text value as a QR code image and keeps the raw text as the control's
 * value. setValue encodes non-empty text into a square bitmap in the inherited image view. Empty
 * or null text goes to the base image behavior instead. setDefault defers to that default image
 * only while no text has been set.
 */
package com.torbera.JavaOne.ui.controls;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.torbera.JavaOne.configobjects.Control;
import com.torbera.JavaOne.controller.AppController;
import com.torbera.JavaOne.datatable.IContextValues;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.activity.R;
import com.torbera.JavaOne.ui.views.RelativeDataView;
import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.zxing.encode.EncodeBitmap;

public class QRFieldControl extends ImageControl
{

    public QRFieldControl(BaseActivity activity, Control controlConfig, RelativeDataView parentDataView)
    {
        super(activity, controlConfig, parentDataView);
    }


    @Override
    public void setDefault()
    {
        // Skipping the base default once text is present keeps a generated QR image from being
        // replaced by the default image.
        if (codeRawText == null || codeRawText.length() <= 0)
        {
            super.setDefault();
        }
    }

    @Override
    public void setContextValues(IContextValues contextValues)
    {
        // Only stores the context values and does not call the base implementation.
        mContextValues = contextValues;
    }

    private String codeRawText;
    @Override
    public void setValue(String data)
    {
        // Stored before encoding, so getValue returns the text even if encoding fails.
        codeRawText = data;
        //If data is not available, we need to call super to load the default image.
        if(data != null && data.length() > 0)
        {
            int width = getPrescribedSize()[0];

            // A prescribed width of 0 falls back to 70% of the smaller screen side; for example,
            // 720x1280 gives 504, and the bitmap is 504x504.
            if (width == 0)
            {
                // Default to 70% of the smaller screen dimension
                if (activity.getWidth() < activity.getHeight())
                {
                    width = (int) (activity.getWidth() * 70 * 0.01);
                }
                else
                {
                    width = (int) (activity.getHeight() * 70 * 0.01);
                }
            }
            try
            {
                Bitmap encodedBitmap = EncodeBitmap.encodeAsBitmap(
                                codeRawText, BarcodeFormat.QR_CODE, width, width);

                // A null bitmap leaves the current image unchanged.
                if (encodedBitmap != null)
                {
                    mImageView.setImageBitmap(encodedBitmap);
                    mImageView.invalidate();
                    mImageView.requestLayout();
                }
            }
            catch (Exception e)
            {
                PyxisLog.e("Pyxis", "Exception encountered when encoding QRCode bitmap: " + e.toString());
                // While the parent is still adding controls, the error dialog is deferred until
                // creation finishes; otherwise it is shown immediately.
                if (!parentDataView.isFinishedAddingControls())
                {
                    activity.showErrorDialogAfterCreate("", AppController.getAppContext().getString(R.string.qrcode_fail_generate));
                }
                else
                {
                    activity.showErrorDialog("", AppController.getAppContext().getString(R.string.qrcode_fail_generate));
                }
            }
        }
        else
        {
        super.setValue(data);
        }
    }

    @Override
    public String getValue()
    {
        return codeRawText;
    }


}
