/*
 * A TextView that grows by adding a line at either end, each joined to the existing text by a
 * newline.
 */
package nl.evderio.droidstumbler;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollView extends TextView{
	public ScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void appendText(String text)
	{
		setText(getText() + "\n" + text);
	}
	public void prependText(String text)
	{
		setText(text + "\n" + getText());
	}
}
