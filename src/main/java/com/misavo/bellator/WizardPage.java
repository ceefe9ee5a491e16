package com.misavo.bellator;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * A page of the USB setup wizard: its buttons either open another page or close this one.
 */
public class WizardPage
	extends Activity
{
	/**
	 * A null intent leaves the view without a target.
	 */
	protected void setOnClickIntent( final int id, final Intent intent )
	{
		// The listener keeps this intent and starts it again on every tap.
		if( intent != null )
		{
			// The layout must be set before this call, or findViewById returns null.
			findViewById( id ).setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick( final View view )
					{
						startActivity( intent );
					}
				}
			);
		}
	}

	protected void setOnClickFinish( final int id )
	{
		findViewById( id ).setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick( final View view )
				{
					finish();
				}
			}
		);
	}
}
