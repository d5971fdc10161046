package com.novell.core.versioncontrol.svn.impl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.eclipse.swt.widgets.Display;

/**
 * Invokes a prompt method synchronously on the display thread and hands its result back to the
 * calling thread. Without a display the method is invoked on the calling thread.
 */
class PromptRunnable<T> implements Runnable
{
	private Object m_target;
	private Method m_method;
	private Object[] m_args;
	private T m_result;
	private RuntimeException m_exception;

	public PromptRunnable(Object target, Method method, Object[] args)
	{
		m_target = target;
		m_method = method;
		m_args = args;
	}

	/**
	 * An unchecked exception of the invoked method is rethrown here.
	 */
	public T invoke(Display display)
	{
		if (display == null)
			run();
		else
			display.syncExec(this);

		if (m_exception != null)
			throw m_exception;
		return m_result;
	}

	@SuppressWarnings("unchecked")
	public void run()
	{
		try
		{
			m_result = (T) m_method.invoke(m_target, m_args);
		}
		catch (InvocationTargetException e)
		{
			m_exception = e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
		}
		catch (IllegalAccessException e)
		{
			m_exception = new IllegalStateException(e);
		}
	}
}
