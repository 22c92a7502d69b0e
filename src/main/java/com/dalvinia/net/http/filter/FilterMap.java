package com.dalvinia.net.http.filter;

import com.dalvinia.net.http.HttpMessage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Where the filters of a transaction apply to its message: for each segment (start line,
 * headers, body) the targets in order of their offsets. Targets that overlap an earlier one are
 * left out.
 */
public class FilterMap
{
    public FilterMap(HttpFilterList filters, HttpMessage message)
    {
        List<List<FilterTarget>> segments = new ArrayList<List<FilterTarget>>(3);
        for (int s = 0; s < 3; s++)
            segments.add(new ArrayList<FilterTarget>());
        if (filters != null && message != null)
        {
            for (int i = 0; i < filters.size(); i++)
            {
                HttpFilter filter = filters.getFilter(i);
                int segment = filter.getMessageSegment();
                if (segment < 0 || segment > 2)
                    continue;
                FilterTarget target = filter.findTarget(message);
                if (target != null)
                    segments.get(segment).add(target);
            }
        }
        for (int s = 0; s < 3; s++)
        {
            List<FilterTarget> targets = segments.get(s);
            targets.sort(Comparator.comparingInt(t -> t._offset));
            List<FilterTarget> kept = new ArrayList<FilterTarget>(targets.size());
            int end = 0;
            for (FilterTarget t : targets)
            {
                if (t._offset < end)
                    continue;
                kept.add(t);
                end = t._offset + t._length;
            }
            _targets[s] = kept.isEmpty() ? null : kept.toArray(new FilterTarget[kept.size()]);
        }
    }

    /**
     * Returns the targets of the segment in order of offset, or null if it has none.
     */
    public FilterTarget[] getFilterTargets(int segment)
    {
        return _targets[segment];
    }

    private final FilterTarget[][] _targets = new FilterTarget[3][];
}
