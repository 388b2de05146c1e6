/*
 * Turns a layout resource id and the inflated root view's tag into the generated binding object
 * for activity_current_card, and answers reverse lookups from tag strings to layout ids and from
 * variable ids to names. getDataBinder first maps the layout id to a private index through
 * INTERNAL_LAYOUT_ID_LOOKUP, then picks the large or default binding by the root view's tag.
 * getLayoutId and convertBrIdToString read two nested holder tables that Java fills on their first
 * use. collectDependencies lists the base adapters mapper as a dependency.
 */
package com.renrovel.anytimetelemedicine;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.renrovel.anytimetelemedicine.databinding.ActivityCurrentCardBindingImpl;
import com.renrovel.anytimetelemedicine.databinding.ActivityCurrentCardBindingLargeImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Kept above zero because SparseIntArray.get returns 0 for an unknown key, so 0 can mean "not
   * this mapper's layout".
   */
  private static final int LAYOUT_ACTIVITYCURRENTCARD = 1;

  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(1);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_current_card, LAYOUT_ACTIVITYCURRENTCARD);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // An unregistered layout id gives 0 and falls through to the null return.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        // The tag names the layout variant; without it no binding class can be chosen.
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYCURRENTCARD: {
          // A view tagged layout-large/activity_current_card_0 gets the large binding, the default
          // tag gets the plain one, and any other tag throws below.
          if ("layout-large/activity_current_card_0".equals(tag)) {
            return new ActivityCurrentCardBindingLargeImpl(component, view);
          }
          if ("layout/activity_current_card_0".equals(tag)) {
            return new ActivityCurrentCardBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_current_card is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array yields null before any lookup.
    if(views == null || views.length == 0) {
      return null;
    }
    // No case below handles a registered id, so a tagged first view still reaches the null return.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // Both tag variants map to the same layout id; an unknown tag gives 0.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // An id missing from the table, such as 2, returns null.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Indexes match the constants in BR.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(2);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "currentCard");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(2);

    static {
      sKeys.put("layout-large/activity_current_card_0", com.renrovel.anytimetelemedicine.R.layout.activity_current_card);
      sKeys.put("layout/activity_current_card_0", com.renrovel.anytimetelemedicine.R.layout.activity_current_card);
    }
  }
}
