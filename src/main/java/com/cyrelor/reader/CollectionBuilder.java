package com.cyrelor.reader;

import android.content.Context;

import com.graphicpop.reader.asia.R;
import com.cyrelor.base.assets.DownloadManager;
import com.cyrelor.base.net.models.Category;
import com.cyrelor.base.net.models.Collection;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Layout;
import com.cyrelor.base.net.models.LayoutDetail;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.base.net.models.Slot;
import com.cyrelor.base.net.models.Work;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

public class CollectionBuilder {
  /**
   * Groups works into one category per genre, plus an "Other" category for works that have no
   * series id or no genre. A null or empty list yields an empty Collection whose sections field is
   * left unset.
   */
  public static Collection buildSections(LinkedList<Work> works, Context context, int sortType) {
    // Assemble a list of categories mapped from their sortable name
    if (works == null || works.size() == 0) {
      return new Collection();
    } 
    
    Comparator<Item> comparator = null;
    // Sort type 1 orders by sortable name, descending, ignoring case. Every other value orders
    // ascending. This comparator only orders the sections; works inside a category keep the
    // TreeMap's case-sensitive ascending order.
    if (sortType != 1) {
      comparator = new Comparator<Item>() {
        @Override
        public int compare(Item lhs, Item rhs) {
          return lhs.sortableName.compareToIgnoreCase(rhs.sortableName);
        }
      };
    } else {
      comparator = new Comparator<Item>() {
        @Override
        public int compare(Item lhs, Item rhs) {
          return rhs.sortableName.compareToIgnoreCase(lhs.sortableName);
        }
      };
    }
    
    // The genre map removes duplicates, and sorts here.
    TreeMap<String, TreeMap<String, Work>> genreMap = new TreeMap<String, TreeMap<String, Work>>();
    // The no genre map, indexed by work sortable name
    TreeMap<String, Work> noGenreMap = new TreeMap<String, Work>();
    // the genre name map, indexed by sortable genre name
    HashMap<String, DownloadManager.Genre> genreNameMap = new HashMap<String, DownloadManager.Genre>();
    
    // Order the works alphabetically by genre
    for (Work work : works) {
	    // A series without an id can't be looked up, so its work goes to "Other" along with works
	    // whose series has no genre.
	    if (work.series != null && work.series.id != null) {
		    DownloadManager.Genre genre = DownloadManager.getInstance().getGenreForSeries(work.series.id);
		    if (genre == null) {
		    	noGenreMap.put(work.sortableName, work);
		    } else {
		      // Genres are keyed by sortable name. Two genres with the same sortable name share
		      // one category, and the first Genre seen supplies its details.
		      TreeMap<String, Work> workMap = genreMap.get(genre.sortableName);
		      if (workMap == null) {
		        workMap = new TreeMap<String, Work>();
		        genreMap.put(genre.sortableName, workMap);
		        genreNameMap.put(genre.sortableName, genre);
		      }
		      // A later work with the same sortable name replaces the earlier one, here and in the
		      // no-genre map.
		      workMap.put(work.sortableName, work);
		    }
      } else {
    	  noGenreMap.put(work.sortableName, work);
      }
    }
    
    
    Collection collection = new Collection();
    collection.sections = new LinkedList<>();
    // Go through all the genres in alphabetical order
    for (Map.Entry<String, TreeMap<String, Work>> entry : genreMap.entrySet()) {
    	// Never null, because every genreMap key was added to genreNameMap at the same time.
    	DownloadManager.Genre genre = genreNameMap.get(entry.getKey());
    	Category category = new Category();
	    category.id = genre.id;
	    category.name = genre.name;
	    category.subName = genre.subName;
	    category.fullName = genre.fullName;
	    category.sortableName = genre.sortableName;
      category.objects = new ArrayList<>();
	    
	    // Put all the works in alphabetical order in the category
      for (Map.Entry<String, Work> workEntry : entry.getValue().entrySet()) {
        category.objects.add(workEntry.getValue());
      }     
      category.layout = buildLayout(category); 
      collection.sections.add(category);
    }
    
    // Add the no-genre works as a category
    if (noGenreMap.size() > 0) {
      Category otherCategory = new Category();
      // "Other" is sorted by its sortable name along with the genres, so it need not be the last
      // section.
      otherCategory.id = "Other";
      otherCategory.name = "Other";
      otherCategory.subName = "Other";
      otherCategory.fullName = "Other";
      otherCategory.sortableName = "Other";
      otherCategory.objects = new ArrayList<>();
      
      for (Map.Entry<String, Work> entry : noGenreMap.entrySet()) {
    	  otherCategory.objects.add(entry.getValue());
      }
      otherCategory.layout = buildLayout(otherCategory);
      collection.sections.add(otherCategory);
    }

    Collections.sort(collection.sections, comparator);
    
    return collection;
  }

