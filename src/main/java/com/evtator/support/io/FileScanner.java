/*
 * Keeps an in-memory tree of the files and directories under one or more roots and, on each scan,
 * reports which entries are new, modified or removed since the previous scan. A scan runs as
 * prepareScan, then scan on each root, then finishScan with the same checkTime; the refresh
 * methods do all three. Each record is stamped with the checkTime of the last scan that saw it,
 * and finishScan drops every record not stamped by the current scan. A regex filter limits which
 * children are descended into, testing directories by absolute path and files by name.
 */
package com.evtator.support.io;

import java.io.File;
import java.io.FileFilter;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileScanner {
	/**
	 * Every known record keyed by absolute path, across all roots; it outlives single scans and is
	 * pruned only by finishScan.
	 */
	private Hashtable<String, FileRecord> fileRecordMap;

	/**
	 * Per-scan change lists, replaced with fresh empty vectors by prepareScan and filled by
	 * checkFile and finishScan.
	 */
	private Vector<FileRecord> newFileRecords;
	private Vector<FileRecord> modifiedFileRecords;
	private Vector<FileRecord> removedFileRecords;

	/**
	 * True after finishScan when any of the three change lists is non-empty; reset to false by
	 * prepareScan.
	 */
	private boolean didChange;

	private RegexFilter regexFilter;

	/**
	 * One scanned file or directory, linked to its parent record and, for directories, to its
	 * children by name.
	 */
	public class FileRecord {
		String path;
		String name;
		boolean isDirectory;

		FileRecord parent;

		FileURL fileURL;

		// file timestamps in ms
		long modified;
		/**
		 * The checkTime of the last scan that reached this entry; finishScan removes the record
		 * when this is older than the current checkTime.
		 */
		long checked;
		/**
		 * The checkTime of the scan that first saw this entry or last saw its timestamp increase.
		 */
		long modifiedDetected;

		/**
		 * Children keyed by file name; null for plain files, so getChilds can tell a file (null)
		 * from an empty directory (empty array).
		 */
		Hashtable<String, FileRecord> childs;

		public FileRecord(FileRecord parent, FileURL fileURL, long checked) {
			this.path = fileURL.getAbsolutePath();
			this.name = fileURL.getName();
			this.isDirectory = fileURL.isDirectory();
			this.modified = fileURL.lastModified();

			this.parent = parent;

			this.fileURL = fileURL;

			this.checked = checked;
			this.modifiedDetected = checked;

			if (isDirectory) {
				this.childs = new Hashtable<String, FileRecord>();
			} else {
				this.childs = null;
			}
		}

		public String getPath() {
			return this.path;
		}

		public long getChecked() {
			return this.checked;
		}

		public FileURL getFileURL() {
			return this.fileURL;
		}

		public boolean isDirectory() {
			return this.isDirectory;
		}

		public String getKey() {
			return this.path;
		}

		public long getModified() {
			return this.modified;
		}

		public long getModifiedDetected() {
			return this.modifiedDetected;
		}

		public String getName() {
			return this.name;
		}

		public FileRecord getParent() {
			return this.parent;
		}

		/**
		 * Returns a new array built from the current children, so later scans do not change an
		 * array already handed out.
		 */
		public FileRecord[] getChilds() {
			if (this.childs != null) {
				return this.childs.values().toArray(new FileRecord[0]);
			}
			return null;
		}

		@Override
		public String toString() {
			return path;
		}
	}

	/**
	 * Decides which directory entries listFiles hands to scan; the root passed to scan is never
	 * filtered.
	 */
	private class RegexFilter implements FileFilter {
		private Pattern excludeFilePattern;
		private Pattern includeFilePattern;
		private Pattern excludeDirectoryPattern;
		private Pattern includeDirectoryPattern;

		private RegexFilter(String excludeFilePatternExpr, String includeFilePatternExpr, String excludeDirectoryPatternExpr, String includeDirectoryPatternExpr) {
			if (excludeFilePatternExpr != null) {
				this.excludeFilePattern = Pattern.compile(excludeFilePatternExpr);
			}
			if (includeFilePatternExpr != null) {
				this.includeFilePattern = Pattern.compile(includeFilePatternExpr);
			}
			if (excludeDirectoryPatternExpr != null) {
				this.excludeDirectoryPattern = Pattern.compile(excludeDirectoryPatternExpr);
			}
			if (includeDirectoryPatternExpr != null) {
				this.includeDirectoryPattern = Pattern.compile(includeDirectoryPatternExpr);
			}
		}

		/**
		 * Exclusion wins over inclusion, and both need a whole-string match; a null include
		 * pattern accepts everything not excluded. For example, with the main demo patterns a
		 * directory at /a/SVN is rejected, and report.xml is accepted while report.txt is not.
		 */
		@Override
		public boolean accept(File file) {
			if (file.isDirectory()) {
				String absPath = file.getAbsolutePath();
				if (excludeDirectoryPattern != null) {
					Matcher matcher = excludeDirectoryPattern.matcher(absPath);
					if (matcher.matches()) {
						return false;
					}
				}
				if (includeDirectoryPattern != null) {
					Matcher matcher = includeDirectoryPattern.matcher(absPath);
					return matcher.matches();
				}
			} else {
				String fileName = file.getName();
				if (excludeFilePattern != null) {
					Matcher matcher = excludeFilePattern.matcher(fileName);
					if (matcher.matches()) {
						return false;
					}
				}
				if (includeFilePattern != null) {
					Matcher matcher = includeFilePattern.matcher(fileName);
					return matcher.matches();
				}
			}
			return true;
		}
	}

	/**
	 * Any pattern may be null to skip that test; a malformed expression makes Pattern.compile
	 * throw here rather than during a scan.
	 */
	public FileScanner(String excludeFilePatternExpr, String includeFilePatternExpr, String excludeDirectoryPatternExpr, String includeDirectoryPatternExpr) {
		this.regexFilter = new RegexFilter(excludeFilePatternExpr, includeFilePatternExpr, excludeDirectoryPatternExpr, includeDirectoryPatternExpr);

		fileRecordMap = new Hashtable<String, FileRecord>();

		newFileRecords = new Vector<FileRecord>();
		modifiedFileRecords = new Vector<FileRecord>();
		removedFileRecords = new Vector<FileRecord>();

		didChange = false;
	}

	public FileRecord getFileRecord(String path) {
		return fileRecordMap.get(path);
	}

	public FileRecord getFileRecord(File file) {
		return fileRecordMap.get(file.getAbsolutePath());
	}

	public FileRecord[] getFileRecords() {
		return fileRecordMap.values().toArray(new FileRecord[0]);
	}

	public FileRecord[] getNewFiles() {
		return newFileRecords.toArray(new FileRecord[0]);
	}

	public FileRecord[] getModifiedFiles() {
		return modifiedFileRecords.toArray(new FileRecord[0]);
	}

	public FileRecord[] getRemovedFiles() {
		return removedFileRecords.toArray(new FileRecord[0]);
	}

	public boolean isChanged() {
		return didChange;
	}

	/**
	 * All roots share one record map and one checkTime, so a root left out of this array is
	 * reported as removed, along with everything below it.
	 */
	public void refresh(File[] files, long checkTime) {
		prepareScan();
		for (int i = 0; files != null && i < files.length; i++) {
			scan(null, files[i], checkTime);
		}
		finishScan(checkTime);
	}

	/**
	 * Returns the root's record, or null when the root does not exist.
	 */
	public FileRecord refresh(File file, long checkTime) {
		prepareScan();
		FileRecord root = scan(null, file, checkTime);
		finishScan(checkTime);
		return root;
	}

	/**
	 * Must run before scan, or the change lists still hold the previous scan's entries.
	 */
	public void prepareScan() {
		newFileRecords = new Vector<FileRecord>();
		modifiedFileRecords = new Vector<FileRecord>();
		removedFileRecords = new Vector<FileRecord>();

		didChange = false;
	}

	/**
	 * A directory's record is made before its children are visited so they can be linked into its
	 * childs map; records are pre-order and depth-first.
	 */
	public FileRecord scan(FileRecord parent, File file, long checkTime) {
		if (file.isDirectory()) {
			FileRecord newParent = checkFile(parent, file, checkTime);
			// listFiles returns null when the directory cannot be read, which the loop guard
			// treats as having no children.
			File[] files = file.listFiles(regexFilter);
			for (int i = 0; files != null && i < files.length; i++) {
				scan(newParent, files[i], checkTime);
			}
			return newParent;
		} else {
			return checkFile(parent, file, checkTime);
		}
	}

	/**
	 * Creates or updates the record for one path and returns it, or returns null when the path no
	 * longer exists, leaving any old record unstamped so finishScan removes it. A new record is
	 * linked into its parent only at creation; an existing record keeps its original parent.
	 */
	private FileRecord checkFile(FileRecord parent, File file, long checkTime) {
		String filePath = file.getAbsolutePath();

		FileRecord fileRecord = fileRecordMap.get(filePath);
		if (file.exists()) {
			// When a path switches between file and directory, the old record is reported as
			// removed and a fresh record replaces it under the same path.
			if (fileRecord != null && fileRecord.isDirectory != file.isDirectory()) {
				// fallback remove directory <-> file
				removedFileRecords.add(fileRecord);
				fileRecord = null;
			}
			long modified = file.lastModified();
			if (fileRecord == null) {
				fileRecord = new FileRecord(parent, new FileURL(file), checkTime);
				fileRecordMap.put(filePath, fileRecord);
				newFileRecords.add(fileRecord);
				if (parent != null) {
					parent.childs.put(fileRecord.name, fileRecord);
				}
			} else {
				// Only files are checked, and only a newer timestamp counts: stored 1000, disk
				// 2000 gives modified 2000 and modifiedDetected set to checkTime; a timestamp
				// moving back to 500 is not reported.
				if (!fileRecord.isDirectory && modified > fileRecord.modified) {
					fileRecord.modified = modified;
					fileRecord.modifiedDetected = checkTime;
					modifiedFileRecords.add(fileRecord);
				}
				// Stamping marks the record as seen, so finishScan keeps it.
				fileRecord.checked = checkTime;
			}
			return fileRecord;
		}
		return null;
	}

	/**
	 * checkTime has to be greater than the previous scan's, or records missed this time would
	 * still look current and never be removed.
	 */
	public void finishScan(long checkTime) {
		FileRecord[] fileRecords = fileRecordMap.values().toArray(new FileRecord[0]);
		for (int i = 0; i < fileRecords.length; i++) {
			FileRecord fileRecord = fileRecords[i];
			// For example, a record stamped 1000 by the last scan and not reached by this one at
			// 2000 is removed; children of a vanished directory are unstamped too, so each is
			// removed and reported on its own.
			if (fileRecord.checked < checkTime) {
				removedFileRecords.add(fileRecord);
				fileRecordMap.remove(fileRecord.path);
				if (fileRecord.parent != null) {
					fileRecord.parent.childs.remove(fileRecord.name);
				}
			}
		}
		if (newFileRecords.size() > 0 || modifiedFileRecords.size() > 0 || removedFileRecords.size() > 0) {
			didChange = true;
		}
	}

	/**
	 * Lists each record's path on its own line, followed for directories by their child names in
	 * brackets.
	 */
	public String dump() {
		StringBuffer sb = new StringBuffer();
		FileRecord[] f = getFileRecords();
		FileRecord[] c;
		for (int i = 0; i < f.length; i++) {
			sb.append(f[i].toString());
			c = f[i].getChilds();
			if (c != null) {
				sb.append(" [");
				for (int j = 0; j < c.length; j++) {
					if (j != 0) sb.append(", ");
					sb.append(c[j].name);
				}
				sb.append("]");
			}
			sb.append("\n");
		}
		return sb.toString();
	}

	/**
	 * Lists the current scan's changes as lines prefixed "new", "modified" or "removed", in that
	 * order.
	 */
	public String dumpChanges() {
		StringBuffer sb = new StringBuffer();
		FileRecord[] f;
		f = getNewFiles();
		for (int i = 0; i < f.length; i++) {
			sb.append("new ");
			sb.append(f[i].toString());
			sb.append("\n");
		}
		f = getModifiedFiles();
		for (int i = 0; i < f.length; i++) {
			sb.append("modified ");
			sb.append(f[i].toString());
			sb.append("\n");
		}
		f = getRemovedFiles();
		for (int i = 0; i < f.length; i++) {
			sb.append("removed ");
			sb.append(f[i].toString());
			sb.append("\n");
		}
		return sb.toString();
	}

	/**
	 * Demo loop that rescans the working directory every ten seconds, keeping only .xml files and
	 * skipping directories whose path ends in /.rsrc or /SVN, and prints timings, the tree and the
	 * changes.
	 */
	public static void main(String[] args) {
		FileScanner t = new FileScanner(null, ".*\\.xml$", ".*/\\.rsrc$|.*/SVN$", null);

		File dir = new File(".");
		while (true) {
			long d = System.currentTimeMillis();
			long checkTime = System.currentTimeMillis();
			t.refresh(dir, checkTime);
			d = System.currentTimeMillis() - d;
			System.out.println("checked " + t.fileRecordMap.size() + " in " + d + " ms");

			d = System.currentTimeMillis();
			t.finishScan(checkTime);
			d = System.currentTimeMillis() - d;
			System.out.println("checkRemoved in " + d + " ms");

			System.out.println(t.dump());
			System.out.println(t.dumpChanges());
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) { }
		}
	}
}
