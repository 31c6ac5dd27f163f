/*
 * Adapts the base collection loader so that every outcome arrives as one `SectionLayouts.Sections`
 * value. A fetched collection is turned into portrait and landscape rows by
 * `SectionLayouts.buildSections`, and a failure is wrapped in an error-only `Sections`. It also
 * defines the two kinds of list rows, section headers and slot groupings, each naming the layout
 * resource it is drawn with.
 */
package com.cyrelor.reader;

import android.content.Context;

import com.graphicpop.reader.asia.R;
import com.cyrelor.base.loader.BaseCollectionLoader;
import com.cyrelor.base.net.models.AbstractSlot;
import com.cyrelor.base.net.models.Category;
import com.cyrelor.base.net.models.Collection;

import java.util.LinkedList;

public class CollectionLoader extends BaseCollectionLoader<SectionLayouts.Sections> {
  public CollectionLoader(Context context) {
    super(context);
  }

  @Override
  protected void deliverError(Throwable e) {
    // The error-only `Sections` has null row lists, so receivers must check `error` before
    // touching rows.
    deliverResult(new SectionLayouts.Sections(e));
  }

  @Override
  protected void deliverCollection(Collection collection, boolean cached) {
    // The cached flag travels through to each section header's `sticky` field.
    deliverResult(SectionLayouts.buildSections(collection, cached));
  }

  @Override
  protected void onAbandon() { }

  public static interface ListItem {
    int getLayoutRes();
  }

  public static final class SectionHeader implements ListItem {
    public final String name;
    public final int count;
    public final boolean sticky;

    public SectionHeader(Category category, boolean sticky) {
      this.name = category.name;
      // Counts every object in the category, including any that end up in a carousel.
      this.count = category.objects.size();
      this.sticky = sticky;
    }

    @Override
    public int getLayoutRes() {
      return R.layout.view_section_header;
    }
  }

  public static final class SlotList extends LinkedList<AbstractSlot> implements ListItem {
    @Override
    public int getLayoutRes() {
      return R.layout.view_grouping;
    }
  }
}
