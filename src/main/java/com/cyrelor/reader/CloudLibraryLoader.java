/*
 * Builds the cloud library sections off the main thread. When the session controller reports a
 * subscription, it keeps the downloaded works whose raw ids appear in the session's work id list
 * and groups them into genre categories through CollectionBuilder.buildSections. It then wraps the
 * result with SectionLayouts.buildSections. With no controller, no subscription or an empty id
 * list, the sections are built from null.
 */
package com.cyrelor.reader;

import android.content.Context;

import com.cyrelor.base.Application;
import com.cyrelor.base.assets.DownloadManager;
import com.cyrelor.base.managers.SessionController;
import com.cyrelor.base.user.UserSession;
import com.cyrelor.base.net.models.Collection;
import com.cyrelor.base.net.models.Work;

import java.util.LinkedList;
import java.util.List;

public class CloudLibraryLoader extends com.cyrelor.base.loaders.BaseAsyncLoader<SectionLayouts.Sections> {

  private int sortType;
  public CloudLibraryLoader(Context context, int sortType) {
    super(context);
    this.sortType = sortType;
  }

  @Override
  public SectionLayouts.Sections loadInBackground() {
    Context context = getContext();

    Application application = (Application) context.getApplicationContext();
    SessionController sessionController = application.getSessionController();
    UserSession.getInstance(context);
    boolean shouldShowSubscribed = false;
    if (sessionController != null) shouldShowSubscribed = sessionController.isSubscribed();
    if (shouldShowSubscribed == true) {
      LinkedList<Work> works = null;
      works = DownloadManager.getInstance().getDownloadedWorks();
      List<String> workIds = sessionController.getWorkIds();
      LinkedList<Work>  filteredWorks = new LinkedList<Work>();
      if (!workIds.isEmpty()) {
        // The outer loop runs over the session ids, so matches come out in that list's order, and
        // a work is added once for each time its id appears there.
        for (String id : workIds) {
          for (Work work : works) {
            String rid = com.cyrelor.base.core.util.IdUtils.toRawId(work.id);
            if (rid.equals(id)) filteredWorks.add(work);
          }
        }
        
        // sortType only orders the genre sections: 1 gives descending names, anything else
        // ascending; works inside a genre keep their sortable-name key order.
        Collection collection = CollectionBuilder.buildSections(filteredWorks, getContext(), sortType);
        return SectionLayouts.buildSections(collection, true);
      } else {
        return SectionLayouts.buildSections(null, true);
      }
    } else {
      return SectionLayouts.buildSections(null, true);
    }
  }
}
