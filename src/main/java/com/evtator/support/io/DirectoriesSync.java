/*
 * Mirrors one source file or directory tree into a destination as a fork/join task. For a
 * directory, destination entries absent from the source are deleted first, then one subtask per
 * source entry is run and joined. For a file, the destination is copied over when missing or
 * different in modification time or length. The consumer then receives the destination for each
 * source file, whether copied or not. Unlike the merge variant there are no veto callbacks and no
 * catch-all, so exceptions from listing reach the caller.
 */
package com.evtator.support.io;

import com.evtator.support.util.logging.ContextLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.RecursiveAction;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

/**
 * One-way mirror of source into destination. Subdirectories are handled by subtasks that are
 * joined before compute returns.
 */
public class DirectoriesSync extends RecursiveAction {
    private static final Logger log = ContextLogger.getLogger(DirectoriesSync.class);

    private final File source;
    private final File destination;

    private final Consumer<File> targetFileConsumer;

    public DirectoriesSync(File source, File destination, Consumer<File> targetFileConsumer) {
        this.source = source;
        this.destination = destination;
        this.targetFileConsumer = targetFileConsumer;
    }

    @Override
    public void compute() {
        if (source.isDirectory()) {
            if (!destination.isDirectory()) {
                // If destination is a file, delete it - missing file is natural thing for directory
                //noinspection ResultOfMethodCallIgnored
                destination.delete();
            }
            if (!destination.exists()) {
                //noinspection ResultOfMethodCallIgnored
                destination.mkdirs();
            }
            String[] sources = source.list();
            Set<String> sourceNames = new HashSet<>(Arrays.asList(sources));
            String[] dests = destination.list();
            // All stale entries are removed before any subtask starts.
            for (String fileName : dests) {
                if (!sourceNames.contains(fileName)) {
                    delete(new File(destination, fileName));
                }
            }
            // One subtask per source entry, each mirroring into the destination entry of the same
            // name.
            List<DirectoriesSync> tasks = new ArrayList<>();
            for (String fileName : sources) {
                tasks.add(new DirectoriesSync(new File(source, fileName), new File(destination, fileName), targetFileConsumer));
            }
            invokeAll(tasks);
        } else {
            if (destination.isDirectory()) {
                delete(destination);
            }
            if (destination.exists()) {
                if (source.lastModified() != destination.lastModified() ||
                        source.length() != destination.length()) {
                    copy(source, destination);
                }
            } else {
                copy(source, destination);
            }
            // Called for every file, including unchanged ones and ones whose copy failed and was
            // only logged.
            if (targetFileConsumer != null) {
                targetFileConsumer.accept(destination);
            }
        }
    }

    /**
     * An IOException is logged at WARNING and swallowed, so the consumer is still called
     * afterwards.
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
        FileBase.deleteAll(file);
    }

}