  /**
   * Build a collection object from a list of works.
   * Works of the same series are grouped into one series item.
   * The items of each category are sorted in the specified order.
   */
  public static Collection buildCloudCollection(LinkedList<Work> works, Context context, int sortType) {
  	// map that contains series, indexed by series.sortableName
    HashMap<String, Series> seriesMap = new HashMap<String, Series>();
	  // map that contains the single works indexed by work.sortableName
    TreeMap<String, Work> singleMap = new TreeMap<String, Work>();
	  
    // Group the work into their series or single issue collections
	  Iterable<Work> filteredWorks = com.cyrelor.base.core.util.WorkUtils.filterWorks(works);
    for (Work work : filteredWorks) {
      if (work.series != null && work.series.id != null) {
        // Series are keyed by sortable name, while the check above is on the id. Works from
        // different series that share a sortable name end up in one Series.
        Series seriesObject = seriesMap.get(work.series.sortableName);
        if (seriesObject == null) {
          seriesObject = new Series(work);
        } else {
          seriesObject.works.add(work);
        }
        seriesMap.put(work.series.sortableName, seriesObject);
      } else {
        singleMap.put(work.sortableName, work);
      }
    }

    /* Assemble the categories - series and singleIssues. */
    Comparator<Item> comparator = null;
    if (sortType != 1) {
      comparator = new Comparator<Item>() {
        @Override
        public int compare(Item lhs, Item rhs) {
          return lhs.sortableName.compareToIgnoreCase(rhs.sortableName);
        }
      };
    } else {
      comparator = new Comparator<Item>() {
        @Override
        public int compare(Item lhs, Item rhs) {
          return rhs.sortableName.compareToIgnoreCase(lhs.sortableName);
        }
      };
    }

    Collection collection = new Collection();
    collection.sections = new LinkedList<>();

    // Add the series category
    if (!seriesMap.isEmpty()) {
      Category seriesCategory = new Category();
      seriesCategory.id = "my_books_in_cloud_series";
      seriesCategory.name = context.getString(R.string.work_section_series);
      seriesCategory.objects = new ArrayList<>();
      for (Map.Entry<String, Series> entry : seriesMap.entrySet()) {
	      Series s = entry.getValue();
	      s.type = "series";
	      seriesCategory.objects.add(s);
      }
			
	    // Items are sorted within each category. The sections keep a fixed order: series first,
	    // then single issues.
	    Collections.sort(seriesCategory.objects, comparator);
      collection.sections.add(seriesCategory);
    }

    // Add the single works category
    if (!singleMap.isEmpty()) {
      Category singleCategory = new Category();
      singleCategory.id = "my_books_in_cloud_single_issue_works";
      singleCategory.name = context.getString(R.string.single_issue_label);
      singleCategory.objects = new ArrayList<>();
      for (Map.Entry<String, Work> entry : singleMap.entrySet()) {
        singleCategory.objects.add(entry.getValue());
      }
	    Collections.sort(singleCategory.objects, comparator);
      collection.sections.add(singleCategory);
    }

    // If no series and no single issues the collection is empty
    if (collection.sections.isEmpty()) collection = null;

    // Returns null, not an empty Collection, when no works are left after filtering.
    return collection;
  }
  
  /**
   * Only categories with one or two objects get a layout. Zero or more than two objects return
   * null.
   */
  public static Layout buildLayout(Category c) {
    switch(c.objects.size()) {
      case 1: {
        ArrayList<Slot> slots = new ArrayList<Slot>(1);
        // A single object is full width in the small detail and half width in the large one, with
        // the same height factor in both.
        slots.add(new Slot(1f, .5625f, null));        
        LayoutDetail detailSmall = new LayoutDetail(slots, null);
        slots = new ArrayList<Slot>(1);
        slots.add(new Slot(.5f, .5625f, null));        
        LayoutDetail detailLarge = new LayoutDetail(slots, null);
        return new Layout(detailSmall, detailLarge);
      }
      case 2: {
    	  ArrayList<Slot> slots = new ArrayList<Slot>(2);
        slots.add(new Slot(.5f, .5625f, null)); 
        slots.add(new Slot(.5f, .5625f, null)); 
        // Both details share one slots list, so a change made through one shows in the other.
        return new Layout(new LayoutDetail(slots, null), new LayoutDetail(slots, null));       
      }
      default:
        return null;
    }
  }
}
