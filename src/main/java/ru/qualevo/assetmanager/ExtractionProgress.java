/*
 * Progress record for one extraction, shared between threads: one side counts files and marks
 * completion with an error value, the other polls the state and may request cancellation. Every
 * accessor locks on the instance, so each read sees the latest write.
 */
package ru.qualevo.assetmanager;

public class ExtractionProgress
{
    private int extractedFiles;
    private boolean isFinished;
    private String error;
    
    private boolean isCanceled;
    
    public void Cancel()
    {
        synchronized (this)
        {
            isCanceled = true;
        }
    }
    
    public int GetExtractedFiles()
    {
        synchronized (this)
        {
            return extractedFiles;
        }
    }
    
    public boolean GetIsFinished()
    {
        synchronized (this)
        {
            return isFinished;
        }
    }
    
    public String GetError()
    {
        synchronized (this)
        {
            return error;
        }
    }
    
    public void FileExtracted()
    {
        synchronized (this)
        {
            extractedFiles++;
        }
    }
    
    public void ExtractionFinished(String error)
    {
        synchronized (this)
        {
            // Both fields are set under one lock, so a reader never sees the finished flag without
            // its matching error.
            isFinished = true;
            this.error = error;
        }
    }

    public boolean IsCanceled()
    {
        synchronized (this)
        {
            return isCanceled;
        }
    }
}
