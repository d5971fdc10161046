/*
 * Pairs a prompt ID with a Properties table of key-to-answer values; adding an answer for a key
 * that already exists overwrites the earlier one.
 */
package com.novell.idm.rcp.prompts;

import java.util.Properties;

public class PromptsResponse
{
	String m_promptID;
	Properties m_prompts;
	
	public PromptsResponse(String promptID)
	{
		super();
		m_promptID = promptID;
		m_prompts = new Properties();
	}
	
	public void addPrompt(String key, String value)
	{
		m_prompts.put(key, value);
	}
	
	public String getValue(String key)
	{
		return (String)m_prompts.get(key);
	}
	
	public Properties getPrompts()
	{
		return m_prompts;
	}

	public String getPromptID()
	{
		return m_promptID;
	}

}
