/*
 * Turns a Collection into flat lists of list rows for portrait and landscape. For each category it
 * emits an optional header, then fills rows from the category's items in three stages: an optional
 * carousel, then the layout's configured slots, then copies of a default slot for whatever items
 * remain. A row is closed once the slot widths in it add up to a full row. The results are wrapped
 * in `Sections`, with portrait rows as primary, or in `BundleSections`, which also carry the
 * bundle and a `BundleTask`.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.os.Handler;

import com.cyrelor.base.BundleTask;
import com.cyrelor.base.net.models.Carousel;
import com.cyrelor.base.net.models.CarouselSlot;
import com.cyrelor.base.net.models.Category;
import com.cyrelor.base.net.models.Collection;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.ItemBundle;
import com.cyrelor.base.net.models.Slot;

import java.util.LinkedList;
import java.util.List;

public class SectionLayouts {
  public static Sections buildSections(Collection collection, boolean cached) {
    // Both orientations use the same ratio value but a different first argument for their default
    // slot.
    float SLOT_ASPECT = 1.3333334F;
    Slot portrait = new Slot(0.33333334F, SLOT_ASPECT, null);
    Slot landscape = new Slot(0.2F, SLOT_ASPECT, null);

    // Both orientations are built up front, so rotation needs no rebuild; portrait becomes
    // `primaryRows` and landscape becomes `secondaryRows`.
    LinkedList<CollectionLoader.ListItem> portraitRows = buildRows(collection, true /*isPortrait*/, portrait, cached);
    LinkedList<CollectionLoader.ListItem> landscapeRows = buildRows(collection, false /*isPortrait*/, landscape, cached);

    return new Sections(collection, portraitRows, landscapeRows);
  }

  public static BundleSections buildBundleSections(Context context, Handler handler, ItemBundle bundle, boolean cached) {
    // The bundle is wrapped as a Collection so it goes through the same row building as ordinary
    // collections.
    Collection collection = new Collection(bundle);
    float SLOT_ASPECT = 1.3333334F;
    Slot portrait = new Slot(0.33333334F, SLOT_ASPECT, null);
    Slot landscape = new Slot(0.2F, SLOT_ASPECT, null);

    LinkedList<CollectionLoader.ListItem> portraitRows = buildRows(collection, true /*isPortrait*/, portrait, cached);
    LinkedList<CollectionLoader.ListItem> landscapeRows = buildRows(collection, false /*isPortrait*/, landscape, cached);

    BundleTask bundleTask = new BundleTask(0, bundle, handler);
    return new BundleSections(bundleTask, bundle, collection, portraitRows, landscapeRows);
  }

  static private LinkedList<CollectionLoader.ListItem> buildRows(Collection collection, boolean isPortrait, Slot defaultSlot, boolean cached) {
    LinkedList<CollectionLoader.ListItem> rows = new LinkedList<>();

    if (collection != null && collection.sections != null) {
      for (Category category : collection.sections) {
        // A copy is taken so that overlay changes for one category do not leak into the shared
        // default. A category's own `defaultSlot`, when present, replaces it and is used uncopied.
        Slot slot = (Slot) defaultSlot.copy();
        Carousel carousel = null;
        List<Slot> slots = null;

        // Categories with a null or empty name get no header row; the cached flag becomes the
        // header's sticky flag.
        if (category.name != null && !category.name.isEmpty()) {
          rows.add(new CollectionLoader.SectionHeader(category, cached));
        }

        String overlay = null;
        String lastOverlay = null;

        // Without a layout there is no carousel and slots stays null, so all of the category's
        // items go into default slots.
        if (category.layout != null) {
          // A detail layout, when present, supplies the carousel, slots and overlays; otherwise
          // only the plain slot list for the orientation is used.
          if (isPortrait) {
            if (category.layout.portraitDetail != null) {
              carousel = category.layout.portraitDetail.carousel;
              slots  = category.layout.portraitDetail.slots;
              overlay  = category.layout.portraitDetail.overlay;
              lastOverlay  = category.layout.portraitDetail.lastOverlay;

              if (category.layout.portraitDetail.defaultSlot != null) {
                slot = category.layout.portraitDetail.defaultSlot;
              }
              slot.overlay  = category.layout.portraitDetail.overlay;
            } else {
              slots = category.layout.portrait;
            }
          } else {
            if (category.layout.landscapeDetail == null) {
              slots = category.layout.landscape;
            } else {
              carousel = category.layout.landscapeDetail.carousel;
              slots  = category.layout.landscapeDetail.slots;
              lastOverlay  = category.layout.landscapeDetail.lastOverlay;
              overlay  = category.layout.landscapeDetail.overlay;

              if (category.layout.landscapeDetail.defaultSlot != null) {
                slot = category.layout.landscapeDetail.defaultSlot;
              }
              slot.overlay  = category.layout.landscapeDetail.overlay;
            }
          }
        }

        rows.addAll(layoutRows(slots, category.objects, slot, carousel, overlay, lastOverlay));
      }
    }

    return rows;
  }

  static private LinkedList<CollectionLoader.ListItem> layoutRows(List<Slot> layoutSlots, List<Item> items, Slot defaultSlot, Carousel carousel, String defaultOverlay, String lastOverlay) {
    // Works on a copy so that popping items does not empty `category.objects`.
    LinkedList<Item> objects = new LinkedList<>(items);
    LinkedList<CollectionLoader.ListItem> rows = new LinkedList<>();

    CollectionLoader.SlotList slotList = new CollectionLoader.SlotList();
    float rowWidthPercent = 0.0f;
    // The carousel takes up to `numberOfItems` items. It forms a row by itself only if its width
    // reaches 1; otherwise the layout slots that follow share its row.
    if (carousel != null) {
      CarouselSlot slot = new CarouselSlot(carousel);
      for (int j = 0; j < carousel.numberOfItems; j++) {
        if (objects.isEmpty()) {
          break;
        }
        slot.addItem(objects.pop());
      }

      slotList.add(slot);
      float rowSlotWidth = slot.width;
      rowWidthPercent += rowSlotWidth;
      if (rowWidthPercent >= 1.f) {
        rows.add(slotList);
        slotList = new CollectionLoader.SlotList();
        rowWidthPercent = 0.0f;
      }
    }

    if (layoutSlots != null) {
      float firstAspect = 0.0f;
      float aspectTotal = 0.0f;
      for (Slot slot : layoutSlots) {
        if (objects.isEmpty()) {
          break;
        }

        // Layout slots are filled in place, so the category's own Slot objects receive the items
        // and any default overlay.
        if (slot.overlay == null && defaultOverlay != null) {
          slot.overlay = defaultOverlay;
        }

        if (!objects.isEmpty()) {
          slot.item = objects.pop();
        }
        slotList.add(slot);
        float rowSlotWidth = slot.width;
        rowWidthPercent += rowSlotWidth;

        // A row ends once it is full and the following slots are at least as tall as its first one
        boolean newRow;
        // The first slot of a row sets the height to match, and a lone slot closes the row only at
        // full width. For example, a first slot with width 0.5 and ratio 2 gives firstAspect 1.0.
        // Two more slots of width 0.25 and ratio 2 add 0.5 each, so after the second one the width
        // is 1.0, aspectTotal is 1.0, and the row closes. If the row is full but shorter, it keeps
        // taking slots past full width.
        if (firstAspect == 0.f) {
          firstAspect = rowSlotWidth * slot.ratio;
          newRow = rowWidthPercent >= 1.f;
        } else {
          aspectTotal += rowSlotWidth * slot.ratio;
          newRow = rowWidthPercent >= 0.99989f && aspectTotal >= firstAspect;
        }

        if (newRow) {
          rows.add(slotList);
          slotList = new CollectionLoader.SlotList();
          rowWidthPercent = 0.0f;
          firstAspect = 0.f;
          aspectTotal = 0.f;
        }
      }
    }
    // A partly filled last row, or a narrow carousel with no layout slots after it, is kept rather
    // than dropped.
    if (slotList.size() > 0) {
      rows.add(slotList);
    }

    // Leftover items always start a fresh row, because any partial row was flushed just above.
    // Each item gets its own copy of the default slot.
    slotList = new CollectionLoader.SlotList();
    rowWidthPercent = 0.0f;
    while (!objects.isEmpty()) {
      Slot slot = (Slot) defaultSlot.copy();
      slot.item = objects.pop();
      slotList.add(slot);

      float rowSlotWidth = slot.width;
      rowWidthPercent += rowSlotWidth;
      // The threshold sits just under 1 to absorb float rounding, so three widths of 0.33333334 or
      // five of 0.2 still close a row.
      if (rowWidthPercent >= 0.99989f) {
        rows.add(slotList);
        slotList = new CollectionLoader.SlotList();
        rowWidthPercent = 0.0f;
      }
    }
    if (slotList.size() > 0) {
      rows.add(slotList);
    }

    // Applies only to the very last slot of the category; a category with no rows has none. Every
    // row built in this method is a SlotList, so the cast holds.
    if (lastOverlay != null && !rows.isEmpty()) {
      CollectionLoader.SlotList lastRow = (CollectionLoader.SlotList) rows.getLast();
      lastRow.getLast().overlay = lastOverlay;
    }

    return rows;
  }

  /**
   * Loader result holding either built rows with a null error, or an error with null rows and
   * collection.
   */
  static public class Sections {

    protected Collection collection;

    protected LinkedList<CollectionLoader.ListItem> primaryRows;

    protected LinkedList<CollectionLoader.ListItem> secondaryRows;

    protected Throwable error;

    public Sections(Collection collection, LinkedList<CollectionLoader.ListItem> primaryRows, LinkedList<CollectionLoader.ListItem> secondaryRows) {
      this.collection = collection;
      this.primaryRows = primaryRows;
      this.secondaryRows = secondaryRows;
      this.error = null;
    }

    public Sections(Throwable error) {
      this.collection = null;
      this.primaryRows = null;
      this.secondaryRows = null;
      this.error = error;
    }

    /**
     * The no-argument form gives an empty but non-null collection and row lists.
     */
    public Sections() {
      collection = new Collection();
      collection.sections = new LinkedList<>();
      primaryRows = new LinkedList<>();
      secondaryRows = new LinkedList<>();
      this.error = null;
    }
  }

  /**
   * Bundle result that adds the bundle and its `BundleTask`. Its constructor implicitly runs the
   * empty `Sections()` constructor first and then overwrites every field.
   */
  static public class BundleSections extends Sections {
    public BundleTask handler;

    public ItemBundle bundle;

    public BundleSections(BundleTask handler, ItemBundle bundle, Collection collection, LinkedList<CollectionLoader.ListItem> primaryRows, LinkedList<CollectionLoader.ListItem> secondaryRows) {
      this.handler = handler;
      this.bundle = bundle;
      this.collection = collection;
      this.primaryRows = primaryRows;
      this.secondaryRows = secondaryRows;
      this.error = null;
    }
  }
}
