/*
 * Saves a named variable to, or loads it from, the activity's private preferences, keyed by the
 * resolved value's name and stored as text.
 */
package com.zenrotec.coppercubeplayer;

import android.content.Context;
import android.content.SharedPreferences;

public final class PersistVariableAction extends Behavior
{
	/**
	 * Whether to load or save the variable
	 */
	public boolean load;
	
	/**
	 * Name of the variable to persist, either read/write.
	 */
	public String variableName;

	@Override
	public final Behavior copyFor(final int oldIndex, final int newIndex)
	{
		final PersistVariableAction result = new PersistVariableAction();
		result.load = load;
		result.variableName = variableName;
		
		return result;
	}

	@Override
	public final void apply(final SceneNode node, final SceneManager sceneManager)
	{
		if (variableName == null || variableName.equals(""))
			return;

		// The load flag is passed on to the lookup as well; when no value is resolved, nothing is
		// read or written.
		final DynamicValue dv = DynamicValue.getValue(variableName, load, sceneManager);

		if (dv == null)
			return;

		try
		{
			if (load)
			{
				SharedPreferences pref = CopperCubePlayerActivity.instance.getPreferences(Context.MODE_PRIVATE);
				// A missing key yields the empty string, which is then written into the variable.
				String val = pref.getString(dv.getName(), "");
				if (val != null)
					dv.setString(val);
			}
			else
			{
				SharedPreferences pref = CopperCubePlayerActivity.instance.getPreferences(Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = pref.edit();
				edit.putString(dv.getName(), dv.toText());
				// commit writes synchronously; a failure in either branch is only printed.
				edit.commit();
			}
		}
		catch(Exception e)
		{
			System.out.println("error loading/saving data " + e);
		}
	}
}
