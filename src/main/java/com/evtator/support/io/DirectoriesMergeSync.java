/*
 * Merges several source trees into one destination as a fork/join task. The first source decides
 * what happens at each level. If it is a directory, the destination becomes a directory, its
 * entries found in no source directory are deleted, and one subtask per name is run and joined.
 * Each subtask gets the sources that contain that name. If it is a file, only that first source is
 * copied, when the destination is missing or differs in modification time or length. Callbacks see
 * each delete and update and can veto it. Everything runs inside doPrivileged, and any exception
 * is logged so the task still completes normally.
 */
package com.evtator.support.io;

import com.evtator.support.fj.Tuple;
import com.evtator.support.util.logging.ContextLogger;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.RecursiveAction;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

/**
 * Allows to synchronize one directory from multiple ones.
 * Source files whose modification time or length differ from the destination are copied using {@link org.apache.commons.io.FileUtils#copyFile(File, File)}.
 * Existing destination files missing in all sources are deleted.
 * Sources must not contain file and directories with the same name.
 */
public class DirectoriesMergeSync extends RecursiveAction {
    private static final Logger log = ContextLogger.getLogger(DirectoriesMergeSync.class);

    private final List<File> sources;
    private final File destination;
    /**
     * Holds the varargs array, which is empty when no callbacks are given and null only if the
     * caller passes null explicitly.
     */
    private final Function<Operation, Boolean>[] callbacks;

    /**
     * Constructor
     * @param sources list of source directories.
     *                Directory list could contain only one directory
     *                (then its files would be copied unchanged to destination),
     *                or more
     * @param destination directory to be synchronized
     * @param callbacks user suppliers receiving data about synchronization and able prevent an operation.
     *                 They are called synchronously during operation creation.
     *                 To prevent an operations they should return false
     */
    @SafeVarargs
    public DirectoriesMergeSync(List<File> sources,
                                File destination,
                                Function<Operation, Boolean>... callbacks) {
        this.sources = sources;
        this.destination = destination;
        this.callbacks = callbacks;
    }

    @Override
    public void compute() {
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
            try {
                // When one name is a file in one source and a directory in another, the earlier
                // source in the list decides. An empty list throws here and ends in the warning
                // below.
                File first = sources.get(0);
                if (first.isDirectory()) {
                    if (!destination.isDirectory()) {
                        // If destination is a file - delete it - missing file is natural thing for directory
                        //noinspection ResultOfMethodCallIgnored
                        destination.delete();
                    }
                    if (!destination.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        destination.mkdirs();
                    }
                    List<Tuple.P2<File, Set<String>>> names = new ArrayList<>(sources.size());
                    final Set<String> allNames = new HashSet<>();
                    for (File source : sources) {
                        // Sources that are plain files at this level are ignored, so only
                        // directories contribute names.
                        if (source.isDirectory()) {
                            Set<String> sourceNames = new HashSet<>(Arrays.asList(source.list()));
                            names.add(new Tuple.P2<>(source, sourceNames));
                            allNames.addAll(sourceNames);
                        }
                    }
                    // The label lets a vetoing callback skip just this entry's deletion.
                    nextFile:
                    for (String fileName : destination.list()) {
                        if (!allNames.contains(fileName)) {
                            if (callbacks != null) {
                                // A DELETE carries no source, the entry to remove, and the union
                                // of all source names.
                                Operation deleteOperation = new Operation(Operation.Type.DELETE, null, new File(destination, fileName), allNames);
                                // Callbacks run in order; the first false skips the deletion and
                                // the remaining callbacks are not called.
                                for (Function<Operation, Boolean> c : callbacks) {
                                    if (!c.apply(deleteOperation)) {
                                        continue nextFile;
                                    }
                                }
                            }
                            delete(new File(destination, fileName));
                        }
                    }
                    List<DirectoriesMergeSync> tasks = new ArrayList<>();
                    // Each child keeps the original source order. If A and B both contain x, the
                    // child sources are [A/x, B/x], so A/x decides the child's type.
                    for (String fileName : allNames) {
                        List<File> newSources = new ArrayList<>();
                        for (Tuple.P2<File, Set<String>> entry : names) {
                            File source = entry._1();
                            Set<String> sourceNames = entry._2();
                            if (sourceNames.contains(fileName)) {
                                newSources.add(new File(source, fileName));
                            }
                        }
                        tasks.add(new DirectoriesMergeSync(newSources, new File(destination, fileName), callbacks));
                    }
                    // The subtasks are joined, so compute returns with the subtree done.
                    invokeAll(tasks);
                } else {
                    if (destination.isDirectory()) {
                        delete(destination);
                    }
                    // Callbacks are asked even when the file turns out unchanged and nothing is
                    // copied.
                    boolean canCopy = canCopy(first, destination);
                    if (canCopy) {
                        if (destination.exists()) {
                            // Only time and length are compared, so equal-sized files with the
                            // same time are skipped. FileUtils.copyFile keeps the source's
                            // modification date, so a copied file matches on the next run.
                            if (first.lastModified() != destination.lastModified() ||
                                    first.length() != destination.length()) {
                                copy(first, destination);
                            }
                        } else {
                            copy(first, destination);
                        }
                    }
                }
            } catch (Exception e) {
                // Swallowed here, so invokeAll in the parent never sees the failure.
                Logger.getLogger(DirectoriesMergeSync.class.getName()).warning("Cannot merge directories! " + e);
            }
            return null;
        });
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private boolean canCopy(File srcFile, File destFile) {
        if (callbacks != null) {
            Operation operation = new Operation(Operation.Type.UPDATE, srcFile, destFile, null);
            for (Function<Operation, Boolean> c : callbacks) {
                if (!c.apply(operation)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Copy failures are logged, not rethrown, so sibling entries still proceed.
     */
    private void copy(File srcFile, File destFile) {
        if (log.isLoggable(Level.FINEST)) {
            log.finest("Copying changed file: " + srcFile.getAbsolutePath());
        }
        try {
            FileUtils.copyFile(srcFile, destFile);
        } catch (IOException e) {
            log.log(Level.WARNING, e.getMessage(), e);
        }
    }

    private void delete(File file) {
        if (log.isLoggable(Level.FINEST)) {
            log.finest("Removing file: " + file);
        }
        // Files and directories alike go to FileBase.deleteAll.
        FileBase.deleteAll(file);
    }

    /**
     * Description of a pending change handed to callbacks. UPDATE sets source and destination and
     * leaves the name set null; DELETE leaves source null and carries the set of names found in
     * the sources.
     */
    public static class Operation {
        public final Type type;
        public final File source;
        public final File destination;
        public final Set<String> directoryFileNames;

        public enum Type {UPDATE, DELETE}

        Operation(Type type, File source, File destination, Set<String> directoryFileNames) {
            this.type = type;
            this.source = source;
            this.destination = destination;
            this.directoryFileNames = directoryFileNames;
        }
    }
}
