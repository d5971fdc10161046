/*
 * Holds the answered prompts of one package, keyed by prompt ID in the order each ID was first
 * added. addPrompt finds the prompt's PromptsResponse or creates one, and the getters return
 * lookups or the live key set.
 */
package com.novell.idm.rcp.prompts;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Set;

public class PackagePromptsResponse
{
	HashMap<String, PromptsResponse> m_promptsResponse;
	String m_packageID;
	
	public PackagePromptsResponse(String packageID)
	{
		super();
		m_packageID = packageID;
		m_promptsResponse = new LinkedHashMap<String, PromptsResponse>();
	}
	
	public String getPackageID()
	{
		return m_packageID;
	}

	public Properties getPrompts(String promptID)
	{
		PromptsResponse pr = m_promptsResponse.get(promptID);
		if(pr != null)
		{
			return pr.getPrompts();
		}
		
		return null;
	}
	
	/**
	 * Putting an existing ID back into the LinkedHashMap does not change its position, so order
	 * stays that of the first answer.
	 */
	public void addPrompt(String promptID, String key, String value)
	{
		PromptsResponse pr = m_promptsResponse.get(promptID);
		
		if(pr == null)
			pr = new PromptsResponse(promptID);
		
		pr.addPrompt(key, value);
		
		m_promptsResponse.put(promptID, pr);
	}
	
	/**
	 * Replaces any response already stored under promptID.
	 */
	public void addPromptResponse(String promptID, PromptsResponse pr)
	{
		m_promptsResponse.put(promptID, pr);
	}
	
	public Set<String> getAllPromptsResponse()
	{
		return m_promptsResponse.keySet();
		
	}
}
