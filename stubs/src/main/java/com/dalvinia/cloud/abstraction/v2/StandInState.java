/*
 * Stand-in for the state that the cloud services (EC2, S3, Azure Resource Manager) keep on their side. It is part of
 * the stand-ins for the maker's private SDK bundles (com.dalvinia.awssdkv2, com.dalvinia.azuresdk): the stand-in
 * adapters keep their resources in JSON files under the preferences folder, so they outlast one adapter object and
 * one run.
 */
package com.dalvinia.cloud.abstraction.v2;

import com.aldelix.trainer.model.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads and writes the JSON state files of the cloud stand-ins. Callers hold {@link #LOCK} around a read, change and
 * write.
 */
public final class StandInState
{
	/**
	 * Held around every read-change-write of a state file.
	 */
	public static final Object LOCK = new Object();

	private StandInState()
	{
	}

	/**
	 * @return The folder of the stand-ins' state: "cloud-stand-ins" in the preferences folder.
	 */
	public static File getFolder()
	{
		return new File(SystemProperties.getPreferencesFileLocation(), "cloud-stand-ins");
	}

	/**
	 * @return A name that is safe as one file name part, e.g. an access key.
	 */
	public static String fileName(String name)
	{
		if(name == null || name.isEmpty())
			return "default";
		return name.replaceAll("[^A-Za-z0-9_.-]", "_");
	}

	/**
	 * @return The state stored in the file, or null if there is none yet.
	 */
	public static JSONObject read(File file)
	{
		if(!file.isFile())
			return null;
		try
		{
			return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		}
		catch(IOException e)
		{
			throw new IllegalStateException("unable to read " + file, e);
		}
	}

	/**
	 * Replaces the file's content with the state, through a temporary file.
	 */
	public static void write(File file, JSONObject state)
	{
		try
		{
			Files.createDirectories(file.getParentFile().toPath());
			File temp = new File(file.getPath() + ".tmp");
			Files.write(temp.toPath(), state.toString(1).getBytes(StandardCharsets.UTF_8));
			Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch(IOException e)
		{
			throw new IllegalStateException("unable to write " + file, e);
		}
	}

	/**
	 * @return The object of the array whose "id" is the given one, or null.
	 */
	public static JSONObject find(JSONArray array, String id)
	{
		for(int i = 0; i < array.length(); i++)
			if(array.getJSONObject(i).optString("id").equals(id))
				return array.getJSONObject(i);
		return null;
	}

	/**
	 * @return A new ID with the prefix, e.g. "i-00000000000000004", from the state's counter.
	 */
	public static String nextId(JSONObject state, String prefix)
	{
		long next = state.optLong("next", 1);
		state.put("next", next + 1);
		return prefix + String.format("%017x", next);
	}

	/**
	 * @return True if every entry of the wanted map is in the tags.
	 */
	public static boolean hasTags(JSONObject tags, Map<String, String> wanted)
	{
		for(Map.Entry<String, String> entry : wanted.entrySet())
			if(tags == null || !entry.getValue().equals(tags.optString(entry.getKey(), null)))
				return false;
		return true;
	}

	/**
	 * @return The tags as a map.
	 */
	public static Map<String, String> toMap(JSONObject tags)
	{
		Map<String, String> result = new LinkedHashMap<String, String>();
		if(tags != null)
			for(Iterator<String> it = tags.keys(); it.hasNext();)
			{
				String key = it.next();
				result.put(key, tags.getString(key));
			}
		return result;
	}
}
