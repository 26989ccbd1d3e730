/*
 * Extracts named entries of an APK, opened as a JarFile, to files on disk in parallel. Extract
 * hands the work to a background thread, which submits one DecompressFileTask per entry to a fixed
 * thread pool shared by every reader. That thread waits for all the tasks and reports once through
 * ExtractionProgress.ExtractionFinished, with null on success or the error text on failure. Calls
 * go CreateApkReader, then Extract, then Dispose.
 */
package ru.qualevo.assetmanager;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.jar.JarFile;

public class ApkReader
{
    @SuppressWarnings("StaticFieldLeak")
    private static ExecutorService executor;
    private static int maxConcurrentOperations = 4;
    private String apkPath;
    private int bufferSize;

    private JarFile file;

    public static ApkReader CreateApkReader(String apk, int buffer, int concurrentOperations) throws Throwable
    {
        JarFile file = new JarFile(apk);
        // The pool is static: it is built on first use and rebuilt only when the requested size
        // changes, so sizes 4, 4, 2 build it, keep it, then replace it; shutdown lets tasks
        // already queued on the old pool finish.
        if (maxConcurrentOperations != concurrentOperations || executor == null)
        {
            maxConcurrentOperations = concurrentOperations;
            if (executor != null)
                executor.shutdown();
            executor = Executors.newFixedThreadPool(maxConcurrentOperations);
        }
        return new ApkReader(file, apk, buffer);
    }

    private ApkReader(JarFile file, String apk, int buffer)
    {
        this.file = file;
        this.apkPath = apk;
        this.bufferSize = buffer;
    }

    private void ExtractImplementation(final String[] entries, final String[] paths, final ExtractionProgress progress)
    {
        try
        {
            if (file == null)
                throw new Exception("Disposed ApkReader is used");
            // paths must hold an element for each element of entries, matched by index.
            @SuppressWarnings("unchecked") Future<Object>[] futures = (Future<Object>[])new Future[entries.length];
            // Start the queue
            for (int i = 0; i < entries.length; i++)
            {
                Callable<Object> task = new DecompressFileTask(file, entries[i], paths[i], bufferSize, progress);
                futures[i] = executor.submit(task);
            }

            StringBuilder builder = null;
            // Ensure everything was decompressed
            for (int i = 0; i < entries.length; i++)
            {
                try
                {
                    // A failed task does not stop the wait: every remaining future is still
                    // joined, and each failure adds one message, with newlines between messages.
                    futures[i].get();
                }
                catch (Throwable e)
                {
                    if (builder == null)
                    {
                        builder = new StringBuilder();
                        builder.append(String.format(
                                "File %s Entry %s failed to decompress to %s with exception\n%s",
                                apkPath,
                                entries[i],
                                paths[i],
                                e));
                    }
                    else
                    {
                        builder.append(String.format(
                                "\nFile %s Entry %s failed to decompress to %s with exception\n%s",
                                apkPath,
                                entries[i],
                                paths[i],
                                e));
                    }
                }
            }
            if (builder != null)
                throw new Exception("Extraction failed\n" + builder.toString());
        }
        catch (Throwable e)
        {
            // Buffers pooled by the tasks are dropped once the batch ends, on both the failure
            // path and the success path.
            DecompressFileTask.FreeBuffers();
            progress.ExtractionFinished(e.toString());
            return;
        }
        DecompressFileTask.FreeBuffers();
        progress.ExtractionFinished(null);
    }
    
    /**
     * Returns at once; the caller follows the work through the returned progress object.
     */
    public ExtractionProgress Extract(final String[] entries, final String[] paths) throws Throwable
    {
        final ExtractionProgress progress = new ExtractionProgress();
        new Thread()
        {
            @Override
            public void run()
            {
                ExtractImplementation(entries, paths, progress);
            }
        }.start();
        return progress;
    }

    public void Dispose() throws Throwable
    {
        try
        {
            file.close();
        }
        finally
        {
            // The field is cleared even if close throws, so a later Extract reports the
            // disposed-reader error through progress instead of reading the closed file.
            file = null;
        }
    }
}
