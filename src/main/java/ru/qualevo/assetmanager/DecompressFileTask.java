/*
 * Copies one jar entry to a destination file in chunks, writing to path plus ".tmp" first and
 * renaming it into place only after the whole entry has been read. Byte buffers come from a static
 * queue shared by all tasks: each call takes one or allocates one and returns it in the finally
 * block, and the reader clears the queue after each batch. The shared ExtractionProgress is polled
 * for cancellation and told when a file is done.
 */
package ru.qualevo.assetmanager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

class DecompressFileTask implements Callable<Object>
{
    private static ConcurrentLinkedQueue<byte[]> freeBuffers = new ConcurrentLinkedQueue<byte[]>();

    /**
     * A pooled buffer is returned whatever its length; size is used only when the queue is empty.
     */
    private static byte[] GetBuffer(int size)
    {
        byte[] buffer = freeBuffers.poll();
        if (buffer != null)
            return buffer;
        return new byte[size];
    }

    public static void FreeBuffers()
    {
        freeBuffers.clear();
    }

    private final JarFile file;
    private final int bufferSize;

    private String entry;
    private String path;
    private ExtractionProgress progress;

    public DecompressFileTask(JarFile file, String entry, String path, int bufferSize, ExtractionProgress progress)
    {
        this.file = file;
        this.entry = entry;
        this.path = path;
        this.bufferSize = bufferSize;
        this.progress = progress;
    }

    public Object call() throws Exception
    {
        if (progress.IsCanceled())
            throw new CancellationException("Cancelled");
        File outputFile = new File(path);
        byte[] buff = GetBuffer(bufferSize);
        File tmpFile = new File(path + ".tmp");
        JarEntry jarEntry = file.getJarEntry(entry);
        // These checks run before the try, so for a missing entry or a directory entry the
        // progress count is not advanced.
        if (jarEntry == null)
            throw new Exception("Entry not found");
        if (jarEntry.isDirectory())
            throw new Exception("Entry is a directory");
        FileOutputStream fileStream = null;
        InputStream jarStream = null;
        try
        {
            fileStream = new FileOutputStream(tmpFile, false);
            jarStream = file.getInputStream(jarEntry);
            int bytesRead = jarStream.read(buff);
            while (bytesRead != -1)
            {
                // Cancellation is checked before each chunk is written; both the partial temp file
                // and any existing destination file are removed.
                if (progress.IsCanceled())
                {
                    fileStream.close();
                    jarStream.close();
                    fileStream = null;
                    jarStream = null;
                    if (tmpFile.exists())
                        tmpFile.delete();
                    if (outputFile.exists())
                        outputFile.delete();
                    throw new CancellationException("Cancelled");
                }
                fileStream.write(buff, 0, bytesRead);
                bytesRead = jarStream.read(buff);
            }
            fileStream.close();
            jarStream.close();
            fileStream = null;
            jarStream = null;
            // The old file is removed first because File.renameTo is not guaranteed to replace an
            // existing target.
            if (outputFile.exists())
                outputFile.delete();
            if (!tmpFile.renameTo(outputFile))
                throw new Exception("Failed to move decompressed file to new location");
        }
        finally
        {
            if (jarStream != null)
                jarStream.close();
            if (fileStream != null)
                fileStream.close();
            // Runs after success, cancellation mid-copy or an I/O failure alike, so FileExtracted
            // counts every attempt that reached the copy, not only successful ones.
            if (progress != null)
                progress.FileExtracted();
            freeBuffers.add(buff);
        }
        return null;
    }
}
