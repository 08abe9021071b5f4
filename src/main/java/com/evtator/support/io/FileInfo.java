package com.evtator.support.io;

import java.io.File;
import java.io.Serializable;

/**
 * Simple file info object for transferring file information to web or other locations where
 * dealing directly with files is not beneficial.<br>
 * Can safely be serailized in session objects.
 */
public class FileInfo implements Serializable
{
	private static final long serialVersionUID = 7063591074374078714L;
	private boolean exists;
	private long lastModified;
	/**
	 * Stays -1 when the file is null or missing; lastModified then stays 0.
	 */
	private long length = -1;

	public FileInfo(File file)
	{
		if (file != null && file.exists())
		{
			exists = true;
			lastModified = file.lastModified();
			length = file.length();
		} else
		{
			exists = false;
		}
	}

	/**
	 * Values are stored as given, with no consistency check between them.
	 */
	public FileInfo(boolean exists, long lastModified, long length)
	{
		this.exists = exists;
		this.lastModified = lastModified;
		this.length = length;
	}

	public boolean exists()
	{
		return exists;
	}

	public long getLastModified()
	{
		return lastModified;
	}

	public long getLength()
	{
		return length;
	}
}
