package com.dalvinia.net.http.extractor;

import com.aldelix.util.DebugProperties;

/**
 * Common base of the extractors: describes the settings shared by all of them.
 */
public abstract class BaseExtractor extends HttpExtractor
{
    protected BaseExtractor()
    {
    }

    /**
     * Returns the description of the common settings, appended by subclasses to their own.
     */
    public String getSuperString()
    {
        StringBuilder buf = new StringBuilder();
        if (!isRequired())
            buf.append(", optional");
        if (getTag() != null)
            buf.append(", tag '").append(getTag()).append('\'');
        if (getPriority() != DEFAULT_PRIORITY)
            buf.append(", priority ").append(getPriority());
        return buf.toString();
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + getSuperString();
    }

    protected static boolean _debug_show_extraction = DebugProperties.getDebugState("Extractor.showExtraction");

    private static final long serialVersionUID = 1L;
}
