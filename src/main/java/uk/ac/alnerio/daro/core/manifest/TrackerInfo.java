/*
 * Holds a tracker type string with ordered lists of target files and data files, which callers
 * fill through the add methods and then query by target name or by data file type. Each lookup
 * scans its list in order and returns data from the first entry that matches. Equality and hashing
 * depend only on the type string.
 */
package uk.ac.alnerio.daro.core.manifest;

import android.util.Log;

import java.util.List;
import java.util.Vector;

/**
 * Describes a tracker type together with its target files and data files.
 */
public class TrackerInfo
{
    /**
     * One named target with its source, type and physical width; the name is the key that the
     * getTarget lookups match on.
     */
    public static class TargetFile
    {
        public String name;
        public String src;
        public String type;
        public float width;

        public TargetFile(String name, String src, String type, float width)
        {
            this.name = name;
            this.src = src;
            this.type = type;
            this.width = width;
        }
    }

    public static class DataFile
    {
        public String src;
        public String type;

        public DataFile(String src, String type)
        {
            this.src = src;
            this.type = type;
        }
    }

    // String specifier used to identify the tracker
    public String type = null;
    public List<TargetFile> targetFiles;
    public List<DataFile> dataFiles;

    /**
     * Starts with two empty Vectors, so the add methods can be called straight away.
     */
    public TrackerInfo(String t)
    {
        this(t, new Vector<TargetFile>(), new Vector<DataFile>());
    }

    /**
     * Creates a TrackerInfo with the given tracker type, target files and data files.
     */
    public TrackerInfo(String t, List<TargetFile> tf, List<DataFile> df)
    {
        type = t;
        // The given lists are stored as they are, so later changes through the add methods also
        // show in the caller's lists.
        targetFiles = tf;
        dataFiles = df;
    }

    // Target file methods

    public void addTargetFile(String name, String src, String type, float width)
    {
        targetFiles.add(new TargetFile(name, src, type, width));
    }

    /**
     * Returns null rather than an empty array when there are no targets; names keep insertion
     * order, and repeated names are included.
     */
    public String[] getTargetNames()
    {
        int nResults = targetFiles.size();
        String[] result = null;

        if (nResults > 0)
        {
            result = new String[nResults];
        }

        for (int i = 0; i < nResults; ++i)
        {
            result[i] = targetFiles.get(i).name;
        }

        return result;
    }
    public float getTargetWidth(String name)
    {
        for (TargetFile t : targetFiles)
        {
            if (t.name.equals(name))
            {
                return t.width;
            }
        }

        // -1.0f means no target has that name; when names repeat, the width of the first match is
        // returned.
        return -1.0f;
    }
    public String getTargetFile(String name)
    {
        for (TargetFile t : targetFiles)
        {
            if (t.name.equals(name))
            {
                return t.src;
            }
        }

        return null;
    }

    public String getTargetType(String name)
    {
        for (TargetFile t : targetFiles)
        {
            if (t.name.equals(name))
            {
                return t.type;
            }
        }

        return null;
    }

    // Data file methods

    public void addDataFile(String src, String type)
    {
        dataFiles.add(new DataFile(src, type));
    }


    /**
     * Counts the matches in a first pass so the array has an exact size, then fills it in list
     * order in a second pass. It returns null when nothing matches. Example: data types [a, b, a]
     * with type "a" give the sources of the first and third entries.
     */
    public String[] getDataFile(String type)
    {
        int nResults = 0;
        if (type != null)
        {
            for (DataFile t : dataFiles)
            {
                if (t.type.equals(type))
                {
                    ++nResults;
                }
            }
        }
        else
        {
            nResults = dataFiles.size();
        }

        String[] results = null;
        if (nResults > 0)
        {
            results = new String[nResults];
        }

        // A null type selects every data file
        nResults = 0;
        for (DataFile t : dataFiles)
        {
            if (type == null || t.type.equals(type))
            {
                results[nResults++] = t.src;
            }
        }

        return results;
    }

    @Override
    public boolean equals(Object e)
    {
        if (e instanceof TrackerInfo)
        {
            TrackerInfo t = (TrackerInfo) e;
            Log.i("Tracker", "compare: "+t.type+" | "+type);
            return t.type.equals(type);
        }
        // A plain String also compares equal when it matches the type, so tracker.equals("x") is
        // true for a tracker of type "x".
        if (e instanceof String)
        {
            Log.i("Tracker", "compare: "+e+" | "+type);
            return ((String)e).equals(type);
        }
        Log.i("Tracker", "uncomparable: "+e);
        return false;
    }

    /**
     * Follows equals: trackers of one type share the hash of their type string.
     */
    @Override
    public int hashCode()
    {
        return type != null ? type.hashCode() : 0;
    }
}
