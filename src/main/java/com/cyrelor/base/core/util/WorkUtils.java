package com.cyrelor.base.core.util;

import com.cyrelor.base.net.models.Work;

import java.util.LinkedList;

public final class WorkUtils {
    private WorkUtils() {}

    /** The works that can be listed: those that are there and have an id. */
    public static Iterable<Work> filterWorks(LinkedList<Work> works) {
        LinkedList<Work> filtered = new LinkedList<>();
        for (Work work : CollectionUtils.nullSafe(works)) {
            if (work != null && work.id != null) {
                filtered.add(work);
            }
        }
        return filtered;
    }
}
